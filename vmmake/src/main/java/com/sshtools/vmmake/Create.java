/*
 * Plain bean for one directory to create in the image, with optional permissions, owner and group.
 */
package com.sshtools.vmmake;

/**
 * A directory created in the image.
 */
public class Create {
	private String path;
	/**
	 * As with Copy, each of these left null is left out of the mkdirs entry in the bootstrap-vz
	 * manifest.
	 */
	private String permissions;
	private String owner;
	private String group;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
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
