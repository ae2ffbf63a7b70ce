/*
 * Writes the bootstrap-vz manifest for "gce" targets and adds a guest agent package when the
 * component asks for one. writeManifest accepts only the raw backing, which getDefaultBacking also
 * supplies. It emits the header, provider, bootstrapper, system, packages, volumes and plugins
 * sections in that order, then appends the grub and ntp plugin entries.
 */
package com.sshtools.vmmake.gce;

import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.NativePackage;
import com.sshtools.vmmake.bootstrapvz.AbstractBootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.Backing;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GCETargetType extends AbstractBootstrapVZTargetType<GCETarget> {
	final static Logger LOG = LoggerFactory.getLogger(GCETargetType.class.getName());

	public GCETargetType() {
		super("gce", GCETarget.class);
	}

	@Override
	public void writeManifest(final ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {
		BootstrapVZComponent component = ctx.getComponent();
		Backing backing = getBacking(ctx);
		// Nothing is written before this check, so any backing other than raw throws an
		// IOException naming it and leaves the writer empty.
		switch (backing) {
		case raw:
			writeHeaderManifest(ctx, writer);
			writer.println("provider:");
			writer.println("  name: gce");
			writeBootstrapperManifest(ctx, writer);
			writeSystemManifest(ctx, writer);
			// Printed straight after the system section, so its two-space indent places it among
			// that section's entries.
			writer.println("  bootloader: grub");
			writePackagesManifest(ctx, writer);
			writeVolumesManifest(ctx, writer, "root");
			writePluginsManifest(ctx, writer);
			writeGrubPlugin(writer, component);
			// ntp follows the grub plugin at the plugins indent and points at the
			// metadata.google.internal server.
			writer.println("  ntp:");
			writer.println("    servers:");
			writer.println("    - metadata.google.internal");
			break;
		default:
			throw new IOException(String.format("Backing %s is not valid for GCE.", backing));
		}
	}

	@Override
	protected List<NativePackage<?>> getAllPackages(List<NativePackage<?>> packages, ComponentContext<BootstrapVZComponent> ctx) {
		// With guest packages enabled, a new list is returned with google-guest-agent after the
		// given packages; otherwise the same list object comes back.
		if(ctx.getComponent().isGuestPackages())
			return Stream.concat(packages.stream(),
				Stream.of(new NativePackage<BootstrapVZComponent>("google-guest-agent")))
				.collect(Collectors.toList());
		else
			return packages;
	}

	@Override
	protected Backing getDefaultBacking() {
		return Backing.raw;
	}

}
