/*
 * Base for outputs, holding the rename pattern and the enabled flag that the Output interface
 * exposes.
 */
package com.sshtools.vmmake;

public abstract class AbstractOutput implements Output {

	private String renamePattern;
	/**
	 * Outputs start enabled unless this is set to false.
	 */
	private boolean enabled = true;

	@Override
	public String getRenamePattern() {
		return renamePattern;
	}

	public void setRenamePattern(String renamePattern) {
		this.renamePattern = renamePattern;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
