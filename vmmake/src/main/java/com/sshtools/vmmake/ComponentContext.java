/*
 * Build context for a single component, bound to an execution context and a component type, with
 * its private workspace turned on at construction.
 */
package com.sshtools.vmmake;

public class ComponentContext<T extends Component> extends AbstractBuildContext<Project, ExecutionContext, T, ComponentType<T>> {
	
	public ComponentContext(String name, ExecutionContext executionContext, T artifact, ComponentType<T> type) {
		super(name, executionContext, artifact, type);
		setPrivateWorkspace(true);
	}
}
