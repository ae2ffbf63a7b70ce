/*
 * Configuration for a bootstrap-vz build with the target name "gce", plus a repository suffix that
 * is stored and returned as given.
 */
package com.sshtools.vmmake.gce;

import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

public class GCETarget extends BootstrapVZTarget {

	private String repositorySuffix;

	public GCETarget() {
		super("gce");
	}

	public String getRepositorySuffix() {
		return repositorySuffix;
	}

	public void setRepositorySuffix(String repositorySuffix) {
		this.repositorySuffix = repositorySuffix;
	}

}
