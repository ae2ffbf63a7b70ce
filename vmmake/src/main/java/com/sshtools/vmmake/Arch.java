/*
 * Lists the supported CPU architectures and maps the JVM's os.arch property onto one of them.
 */
package com.sshtools.vmmake;

public enum Arch {
	i386, amd64, aarch64;

	/**
	 * The architecture of the machine this runs on.
	 */
	public static Arch system() {
		// Several spellings map to one constant; for example, x86_64 gives amd64 and i686 gives
		// i386. A missing property makes the switch throw NullPointerException.
		switch (System.getProperty("os.arch")) {
		case "amd64":
		case "x86_64":
			return amd64;
		case "aarch64":
		case "arm64":
			return aarch64;
		case "x86":
		case "i386":
		case "i686":
			return i386;
		default:
			throw new UnsupportedOperationException(
					String.format("Unsupported architecture %s", System.getProperty("os.arch")));
		}
	}
}
