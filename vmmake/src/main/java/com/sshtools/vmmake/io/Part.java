/*
 * Common settings for a part gathered into a build: where it comes from, where it goes, include
 * and exclude patterns, a strip value, and ownership and permissions as names or numeric ids. Part
 * only stores them, and each PartType reads what it needs. For example, the file and git types
 * read source, and the link type reads source and destination. The recipe constructors pass a map
 * to AbstractArtifact and may throw its reflection exceptions.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractArtifact;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

public abstract class Part extends AbstractArtifact<AbstractArtifact<?>> {

	private String destination;
	private String dirmode;
	private List<String> excludes;
	/**
	 * gid and uid read as 0 when unset, while group and user stay null.
	 */
	private int gid;
	private String group;
	private List<String> includes;
	private String mode;
	private String source;
	private int strip;
	private int uid;
	private String user;
	
	public Part() {
	}
	
	public Part(Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(recipe);
	}

	public Part(String name) {
		super(name);
	}

	public Part(String name, Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(name, recipe);
	}

	public String getDestination() {
		return destination;
	}

	public String getDirmode() {
		return dirmode;
	}

	public List<String> getExcludes() {
		return excludes;
	}

	public int getGid() {
		return gid;
	}

	public String getGroup() {
		return group;
	}

	public List<String> getIncludes() {
		return includes;
	}

	public String getMode() {
		return mode;
	}

	public String getSource() {
		return source;
	}

	public int getStrip() {
		return strip;
	}

	public int getUid() {
		return uid;
	}

	public String getUser() {
		return user;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setDirmode(String dirmode) {
		this.dirmode = dirmode;
	}

	public void setExcludes(List<String> excludes) {
		this.excludes = excludes;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setIncludes(List<String> includes) {
		this.includes = includes;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setStrip(int strip) {
		this.strip = strip;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
