/*
 * Spring component that registers the "vmbuild" component type with ComponentTypeRegistry once it
 * is constructed. Its init, prepare and build lifecycle methods do nothing, so a VMBuildComponent
 * goes through these stages without any build work from this type. processHostname is a static
 * helper that turns a host name into a form made only of underscores and the other characters.
 */
package com.sshtools.vmmake.debian;

import com.sshtools.vmmake.AbstractComponentType;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.service.BootstrapVZTargetTypeRegistry;
import com.sshtools.vmmake.service.ComponentTypeRegistry;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VMBuildComponentType extends AbstractComponentType<VMBuildComponent> {
	final static Logger LOG = LoggerFactory.getLogger(VMBuildComponentType.class.getName());

	@Autowired
	ComponentTypeRegistry componentTypeRegistry;

	@Autowired
	BootstrapVZTargetTypeRegistry bootstrapVZTargetTypeRegistry;

	public VMBuildComponentType() {
		super("vmbuild");
	}

	/**
	 * Replaces dots, hyphens and spaces with underscores, so "my-host.example com" becomes
	 * "my_host_example_com". A null argument throws NullPointerException.
	 */
	public static String processHostname(String hostname) {
		return hostname.replace(".", "_").replace("-", "_").replace(" ", "_");
	}

	@Override
	public void init(ComponentContext<VMBuildComponent> ctx) {
	}

	@Override
	public void prepare(ComponentContext<VMBuildComponent> ctx) throws IOException {
	}

	@Override
	public void build(ComponentContext<VMBuildComponent> ctx) {
	}

	/**
	 * Runs after injection, so componentTypeRegistry is available when the type adds itself.
	 */
	@PostConstruct
	private void postConstruct() {
		componentTypeRegistry.getTypes().add(this);
	}

	@Override
	public Class<VMBuildComponent> getInstanceClass() {
		return VMBuildComponent.class;
	}
}
