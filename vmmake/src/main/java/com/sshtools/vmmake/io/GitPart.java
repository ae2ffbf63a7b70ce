package com.sshtools.vmmake.io;

/**
 * A git repository cloned into the workspace. The source may end in "#branch".
 */
public class GitPart extends Part {

	private String directory;
	private boolean recreate;

	public GitPart() {
		super("git");
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public boolean isRecreate() {
		return recreate;
	}

	public void setRecreate(boolean recreate) {
		this.recreate = recreate;
	}
}
