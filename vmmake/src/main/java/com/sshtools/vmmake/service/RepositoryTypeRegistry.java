/*
 * Spring singleton bean holding repository types bounded to Repository subtypes; adds nothing to
 * AbstractRegistry.
 */
package com.sshtools.vmmake.service;

import com.sshtools.vmmake.AbstractRegistry;
import com.sshtools.vmmake.Repository;
import com.sshtools.vmmake.RepositoryType;

import org.springframework.stereotype.Component;

@Component
public class RepositoryTypeRegistry extends AbstractRegistry<RepositoryType<? extends Repository>> {
}
