/*
 * A KVM target named "digitalocean" whose output is gzip-compressed unless changed later.
 */
package com.sshtools.vmmake.digitalocean;

import com.sshtools.vmmake.Compression;
import com.sshtools.vmmake.kvm.KVMTarget;

public class DigitalOceanTarget extends KVMTarget {
	public DigitalOceanTarget() {
		super("digitalocean");
		setCompress(Compression.gzip);
	}
}
