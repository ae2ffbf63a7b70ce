/*
 * Holds one APT source entry together with its name, signing key, key URL and preference maps,
 * exposed through the Repository interface. setSpec parses a "deb"/"deb-src" line into type, URI,
 * distribution and components, and getSpec builds the same kind of line from those fields.
 */
package com.sshtools.vmmake.debian;

import com.sshtools.vmmake.Repository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class APTRepository implements Repository {

	public enum Type {
		BINARY, SOURCE
	};

	/**
	 * Set only by setSpec, so it stays null when the name-only or no-arg constructor is used.
	 */
	private URI uri;
	private Type type;
	private String distribution;
	/**
	 * setSpec appends to this list rather than replacing it.
	 */
	private List<String> components = new ArrayList<String>();
	private String key;
	private String name;
	private String keyUrl;
	private List<Map<String, Object>> preferences;

	public APTRepository() {
	}

	public APTRepository(String name) {
		this.name = name;
	}

	public APTRepository(String name, String spec) throws URISyntaxException {
		this(name, spec, null);
	}

	public APTRepository(String name, String spec, String key) throws URISyntaxException {
		this.name = name;
		this.key = key;
		setSpec(spec);
	}

	public void setPreferences(List<Map<String, Object>> preferences) {
		this.preferences = preferences;
	}

	public void setSpec(String spec) throws URISyntaxException {
		if (!spec.startsWith("deb ") && !spec.startsWith("deb-src "))
			throw new IllegalArgumentException("Debian repositories must start with 'deb '");
		type = spec.startsWith("deb-src") ? Type.SOURCE : Type.BINARY;
		// 8 and 4 are the lengths of "deb-src " and "deb ", so the prefix and its space are
		// dropped before splitting on whitespace.
		String[] args = spec.substring(type == Type.SOURCE ? 8 : 4).split("\\s+");
		uri = new URI(args[0]);
		distribution = args[1];
		for (int i = 2; i < args.length; i++) {
			components.add(args[i]);
		}

	}

	@Override
	public String getSpec() {
		// Joins with single spaces, so extra whitespace in the input is normalised. With no
		// components the result ends in a space.
		return (type == Type.SOURCE ? "deb-src" : "deb") + " " + uri.toASCIIString() + " " + getDistribution() + " " + StringUtils.join(components, " ");
	}

	public URI getUri() {
		return uri;
	}

	public Type getType() {
		return type;
	}

	public String getDistribution() {
		return distribution;
	}

	public List<String> getComponents() {
		return components;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<Map<String, Object>> getPreferences() {
		return preferences;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getKeyUrl() {
		return keyUrl;
	}

	public void setKeyUrl(String keyUrl) {
		this.keyUrl = keyUrl;
	}

	@Override
	public String toString() {
		return "APTRepository [uri=" + uri + ", type=" + type + ", distribution=" + distribution + ", components=" + components + ", name=" + name + "]";
	}
}
