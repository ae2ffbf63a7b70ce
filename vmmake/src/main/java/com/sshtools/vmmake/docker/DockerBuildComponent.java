package com.sshtools.vmmake.docker;

import com.sshtools.vmmake.debian.VMBuildComponent;

import java.util.List;

/**
 * A Docker image built from a generated Dockerfile, on top of the VM build settings. A blank
 * image name falls back to the component name, and a blank base image to debian:DISTRIBUTION.
 */
public class DockerBuildComponent extends VMBuildComponent {

	private String imageName;
	private List<String> platforms;
	private boolean load = true;
	private String baseImage;
	private String dockerfile;

	public DockerBuildComponent() {
		super("dockerbuild");
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public List<String> getPlatforms() {
		return platforms;
	}

	public void setPlatforms(List<String> platforms) {
		this.platforms = platforms;
	}

	public boolean isLoad() {
		return load;
	}

	public void setLoad(boolean load) {
		this.load = load;
	}

	public String getBaseImage() {
		return baseImage;
	}

	public void setBaseImage(String baseImage) {
		this.baseImage = baseImage;
	}

	public String getDockerfile() {
		return dockerfile;
	}

	public void setDockerfile(String dockerfile) {
		this.dockerfile = dockerfile;
	}
}
