/*
 * Network modes: bridged or NAT.
 */
package com.sshtools.vmmake;

public enum NetType {
	bridged, nat;
}
