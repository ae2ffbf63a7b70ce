/*
 * Writes the bootstrap-vz manifest for KVM targets by calling the base class section writers in a
 * fixed order, adding KVM provider lines between them. The raw, qcow2 and lvm backings are
 * accepted, raw is the default, and any other backing fails with an IOException.
 */
package com.sshtools.vmmake.kvm;

import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.bootstrapvz.AbstractBootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.Backing;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;

import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractKVMTargetType<K extends KVMTarget> extends AbstractBootstrapVZTargetType<K> {

	final static Logger LOG = LoggerFactory.getLogger(AbstractKVMTargetType.class.getName());

	public AbstractKVMTargetType(String id, Class<K> instanceClass) {
		super(id, instanceClass);
	}

	@Override
	public void writeManifest(final ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {
		BootstrapVZComponent component = ctx.getComponent();
		Backing backing = getBacking(ctx);
		// All three accepted backings share one manifest layout; nothing here varies by backing.
		switch (backing) {
		case raw:
		case qcow2:
		case lvm:
			writeHeaderManifest(ctx, writer);
			writer.println("provider:");
			writer.println("  name: kvm");
			// The virtio module list is printed right after the provider name, so it sits indented
			// under the provider key, and only when guest packages are enabled.
			if (component.isGuestPackages()) {
				writer.println("  virtio_modules:");
				writer.println("  - virtio_pci");
				writer.println("  - virtio_blk");
				writer.println("  - virtio_net");
			}
			writeBootstrapperManifest(ctx, writer);
			writeSystemManifest(ctx, writer);
			// Written as a nested two-space key straight after the system section, so it must stay
			// between writeSystemManifest and writePackagesManifest.
			writer.println("  bootloader: grub");
			writePackagesManifest(ctx, writer);
			writeVolumesManifest(ctx, writer);
			writePluginsManifest(ctx, writer);
			writeGrubPlugin(writer, component);
			break;
		default:
			throw new IOException(String.format("Backing %s is not valid for KVM.", backing));
		}
	}

	@Override
	protected Backing getDefaultBacking() {
		return Backing.raw;
	}
}
