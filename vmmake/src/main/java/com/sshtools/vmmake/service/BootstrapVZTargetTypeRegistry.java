/*
 * Spring singleton bean holding bootstrap-vz target types; all behaviour comes from
 * AbstractRegistry, none is added here.
 */
package com.sshtools.vmmake.service;

import com.sshtools.vmmake.AbstractRegistry;
import com.sshtools.vmmake.BootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

import org.springframework.stereotype.Component;

@Component
public class BootstrapVZTargetTypeRegistry extends AbstractRegistry<BootstrapVZTargetType<? extends BootstrapVZTarget>> {
}
