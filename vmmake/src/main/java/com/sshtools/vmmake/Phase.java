/*
 * Names of the build phases, from init through tearDown.
 */
package com.sshtools.vmmake;

public enum Phase {
	init, clean, prepare, build, output, tearDown;
}
