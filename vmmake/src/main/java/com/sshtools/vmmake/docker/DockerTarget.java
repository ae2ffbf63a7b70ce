/*
 * Settings for a bootstrap-vz target of type "docker" with no partitions, plus optional Dockerfile
 * text that DockerTargetType adds line by line to the manifest.
 */
package com.sshtools.vmmake.docker;

import com.sshtools.vmmake.PartitionType;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

public class DockerTarget extends BootstrapVZTarget {

	private String dockerfile;
	
	public DockerTarget() {
		super("docker");
		setPartitionType(PartitionType.none);
	}

	public String getDockerfile() {
		return dockerfile;
	}

	public void setDockerfile(String dockerfile) {
		this.dockerfile = dockerfile;
	}

}
