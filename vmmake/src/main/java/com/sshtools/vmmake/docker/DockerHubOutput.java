/*
 * Plain mutable bean for the push destination and its credentials, with no defaults or checks, so
 * every field stays null until its setter is called.
 */
package com.sshtools.vmmake.docker;

import com.sshtools.vmmake.AbstractOutput;

import java.util.List;

/**
 * Where a built image is pushed. Extra tags come from tags and from the whitespace-separated
 * tagListText.
 */
public class DockerHubOutput extends AbstractOutput {

	private String repository;
	private String username;
	private String password;
	/**
	 * Held by reference exactly as passed to setTags, so later changes to that list show through;
	 * it is kept apart from tagListText, which is one string.
	 */
	private List<String> tags;
	private String tagListText;

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public String getTagListText() {
		return tagListText;
	}

	public void setTagListText(String tagListText) {
		this.tagListText = tagListText;
	}
}
