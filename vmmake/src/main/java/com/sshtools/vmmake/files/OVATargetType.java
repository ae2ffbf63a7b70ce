/*
 * Configures the "ova" bootstrap-vz target by writing a manifest for the virtualbox provider with
 * a grub bootloader. It writes the shared header, bootstrapper, system, packages, volumes and
 * plugins sections in a fixed order. It then adds an ova section naming an OVF descriptor. That
 * descriptor is either the configured path or a copy of the bundled default.
 */
package com.sshtools.vmmake.files;

import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.bootstrapvz.AbstractBootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.Backing;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OVATargetType extends AbstractBootstrapVZTargetType<OVATarget> {

	final static Logger LOG = LoggerFactory.getLogger(OVATargetType.class.getName());

	public OVATargetType() {
		super("ova", OVATarget.class);
	}

	/**
	 * Only vmdk backing, which is the default, is accepted; any other backing raises IOException.
	 */
	@Override
	public void writeManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {

		var backing = getBacking(ctx);
		switch (backing) {
		case vmdk:
			writeHeaderManifest(ctx, writer);
			writer.println("provider:");
			writer.println("  name: virtualbox");
			writeBootstrapperManifest(ctx, writer);
			writeSystemManifest(ctx, writer);
			writer.println("  bootloader: grub");
			writePackagesManifest(ctx, writer);
			writeVolumesManifest(ctx, writer);
			writePluginsManifest(ctx, writer);
			// The grub plugin entry comes after the general plugins and before the ova section, so
			// it sits in the same plugins block.
			writeGrubPlugin(writer, ctx.getComponent());

			var target = (OVATarget) ctx.getComponent().getTarget();
			// A null, empty or whitespace-only ovf setting takes the bundled-default branch.
			if (StringUtils.isNotBlank(target.getOvf())) {
				writer.println("  ova: ");
				// The configured ovf path is resolved against the root context's working
				// directory.
				var ovfFile = new File(ctx.getParent().getRootContext().getCwd(),
						target.getOvf());
				writer.println("    ovf: " + ovfFile.getAbsolutePath());
			} else {
				/* No OVF configured, copy the bundled default to a temporary file and use that */
				var ovfFile = File.createTempFile("vmmake", ".ovf");
				// Both streams close before the path is printed, so the manifest never names a
				// partly written file.
				try(InputStream in = getClass().getResourceAsStream("/bootstrap-vz/ovf/default.ovf")) {
					try(OutputStream out = new FileOutputStream(ovfFile)) {
						in.transferTo(out);
					}
				}
				writer.println("  ova: ");
				writer.println("    ovf: " + ovfFile.getAbsolutePath());
			}

			break;
		default:
			// For example, folder backing gives "Backing folder is not valid for OVA."
			throw new IOException(String.format("Backing %s is not valid for OVA.", backing));
		}
	}

	@Override
	protected Backing getDefaultBacking() {
		// Matches the only backing that writeManifest accepts.
		return Backing.vmdk;
	}

}
