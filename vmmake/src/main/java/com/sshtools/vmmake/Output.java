/*
 * Output of a component, with a rename pattern and an enabled flag.
 */
package com.sshtools.vmmake;

public interface Output {
	String getRenamePattern();

	boolean isEnabled();
}
