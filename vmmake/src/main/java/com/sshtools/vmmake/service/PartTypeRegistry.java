/*
 * Spring singleton bean holding part types; all behaviour is inherited from AbstractRegistry,
 * nothing added.
 */
package com.sshtools.vmmake.service;

import com.sshtools.vmmake.AbstractRegistry;
import com.sshtools.vmmake.io.Part;
import com.sshtools.vmmake.io.PartType;

import org.springframework.stereotype.Component;

@Component
public class PartTypeRegistry extends AbstractRegistry<PartType<? extends Part>> {
}
