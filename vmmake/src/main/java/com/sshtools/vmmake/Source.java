/*
 * Where an artifact's file comes from: a repository, a local file or a URL.
 */
package com.sshtools.vmmake;

public enum Source {
	REPOSITORY, FILE, URL;
}
