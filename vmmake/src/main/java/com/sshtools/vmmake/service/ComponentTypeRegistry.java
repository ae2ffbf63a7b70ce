/*
 * Spring bean registry of component types, annotated by full name because vmmake's Component is
 * imported.
 */
package com.sshtools.vmmake.service;

import com.sshtools.vmmake.AbstractRegistry;
import com.sshtools.vmmake.Component;
import com.sshtools.vmmake.ComponentType;

@org.springframework.stereotype.Component
public class ComponentTypeRegistry extends AbstractRegistry<ComponentType<? extends Component>> {
}
