/*
 * Whether a path is expected to be a file, a folder, or either.
 */
package com.sshtools.vmmake;

public enum FileType {
	FILE, FOLDER, FILE_OR_FOLDER;
}
