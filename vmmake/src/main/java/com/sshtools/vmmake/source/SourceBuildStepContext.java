/*
 * Holds the build state for one source step: a name, the step, its step type and the enclosing
 * component context. SourceBuildComponentType makes one per enabled step and passes it to that
 * type's process and tearDown.
 */
package com.sshtools.vmmake.source;

import com.sshtools.vmmake.AbstractBuildContext;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.Project;

public class SourceBuildStepContext<T extends SourceBuildStep>
		extends AbstractBuildContext<Project, ComponentContext<SourceBuildComponent>, T, SourceBuildStepType<T>> {

	public SourceBuildStepContext(String name, ComponentContext<SourceBuildComponent> ctx, T component,
			SourceBuildStepType<T> componentType) {
		super(name, ctx, component, componentType);
	}

}
