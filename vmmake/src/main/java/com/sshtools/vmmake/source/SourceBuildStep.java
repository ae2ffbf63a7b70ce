/*
 * Abstract base for one step of a source build, belonging to a SourceBuildComponent. Its
 * constructors pass a type name or recipe map to AbstractArtifact, whose recipe handling may throw
 * reflection exceptions. The step adds a directory string property.
 */
package com.sshtools.vmmake.source;

import com.sshtools.vmmake.AbstractArtifact;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public abstract class SourceBuildStep extends AbstractArtifact<SourceBuildComponent> {

	private String directory;

	public SourceBuildStep(String type) {
		super(type);

	}
	
	public SourceBuildStep() {}

	public SourceBuildStep(Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(recipe);
	}

	public SourceBuildStep(String defaultName, Map<String, Object> recipe)
			throws IllegalAccessException, InvocationTargetException {
		super(defaultName, recipe);
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

}
