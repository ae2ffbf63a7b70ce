package com.sshtools.vmmake.gce;

import com.sshtools.vmmake.AbstractJet5etOutput;

/**
 * Carries no fields of its own. GSOutputType reads bucket, keys, filters, ACL and renaming from
 * the base.
 */
public class GSOutput extends AbstractJet5etOutput {

}
