/*
 * Keys for the commands map held by BuildComponent.
 */
package com.sshtools.vmmake;

public enum Command {
	install, first, boot
}
