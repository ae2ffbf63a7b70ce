/*
 * Init systems a built system can use.
 */
package com.sshtools.vmmake;

public enum InitSystem {
	sysv, systemd, upstart;
}
