/*
 * Virtualisation modes: hardware or para.
 */
package com.sshtools.vmmake;

public enum Virtualisation {
	hardware, para;
}
