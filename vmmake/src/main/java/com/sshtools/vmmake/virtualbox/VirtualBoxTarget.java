/*
 * A bootstrap-vz target for VirtualBox, created with the type name virtualbox.
 */
package com.sshtools.vmmake.virtualbox;

import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

public class VirtualBoxTarget extends BootstrapVZTarget {
	public VirtualBoxTarget() {
		super("virtualbox");
	}
}
