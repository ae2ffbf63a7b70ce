/*
 * Amazon output settings that add a share flag to the inherited Amazon fields.
 */
package com.sshtools.vmmake.amazon;

public class AmazonOutput extends AbstractAmazonOutput {

	private boolean share;

	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

}
