/*
 * Stand-in for the maker's com.sshtools.liftlib.OS, written from its callers in vmmake. Only the
 * members vmmake calls are here.
 */
package com.sshtools.liftlib;

public class OS {

	/**
	 * True when this process was started through elevation (sudo), which sets SUDO_USER. A process
	 * started directly as root is not elevated.
	 */
	public static boolean isElevated() {
		return System.getenv("SUDO_USER") != null;
	}

}
