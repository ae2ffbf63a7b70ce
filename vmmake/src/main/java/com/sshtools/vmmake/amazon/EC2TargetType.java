/*
 * Writes the bootstrap-vz manifest for EC2 images from the component's Amazon output settings.
 * writeManifest accepts only ebs or s3 backing, with ebs as the default. It checks that the
 * credentials the chosen backing needs are set, and writes any private key and certificate to
 * temporary PEM files whose paths go into the manifest. It then writes the shared header, an ec2
 * provider block and the inherited bootstrapper, system, packages, volumes and plugins sections,
 * in that order.
 */
package com.sshtools.vmmake.amazon;

import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.Output;
import com.sshtools.vmmake.bootstrapvz.AbstractBootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.Backing;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EC2TargetType extends AbstractBootstrapVZTargetType<EC2Target> {

	static final Logger LOG = LoggerFactory.getLogger(EC2TargetType.class.getName());

	public EC2TargetType() {
		super("ec2", EC2Target.class);
	}

	@Override
	public void writeManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {

		File certFile = null;
		File pkFile = null;
		BootstrapVZComponent component = ctx.getComponent();
		Backing backing = getBacking(ctx);
		switch (backing) {
			case ebs:
			case s3:
				AmazonOutput amazonOutput = null;
				// The last AmazonOutput in the list wins and any other output type only logs a
				// warning; with none found, validation is skipped and the manifest gets no
				// credentials, bucket or region.
				for (Output output : component.getOutputs()) {
					if (output instanceof AmazonOutput) {
						amazonOutput = (AmazonOutput) output;
					} else {
						LOG.warn(String.format("Unsupported output type %s", output.getClass()));
					}
				}
				if (amazonOutput != null) {
					if (StringUtils.isBlank(amazonOutput.getAccessKey())) {
						throw new IOException("Access key is not set.");
					}
					if (StringUtils.isBlank(amazonOutput.getSecretKey())) {
						throw new IOException("Secret key is not set.");
					}
					// Userid, region and bucket are required only for s3 backing; ebs needs just
					// the access and secret keys.
					if (StringUtils.isBlank(amazonOutput.getUserid()) && backing == Backing.s3) {
						throw new IOException("Userid is not set.");
					}
					if (StringUtils.isBlank(amazonOutput.getRegion()) && backing == Backing.s3) {
						throw new IOException("Region is not set.");
					}
					if (StringUtils.isBlank(amazonOutput.getBucket()) && backing == Backing.s3) {
						throw new IOException("Bucket is not set.");
					}
					// Key and certificate text is split on newlines and written line by line to
					// temp files created through the root context's file operations; deleteOnExit
					// keeps them on disk until the JVM exits.
					if (StringUtils.isNotBlank(amazonOutput.getPrivateKey())) {
						pkFile = ctx.getParent().getRootContext().getFileOps().createTempFile(Commands.syscmds(),
								"ec2pk", ".pem");
						pkFile.deleteOnExit();
						FileUtils.writeLines(pkFile, Arrays.asList(amazonOutput.getPrivateKey().split("\n")));
					}
					if (StringUtils.isNotBlank(amazonOutput.getCertificate())) {
						certFile = ctx.getParent().getRootContext().getFileOps().createTempFile(Commands.syscmds(),
								"ec2crt", ".pem");
						certFile.deleteOnExit();
						FileUtils.writeLines(certFile, Arrays.asList(amazonOutput.getCertificate().split("\n")));
					}
				}
				writeHeaderManifest(ctx, writer);
				writer.println("provider:");
				writer.println("  name: ec2");
				// hardware maps to hvm and para to pvm; any other virtualisation writes no
				// virtualization line.
				switch (component.getVirtualisation()) {
					case hardware:
						writer.println("  virtualization: hvm");
						break;
					case para:
						writer.println("  virtualization: pvm");
						break;
					default:
						break;
				}
				writer.println("  enhanced_networking: simple");
				// Bucket and region are written whenever they are set, even for ebs backing, where
				// they are not required.
				if (amazonOutput != null && StringUtils.isNotBlank(amazonOutput.getBucket())) {
					writer.println(String.format("  bucket: %s", amazonOutput.getBucket()));
				}
				if (amazonOutput != null && StringUtils.isNotBlank(amazonOutput.getRegion())) {
					writer.println(String.format("  region: %s", amazonOutput.getRegion()));
				}
				// The access and secret keys are written unconditionally here; validation above
				// guarantees they are non-blank.
				if (amazonOutput != null) {
					writer.println("  credentials:");
					writer.println(String.format("    access-key: %s", amazonOutput.getAccessKey()));
					writer.println(String.format("    secret-key: %s", amazonOutput.getSecretKey()));
					if (StringUtils.isNotBlank(amazonOutput.getUserid())) {
						writer.println(String.format("    user-id: %s", amazonOutput.getUserid()));
					}
					if (certFile != null) {
						writer.println(String.format("    certificate: %s", certFile.getAbsolutePath()));
					}
					if (pkFile != null) {
						writer.println(String.format("    private-key: %s", pkFile.getAbsolutePath()));
					}
				}
				writer.println(String.format("  description: %s", component.getDescription()));
				writeBootstrapperManifest(ctx, writer);
				writeSystemManifest(ctx, writer);
				// EBS images boot with grub and S3 images with pvgrub; only EBS also gets the grub
				// plugin, written after the NTP servers.
				if (backing == Backing.ebs)
					writer.println("  bootloader: grub");
				else
					writer.println("  bootloader: pvgrub");
				writePackagesManifest(ctx, writer);
				writeVolumesManifest(ctx, writer, "root");
				writePluginsManifest(ctx, writer);
				writer.println("  ntp:");
				writer.println("    servers:");
				writer.println("    - 0.amazon.pool.ntp.org");
				writer.println("    - 1.amazon.pool.ntp.org");
				writer.println("    - 2.amazon.pool.ntp.org");
				writer.println("    - 3.amazon.pool.ntp.org");
				if (backing == Backing.ebs) {
					writeGrubPlugin(writer, component);
				}
				break;
			default:
				// Any backing other than ebs or s3, such as vhd, fails with an IOException before
				// anything is written.
				throw new IOException(String.format("Backing %s is not valid for S3.", backing));
		}
	}

	@Override
	protected Backing getDefaultBacking() {
		return Backing.ebs;
	}

}
