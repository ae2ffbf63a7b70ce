/*
 * Mutable per-context holder whose lists start empty and are returned live, so callers such as
 * AbstractVMMake.build append to them directly.
 */
package com.sshtools.vmmake;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BuildResults {
	private List<File> artifacts;
	private List<BuildError> errors;

	public BuildResults() {
		this.errors = new ArrayList<BuildError>();
		this.artifacts = new ArrayList<File>();
	}

	public List<File> getArtifacts() {
		return artifacts;
	}

	public List<BuildError> getErrors() {
		return errors;
	}
}
