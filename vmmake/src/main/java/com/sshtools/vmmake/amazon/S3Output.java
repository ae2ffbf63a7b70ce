/*
 * S3 upload settings with no fields beyond the inherited Amazon ones.
 */
package com.sshtools.vmmake.amazon;

public class S3Output extends AbstractAmazonOutput {

}
