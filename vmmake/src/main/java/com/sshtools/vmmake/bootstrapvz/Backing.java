/*
 * Enumerates the disk, volume or folder backings a bootstrap-vz target may use.
 */
package com.sshtools.vmmake.bootstrapvz;

public enum Backing {
	s3, ebs, vmdk, vdi, folder, raw, vhd, qcow2, lvm
}
