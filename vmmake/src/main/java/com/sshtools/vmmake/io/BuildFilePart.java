/*
 * File part named "buildFile"; otherwise the same as FilePart.
 */
package com.sshtools.vmmake.io;

public class BuildFilePart extends FilePart {

	public BuildFilePart() {
		super("buildFile");
	}

}
