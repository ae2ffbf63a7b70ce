/*
 * Debian live image formats, with their command-line spelling.
 */
package com.sshtools.vmmake.debian;

public enum BinaryImage {
	iso, isoHybrid, netboot, tar, hdd;

	public String toNative() {
		switch (this) {
		case isoHybrid:
			return "iso-hybrid";
		default:
			// The default branch simply lower-cases the constant name, so "isoHybrid" needs its
			// own case to become "iso-hybrid".
			return name().toLowerCase();
		}
	}
}
