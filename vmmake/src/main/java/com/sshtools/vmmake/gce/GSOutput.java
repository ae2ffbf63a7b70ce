/*
 * Output settings for Google Storage uploads; every field comes from AbstractJetS3tOutput.
 */
package com.sshtools.vmmake.gce;

import com.sshtools.vmmake.AbstractJetS3tOutput;

public class GSOutput extends AbstractJetS3tOutput {

}
