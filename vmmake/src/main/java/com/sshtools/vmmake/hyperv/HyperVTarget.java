/*
 * Bootstrap-vz target named "hyperv" whose defaults are no prebootstrapping and zip compression.
 */
package com.sshtools.vmmake.hyperv;

import com.sshtools.vmmake.Compression;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

public class HyperVTarget extends BootstrapVZTarget {

	public HyperVTarget() {
		super("hyperv");
		setPrebootstrapped(false);
		setCompress(Compression.zip);
	}

}
