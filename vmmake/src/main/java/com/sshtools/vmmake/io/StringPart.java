/*
 * Part named "string" that adds no fields to Part.
 */
package com.sshtools.vmmake.io;

public class StringPart extends Part {

	public StringPart() {
		super("string");
	}


}
