/*
 * Component is the base artifact of a project, holding a list of outputs and a fail-on-error flag.
 * It adds no build logic of its own and passes its name and recipe-map constructors straight to
 * the parent artifact class.
 */
package com.sshtools.vmmake;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all components.
 */
public class Component extends AbstractArtifact<Project> {

	final static Logger LOG = LoggerFactory.getLogger(Component.class.getName());

	public final static String DEFAULT_DISTRO = "bookworm";

	private List<Output> outputs = new ArrayList<>();
	/**
	 * This is read once per instance, at construction. Any value of vmmake.failOnError other than
	 * exactly "false" leaves this true, including an unset property or "FALSE".
	 */
	private boolean failOnError = ! "false".equals(System.getProperty("vmmake.failOnError"));

	public Component() {
	}

	public Component(String name) {
		super(name);
	}

	/**
	 * Fail the build if an error occurs. Default is true unless the
	 * <code>vmmake.failOnError</code> system property is <code>false</code>.
	 * 
	 * @return fail on error
	 */
	public boolean isFailOnError() {
		return failOnError;
	}

	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}

	public List<Output> getOutputs() {
		return outputs;
	}

	public void setOutputs(List<Output> outputs) {
		this.outputs = outputs;
	}

	public void setOutput(Output output) {
		// This replaces the list with a fixed-size one, so an add on the list from getOutputs
		// throws UnsupportedOperationException until setOutputs supplies another list.
		this.outputs = Arrays.asList(output);
	}

	public Component(String name, Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(name, recipe);
	}

	public Component(Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(recipe);
	}
}
