/*
 * Writes bootstrap-vz manifests for the Oracle provider. Only the raw backing is accepted, and raw
 * is also the default; any other backing fails with an IOException. Sections come in the same
 * fixed order as the KVM manifest, the volumes writer gets the extra argument "root", and a
 * cloud_init entry is appended when guest packages are on.
 */
package com.sshtools.vmmake.oracle;

import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.bootstrapvz.AbstractBootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.Backing;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OracleTargetType extends AbstractBootstrapVZTargetType<OracleTarget> {

	final static Logger LOG = LoggerFactory.getLogger(OracleTargetType.class.getName());

	public OracleTargetType() {
		super("oracle", OracleTarget.class);
	}

	@Override
	public void writeManifest(final ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {
		BootstrapVZComponent component = ctx.getComponent();

		Backing backing = getBacking(ctx);
		switch (backing) {
		case raw:
			writeHeaderManifest(ctx, writer);
			writer.println("provider:");
			writer.println("  name: oracle");
			writeBootstrapperManifest(ctx, writer);
			writeSystemManifest(ctx, writer);
			writer.println("  bootloader: grub");
			writePackagesManifest(ctx, writer);
			writeVolumesManifest(ctx, writer, "root");
			writePluginsManifest(ctx, writer);
			writeGrubPlugin(writer, component);

			// cloud_init follows the grub plugin entry at the same two-space indent. A non-blank
			// admin username becomes its username key; otherwise it is written as an empty map.
			if (component.isGuestPackages()) {
				// isNotBlank treats null, empty and whitespace-only names alike, so all three give
				// the empty map.
				if (StringUtils.isNotBlank(component.getAdminUsername())) {
					writer.println("  cloud_init: ");
					writer.println(String.format("    username: %s", component.getAdminUsername()));
				} else {
					writer.println("  cloud_init: {}");
				}
			}
			break;
		default:
			throw new IOException(String.format("Backing %s is not valid for Oracle.", backing));
		}
	}

	@Override
	protected Backing getDefaultBacking() {
		return Backing.raw;
	}
}
