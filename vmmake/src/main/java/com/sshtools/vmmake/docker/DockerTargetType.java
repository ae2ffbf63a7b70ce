/*
 * Drives the bootstrap-vz docker target. writeManifest emits the YAML manifest with a docker
 * provider, and beforePostProcess saves the built image as a tar in the artifacts directory. The
 * saved image is the name stored under CTX_BOOTSTRAPVZ_NAME in the context, so that value must be
 * set before post-processing. Names pass through processName, and storage defaults to folder
 * backing.
 */
package com.sshtools.vmmake.docker;

import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.bootstrapvz.AbstractBootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.Backing;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DockerTargetType extends AbstractBootstrapVZTargetType<DockerTarget> {

	final static Logger LOG = LoggerFactory.getLogger(DockerTargetType.class.getName());

	public DockerTargetType() {
		super("docker", DockerTarget.class);
	}

	/**
	 * Saves the image as the component name plus ".tar" in the artifacts directory, with "/"
	 * replaced by "-", e.g. "org/app" gives "org-app.tar".
	 */
	@Override
	public void beforePostProcess(ComponentContext<BootstrapVZComponent> ctx, DockerTarget target) throws IOException {
		LOG.info(String.format("Post-processing %s, saving docker image to the artifacts directory %s",
				ctx.getName(), ctx.getArtifacts()));
		var vzname = (String)ctx.get(CTX_BOOTSTRAPVZ_NAME);
		LOG.info(String.format("Exporting docker image %s", vzname));
		// In dry-run mode only the log lines are written: no directory is made and no tar is
		// saved.
		if (!ctx.getParent().getRootContext().isDryRun()) {

			ctx.getParent().getRootContext().getFileOps().mkdirs(Commands.syscmds(), ctx.getArtifacts());

			var outFile = new File(ctx.getArtifacts(), ctx.getComponent().getName().replace("/", "-") + ".tar");

			LOG.info(String.format("Docker image will be saved to %s", outFile));
			Commands.syscmds()
					.privileged()
					.run("docker", "save", "-o", outFile.getAbsolutePath(), vzname);
		}
	}

	@Override
	protected String processName(ComponentContext<BootstrapVZComponent> ctx, String name) {
		// Dots and spaces left by the parent's processing become underscores, e.g. "my app.v2"
		// becomes "my_app_v2".
		return super.processName(ctx, name).replace(".", "_").replace(" ", "_");
	}

	@Override
	public void writeManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException {
		BootstrapVZComponent component = ctx.getComponent();
		DockerTarget target = (DockerTarget) component.getTarget();

		writeHeaderManifest(ctx, writer);
		writer.println("provider:");
		writer.println("  name: docker");
		writer.println("  labels:");
		writer.println(String.format("    description: %s", component.getDescription()));
		writer.println("  dockerfile:");
		// Each boot command becomes one CMD item in the provider's dockerfile list, placed before
		// the target's own Dockerfile lines.
		for (var cmd : component.getBootCommands())
			writer.println(String.format("  - CMD %s", cmd));

		// The Dockerfile text is split into lines and each one is written verbatim as a list item,
		// with no check of its content.
		if (target.getDockerfile() != null)
			for (var cmd : IOUtils.readLines(new StringReader(target.getDockerfile())))
				writer.println(String.format("  - %s", cmd));

		writeBootstrapperManifest(ctx, writer);
		// Docker images use the minbase variant, no bootloader and a single volume named "root".
		writer.println("  variant: minbase");
		writeSystemManifest(ctx, writer);
		writer.println("  bootloader: none");
		writePackagesManifest(ctx, writer);
		writeVolumesManifest(ctx, writer, "root");
		writePluginsManifest(ctx, writer);
		writer.println("  proc: {}");
	}

	@Override
	protected Backing getDefaultBacking() {
		return Backing.folder;
	}
}
