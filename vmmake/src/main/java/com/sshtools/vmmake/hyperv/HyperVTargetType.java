/*
 * Writes the bootstrap-vz manifest for Hyper-V images and accepts only the vhd backing, which is
 * also the default. writeManifest calls base-class helpers in a fixed order: header, provider,
 * bootstrapper, system, packages, a root volume, then plugins. The YAML nesting depends on that
 * order, because lines printed here rely on the block the previous helper opened.
 */
package com.sshtools.vmmake.hyperv;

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
public class HyperVTargetType extends AbstractBootstrapVZTargetType<HyperVTarget> {
	final static Logger LOG = LoggerFactory.getLogger(HyperVTargetType.class.getName());

	public HyperVTargetType() {
		super("hyperv", HyperVTarget.class);
	}

	@Override
	public void writeManifest(final ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {
		Backing backing = getBacking(ctx);
		switch (backing) {
		case vhd:
			writeHeaderManifest(ctx, writer);
			// The provider block names hyperv, matching the type name passed to the constructor.
			writer.println("provider:");
			writer.println("  name: hyperv");
			writeBootstrapperManifest(ctx, writer);
			writeSystemManifest(ctx, writer);
			// Must follow writeSystemManifest so that its two-space indent lands inside that
			// block.
			writer.println("  bootloader: grub");
			writePackagesManifest(ctx, writer);
			writeVolumesManifest(ctx, writer, "root");
			writePluginsManifest(ctx, writer);
			// Unlike GCE, nothing follows the grub plugin here.
			writeGrubPlugin(writer, ctx.getComponent());
			break;
		// Other backings fail before anything is written.
		default:
			throw new IOException(String.format("Backing %s is not valid for Hyper-V.", backing));
		}
	}

	/**
	 * Returning vhd means that whenever getBacking yields this default, writeManifest takes its
	 * only accepted branch.
	 */
	@Override
	protected Backing getDefaultBacking() {
		return Backing.vhd;
	}

}
