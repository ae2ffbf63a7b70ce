/*
 * Bootstrap-vz target preset named "azure" that is not prebootstrapped and zips its output.
 */
package com.sshtools.vmmake.azure;

import com.sshtools.vmmake.Compression;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

public class AzureTarget extends BootstrapVZTarget {

	public AzureTarget() {
		super("azure");
		setPrebootstrapped(false);
		setCompress(Compression.zip);
	}
}
