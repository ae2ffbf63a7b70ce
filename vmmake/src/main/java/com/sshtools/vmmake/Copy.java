/*
 * Plain bean for one file copy: a source on the build host and a target in the image, with
 * optional permissions, owner and group.
 */
package com.sshtools.vmmake;

/**
 * A file copied from the build host into the image.
 */
public class Copy {
	/**
	 * The bootstrap-vz manifest writer resolves a relative source against the root context's
	 * working directory.
	 */
	private String source;
	private String target;
	/**
	 * Permissions, owner and group stay null unless set, and the manifest writer leaves out each
	 * one that is null.
	 */
	private String permissions;
	private String owner;
	private String group;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
