/*
 * Base for part types: it holds the type id and, once Spring has injected the registry, adds the
 * instance to the registry's type list.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.service.PartTypeRegistry;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractPartType<C extends Part> implements PartType<C> {

	static final Logger LOG = LoggerFactory.getLogger(AbstractPartType.class.getName());

	@Autowired
	protected PartTypeRegistry partTypeRegistry;

	protected String id;

	protected AbstractPartType(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Runs after injection, so partTypeRegistry is already set when this instance adds itself.
	 */
	@PostConstruct
	private void postConstruct() {
		partTypeRegistry.getTypes().add(this);
	}

}
