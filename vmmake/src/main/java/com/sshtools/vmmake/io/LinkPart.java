/*
 * Part describing a link, which is symbolic unless symlink is set to false.
 */
package com.sshtools.vmmake.io;

public class LinkPart extends Part {

	private boolean symlink = true;

	public LinkPart() {
		this("link");
	}

	public LinkPart(String name) {
		super(name);
	}

	public boolean isSymlink() {
		return symlink;
	}

	public void setSymlink(boolean symlink) {
		this.symlink = symlink;
	}

}
