package com.sshtools.vmmake.files;

import com.sshtools.vmmake.AbstractOutput;

import java.util.List;

/**
 * Artifacts copied to a folder. A blank location is the root output directory, a relative one is
 * under it.
 */
public class DirectoryOutput extends AbstractOutput {

	private String location;
	private List<String> include;
	private List<String> exclude;
	private boolean overwrite;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public List<String> getInclude() {
		return include;
	}

	public void setInclude(List<String> include) {
		this.include = include;
	}

	public List<String> getExclude() {
		return exclude;
	}

	public void setExclude(List<String> exclude) {
		this.exclude = exclude;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
}
