/*
 * Settings for ISO output with no fields of its own; both constructors do nothing.
 */
package com.sshtools.vmmake.files;

import com.sshtools.vmmake.AbstractOutput;

public class IsoOutput extends AbstractOutput {

	public IsoOutput(String type) {	
	}
	
	public IsoOutput() {	
	}
}
