/*
 * Holds a recipe's components keyed by name, its architecture, properties, version, publisher, URL
 * and repositories. The collections start empty rather than null, so a recipe that omits them can
 * still be iterated. Setters replace a collection whole. getRepository finds a repository by name,
 * as the bootstrap-vz manifest writer does for image repositories.
 */
package com.sshtools.vmmake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A recipe, as read from its YAML. Components keep the order they are written in.
 */
public class Project extends AbstractArtifact<AbstractArtifact<?>> {

	private Map<String, Component> components = new LinkedHashMap<>();
	/**
	 * Null means none was set, and the bootstrap-vz manifest writer then falls back to
	 * Arch.system().
	 */
	private Arch arch;
	private Map<String, String> properties = new HashMap<>();
	private String version;
	private String publisher;
	private String url;
	private List<Repository> repositories = new ArrayList<>();

	public Map<String, Component> getComponents() {
		return components;
	}

	public void setComponents(Map<String, Component> components) {
		// A map passed in replaces the LinkedHashMap, so component order then follows that map.
		this.components = components;
	}

	public Arch getArch() {
		return arch;
	}

	public void setArch(Arch arch) {
		this.arch = arch;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<Repository> getRepositories() {
		return repositories;
	}

	public void setRepositories(List<Repository> repositories) {
		this.repositories = repositories;
	}

	/**
	 * The repository with this name, or null when there is none.
	 */
	public Repository getRepository(String name) {
		// This is a linear scan in list order, so when names repeat the first match wins. A null
		// argument throws NullPointerException.
		for (Repository r : repositories)
			if (name.equals(r.getName()))
				return r;
		return null;
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}
}
