/*
 * Spring component that registers the "apt" repository type with RepositoryTypeRegistry once its
 * dependencies are injected, mapping it to APTRepository.
 */
package com.sshtools.vmmake.debian;

import com.sshtools.vmmake.RepositoryType;
import com.sshtools.vmmake.service.RepositoryTypeRegistry;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class APTRepositoryType implements RepositoryType<APTRepository> {

	@Autowired
	RepositoryTypeRegistry repositoryTypeRegistry;

	@Override
	public String getId() {
		return "apt";
	}

	/**
	 * Runs after injection, when repositoryTypeRegistry is no longer null.
	 */
	@PostConstruct
	private void postConstruct() {
		repositoryTypeRegistry.getTypes().add(this);
	}

	@Override
	public Class<APTRepository> getInstanceClass() {
		return APTRepository.class;
	}

}
