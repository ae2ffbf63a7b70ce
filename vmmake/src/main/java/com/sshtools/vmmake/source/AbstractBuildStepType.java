/*
 * Base for build step type beans: each subclass passes its fixed id to the constructor, and after
 * Spring injects the registry the bean adds itself to its types.
 */
package com.sshtools.vmmake.source;

import com.sshtools.vmmake.service.SourceBuildStepTypeRegistry;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractBuildStepType<T extends SourceBuildStep> implements SourceBuildStepType<T> {

	@Autowired
	protected SourceBuildStepTypeRegistry sourceBuildStepTypeRegistry;

	protected String id;

	protected AbstractBuildStepType(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Registers itself once Spring has injected the registry.
	 */
	@PostConstruct
	private void postConstruct() {
		// Runs only after injection, so the registry field is set here; an instance made outside
		// Spring is never added.
		sourceBuildStepTypeRegistry.getTypes().add(this);
	}
}
