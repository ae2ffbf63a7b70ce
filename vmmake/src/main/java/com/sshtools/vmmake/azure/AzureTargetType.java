/*
 * Writes the bootstrap-vz manifest for Azure images and accepts only vhd backing, which is also
 * the default. After the shared header it writes an azure provider block, then the inherited
 * bootstrapper, system, packages, volumes and plugins sections. It finishes with the grub plugin
 * and a Windows time server for NTP.
 */
package com.sshtools.vmmake.azure;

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
public class AzureTargetType extends AbstractBootstrapVZTargetType<AzureTarget> {

	static final Logger LOG = LoggerFactory.getLogger(AzureTargetType.class.getName());

	public AzureTargetType() {
		super("azure", AzureTarget.class);
	}

	@Override
	public void writeManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {

		BootstrapVZComponent component = ctx.getComponent();
		Backing backing = getBacking(ctx);
		switch (backing) {
			case vhd:
				writeHeaderManifest(ctx, writer);
				writer.println("provider:");
				writer.println("  name: azure");
				// Only when guest packages are enabled does the manifest pin a waagent version.
				if (component.isGuestPackages()) {
					writer.println("  waagent:");
					writer.println("    version: 2.2.33");
				}
				writeBootstrapperManifest(ctx, writer);
				writeSystemManifest(ctx, writer);
				writer.println("  bootloader: grub");
				writePackagesManifest(ctx, writer);
				writeVolumesManifest(ctx, writer, "root");
				writePluginsManifest(ctx, writer);
				writeGrubPlugin(writer, component);
				writer.println("  ntp:");
				writer.println("    servers:");
				writer.println("    - time.windows.com");
				break;
			default:
				// Any other backing, such as ebs or s3, fails with an IOException before anything
				// is written.
				throw new IOException(String.format("Backing %s is not valid for Azure.", backing));
		}

	}

	@Override
	protected Backing getDefaultBacking() {
		return Backing.vhd;
	}

}
