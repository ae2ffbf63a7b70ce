/*
 * Writes a bootstrap-vz manifest for the VirtualBox provider, mostly from section writers
 * inherited from the bootstrap-vz target type. The VirtualBox lines added here are the provider
 * name, the optional guest additions image, grub as bootloader and an optional vagrant entry. vdi
 * is the default backing, and only vdi or vmdk are accepted.
 */
package com.sshtools.vmmake.virtualbox;

import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.bootstrapvz.AbstractBootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.Backing;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;

import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VirtualBoxTargetType extends AbstractBootstrapVZTargetType<VirtualBoxTarget> {

	final static Logger LOG = LoggerFactory.getLogger(VirtualBoxTargetType.class.getName());

	public VirtualBoxTargetType() {
		super("virtualbox", VirtualBoxTarget.class);
	}

	@Override
	public void writeManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {
		BootstrapVZComponent component = ctx.getComponent();
		VirtualBoxTarget target = (VirtualBoxTarget) component.getTarget();
		Backing backing = getBacking(ctx);

		// Any backing other than vdi or vmdk fails before anything is written, so the writer never
		// receives a partial manifest.
		switch (backing) {
		case vdi:
		case vmdk:
			break;
		default:
			throw new IOException(String.format("Backing %s is not valid for VirtualBox.", backing));
		}

		writeHeaderManifest(ctx, writer);
		// The order of writes is the manifest layout: each two-space line nests under the block
		// opened just before it.
		writer.println("provider:");
		writer.println("  name: virtualbox");
		writeGuestAdditions(ctx, writer);
		writeBootstrapperManifest(ctx, writer);
		writeSystemManifest(ctx, writer);
		// Written right after the system section with a two-space indent, so it nests in whatever
		// block that section left open.
		writer.println("  bootloader: grub");
		writePackagesManifest(ctx, writer);
		writeVolumesManifest(ctx, writer);
		writePluginsManifest(ctx, writer);
		writeGrubPlugin(writer, component);

		if (target.isPortable()) {
			// The two-space indent puts vagrant among the plugin entries written just before it.
			writer.println("  vagrant: {}");
		}
	}

	@Override
	protected Backing getDefaultBacking() {
		return Backing.vdi;
	}

	protected void writeGuestAdditions(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) {
		// The guest additions line follows the provider name, so it sits inside the provider
		// block.
		if (ctx.getComponent().isGuestPackages())
			writer.println("  guest_additions: /usr/share/virtualbox/VBoxGuestAdditions.iso");
	}

}
