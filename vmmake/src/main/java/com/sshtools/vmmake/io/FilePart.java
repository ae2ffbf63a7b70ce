/*
 * Part whose name defaults to "file"; subclasses pass their own name instead.
 */
package com.sshtools.vmmake.io;

public class FilePart extends Part {
	
	public FilePart() {
		this("file");
	}

	public FilePart(String name) {
		super(name);
	}
}
