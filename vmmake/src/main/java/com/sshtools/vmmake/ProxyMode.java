/*
 * Proxy configuration modes: auto, http or prefixed.
 */
package com.sshtools.vmmake;

public enum ProxyMode {
	auto, http, prefixed;
}
