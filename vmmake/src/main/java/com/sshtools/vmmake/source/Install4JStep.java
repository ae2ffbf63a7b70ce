/*
 * Step configuration named "install4j" holding a single setting, home.
 */
package com.sshtools.vmmake.source;

public class Install4JStep extends SourceBuildStep {

	private String home;

	public Install4JStep() {
		super("install4j");
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}
}
