/*
 * Supplies DigitalOcean targets and builds on the inherited bootstrap-vz manifest, adding a
 * cloud_init section when guest packages are enabled and defaulting the disk backing to raw.
 */
package com.sshtools.vmmake.digitalocean;

import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.bootstrapvz.Backing;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;
import com.sshtools.vmmake.kvm.AbstractKVMTargetType;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DigitalOceanTargetType extends AbstractKVMTargetType<DigitalOceanTarget> {

	public DigitalOceanTargetType() {
		super("digitalocean", DigitalOceanTarget.class);
	}

	@Override
	public void writeManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {
		// The inherited manifest is written first, so the cloud_init lines come after its output.
		super.writeManifest(ctx, writer);

		BootstrapVZComponent component = ctx.getComponent();
		if (component.isGuestPackages()) {
			// A blank admin username gives an empty cloud_init mapping instead; with guest
			// packages off, nothing is added.
			if (StringUtils.isNotBlank(component.getAdminUsername())) {
				writer.println("  cloud_init: ");
				writer.println(String.format("    username: %s", component.getAdminUsername()));
			} else
				writer.println("  cloud_init: {}");

		}
	}

	@Override
	protected Backing getDefaultBacking() {
		return Backing.raw;
	}

}
