/*
 * Where Maven's local repository lives: Maven's default, the root workspace, or the step's
 * workspace.
 */
package com.sshtools.vmmake.source;

public enum MavenRepository {
	local, share, build
}
