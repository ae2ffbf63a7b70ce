/*
 * Named installer of a component, recording where its file comes from and how it is launched. When
 * only a name is given, these default to a local file run as an executable.
 */
package com.sshtools.vmmake;

public class Installer<P extends AbstractArtifact<?>> extends AbstractArtifact<Component> {

	public enum Launcher {
		JAUL, BASH, EXE;
	}

	private Source source = Source.FILE;
	private Launcher launcher = Launcher.EXE;

	public Installer(String name) {
		this(name, Source.FILE, Launcher.EXE);
	}

	public Installer(String name, Source source, Launcher launcher) {
		super(name);
		this.source = source;
		this.launcher = launcher;
	}
	
	public Launcher getLauncher() {
		return launcher;
	}

	public void setLauncher(Launcher launcher) {
		this.launcher = launcher;
	}

	public Source getSource() {
		return source;
	}

	/**
	 * Returns this so calls can be chained, unlike setLauncher.
	 */
	public Installer<P> setSource(Source source) {
		this.source = source;
		return this;
	}

	@Override
	public String toString() {
		return "Installer [source=" + source + ", launcher=" + launcher + ", getParent()=" + getParent()
				+ ", getName()=" + getName() + ", getDescription()=" + getDescription() + "]";
	}
}
