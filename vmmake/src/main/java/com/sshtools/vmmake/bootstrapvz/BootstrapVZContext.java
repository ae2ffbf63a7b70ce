/*
 * Holds a named context under a bootstrap-vz component's context and passes both to the inherited
 * constructor.
 */
package com.sshtools.vmmake.bootstrapvz;

import com.sshtools.vmmake.AbstractContext;
import com.sshtools.vmmake.ComponentContext;

public class BootstrapVZContext extends AbstractContext<ComponentContext<BootstrapVZComponent>> {

	public BootstrapVZContext(String name, ComponentContext<BootstrapVZComponent> componentContext) {
		super(componentContext, name);
	}

}
