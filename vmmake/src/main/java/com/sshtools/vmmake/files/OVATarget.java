/*
 * Settings for a bootstrap-vz target of type "ova", plus an optional ovf string.
 */
package com.sshtools.vmmake.files;

import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

public class OVATarget extends BootstrapVZTarget {

	private String ovf;

	public OVATarget() {
		super("ova");
	}

	public String getOvf() {
		return ovf;
	}

	public void setOvf(String ovf) {
		this.ovf = ovf;
	}
}
