package com.sshtools.vmmake;

/**
 * An error recorded against the component whose phase raised it.
 */
public class BuildError {

	private final Exception error;
	private final Component component;

	public BuildError(Exception error, Component component) {
		this.error = error;
		this.component = component;
	}

	public Component getComponent() {
		return component;
	}

	public Exception getError() {
		return error;
	}
}
