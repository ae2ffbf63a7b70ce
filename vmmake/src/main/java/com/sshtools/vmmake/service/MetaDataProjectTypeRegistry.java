/*
 * Spring bean registry of metadata project types; all behaviour is inherited from
 * AbstractRegistry.
 */
package com.sshtools.vmmake.service;

import com.sshtools.vmmake.AbstractRegistry;
import com.sshtools.vmmake.MetaDataProjectType;

import org.springframework.stereotype.Component;

@Component
public class MetaDataProjectTypeRegistry extends AbstractRegistry<MetaDataProjectType> {
}
