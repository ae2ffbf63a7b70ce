/*
 * Compression formats, each mapped to the extension its compressed output carries, such as gzip to
 * gz.
 */
package com.sshtools.vmmake;

public enum Compression {
	bzip2, gzip, zip;

	public String toExtension() {
		switch (this) {
		case bzip2:
			return "bz2";
		case gzip:
			return "gz";
		case zip:
			return "zip";
		default:
			throw new RuntimeException();
		}
	}
}
