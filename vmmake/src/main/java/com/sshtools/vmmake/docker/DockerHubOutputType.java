/*
 * Publishes a built Docker image to a registry once a component has been built. The output method
 * reads the local image name from the context: the bootstrap-vz name for a docker target, or the
 * docker build image name. It then picks the repository and logs in if a username is set. Next it
 * either publishes an OCI layout directory through buildx imagetools or tags and pushes the local
 * image. Every docker command is skipped in dry-run mode, while the log lines still record what
 * would run.
 */
package com.sshtools.vmmake.docker;

import com.sshtools.liftlib.commands.SystemCommands;
import com.sshtools.vmmake.AbstractOutputType;
import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.bootstrapvz.AbstractBootstrapVZTargetType;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DockerHubOutputType extends AbstractOutputType<DockerHubOutput> {
	
	final static Logger LOG = LoggerFactory.getLogger(DockerHubOutputType.class.getName());
	/**
	 * Captures the first sha256 digest in index.json: a quoted "digest" key, optional whitespace
	 * around the colon, then "sha256:" and 64 lowercase hex digits.
	 */
	private static final Pattern OCI_DIGEST_PATTERN = Pattern.compile("\\\"digest\\\"\\s*:\\s*\\\"(sha256:[a-f0-9]{64})\\\"");
	
	public DockerHubOutputType() {
		super(DockerHubOutput.class);
	}

	@Override
	public void output(DockerHubOutput output, ComponentContext<? extends com.sshtools.vmmake.Component> ctx) throws IOException {
		com.sshtools.vmmake.Component component = ctx.getComponent();
		String builtImage = null;
		if (component instanceof BootstrapVZComponent vz) {
			BootstrapVZTarget tg = vz.getTarget();
			if (!(tg instanceof DockerTarget))
				throw new IOException(
						"Docker Hub output only supports bootstrapvz docker targets or dockerbuild components.");
			builtImage = (String)ctx.get(AbstractBootstrapVZTargetType.CTX_BOOTSTRAPVZ_NAME);
		} else if (component instanceof DockerBuildComponent) {
			builtImage = (String)ctx.get(DockerBuildComponentType.CTX_DOCKER_IMAGE_NAME);
		} else
			throw new IOException(
				"Docker Hub output only supports bootstrapvz docker targets or dockerbuild components.");
		
		// An empty repository falls back to the built image name, and an empty built image name
		// falls back to the repository, so after these checks both are set even when only one was
		// given.
		var repository = output.getRepository();
		if(StringUtils.isBlank(repository))
			repository = builtImage;
		
		if(StringUtils.isBlank(repository))
			throw new IOException("Docker Hub output requires either output.repository or a built image name.");
		
		if(StringUtils.isBlank(builtImage))
			builtImage = repository;
		
		var priv = Commands.syscmds().privileged();
		if(StringUtils.isNotBlank(output.getUsername()))
		{
			LOG.info(String.format("Logging into Docker Hub as %s", output.getUsername()));
			if (!ctx.getParent().getRootContext().isDryRun()) {
				// The password goes to docker on standard input, from a file only its owner reads, so
				// it shows in no process listing.
				var passwordFile = Files.createTempFile("vmmake-docker-login", null);
				try {
					Files.writeString(passwordFile, StringUtils.defaultString(output.getPassword()));
					// sh receives the username and file path as positional parameters $1 and $2,
					// with the extra "sh" filling $0, so neither value is parsed as shell syntax.
					priv.run("sh", "-c", "docker login --username=\"$1\" --password-stdin < \"$2\"", "sh",
							output.getUsername(), passwordFile.toString());
				} finally {
					Files.delete(passwordFile);
				}
			}
		}

		var calcdTags = calcTags(output);
		var ociArchive = (String)ctx.get(DockerBuildComponentType.CTX_DOCKER_OCI_ARCHIVE);
		// When the context holds an OCI archive path, the OCI route replaces all the tag and push
		// steps below, and the local image is neither tagged nor pushed.
		if(StringUtils.isNotBlank(ociArchive)) {
			publishOciArchive(ctx, priv, repository, calcdTags, ociArchive);
			return;
		}
		
		// Retagging happens only when the names differ, e.g. a local "app" published as "org/app";
		// the later tag and push steps use the repository name, so this tag must exist first.
		if(!repository.equals(builtImage)) {
			LOG.info(String.format("Tagging %s as %s", builtImage, repository));
			if (!ctx.getParent().getRootContext().isDryRun())
				priv.run("docker", "tag", builtImage, repository);
		}

		for(var tag : calcdTags) {
			var resolvedTag = resolveTagReference(repository, tag);
			LOG.info(String.format("Tagging %s with %s", repository, resolvedTag));
			if (!ctx.getParent().getRootContext().isDryRun())
				priv.run("docker", "tag", repository, resolvedTag);
		}
		
		LOG.info(String.format("Pushing %s", repository));
		
		if (!ctx.getParent().getRootContext().isDryRun()) {
			// The bare repository is pushed first, then each resolved tag in the order calcTags
			// returned.
			priv.run("docker", "image", "push", repository);

			for(var tag : calcdTags) {
				var resolvedTag = resolveTagReference(repository, tag);
				LOG.info(String.format("Pushing tagged repository %s", resolvedTag));
				priv.run("docker", "push", resolvedTag);
			}
		}
	}

	private void publishOciArchive(ComponentContext<? extends com.sshtools.vmmake.Component> ctx, SystemCommands priv, String repository, List<String> calcdTags, String ociArchive) throws IOException {
		var ref = "oci-layout://" + ociArchive + "@" + resolveOciDigest(ociArchive);
		LOG.info("Publishing multi-platform OCI layout {} to {}", ociArchive, repository);
		if (!ctx.getParent().getRootContext().isDryRun())
			priv.run("docker", "buildx", "imagetools", "create", "--tag", repository, ref);

		// Each extra tag is created from the repository reference just published, not from the
		// layout directory.
		for (var tag : calcdTags) {
			var resolvedTag = resolveTagReference(repository, tag);
			LOG.info("Creating additional manifest tag {} from {}", resolvedTag, repository);
			if (!ctx.getParent().getRootContext().isDryRun())
				priv.run("docker", "buildx", "imagetools", "create", "--tag", resolvedTag, repository);
		}
	}
	
	/**
	 * A tag containing "/" or ":" is taken as a full reference unchanged; a bare tag is joined to
	 * the repository with its tag or digest removed, e.g. "org/app:1.0" with "latest" gives
	 * "org/app:latest".
	 */
	private String resolveTagReference(String repository, String tag) {
		var trimmed = StringUtils.trimToEmpty(tag);
		if(trimmed.contains("/") || trimmed.contains(":"))
			return trimmed;
		
		return stripTagOrDigest(repository) + ":" + trimmed;
	}

	private String stripTagOrDigest(String repository) {
		var ref = StringUtils.trimToEmpty(repository);
		var digestIdx = ref.indexOf('@');
		if(digestIdx > -1)
			ref = ref.substring(0, digestIdx);
		
		var slashIdx = ref.lastIndexOf('/');
		var colonIdx = ref.lastIndexOf(':');
		// A colon after the last slash separates a tag, while one before it belongs to a registry
		// port, e.g. "host:5000/app" stays whole and "host:5000/app:1.0" gives "host:5000/app".
		if(colonIdx > slashIdx)
			return ref.substring(0, colonIdx);
		
		return ref;
	}

	private String resolveOciDigest(String ociArchive) throws IOException {
		Path indexPath = Path.of(ociArchive, "index.json");
		if(!Files.exists(indexPath))
			throw new IOException("OCI layout index not found at " + indexPath);
		
		String index = Files.readString(indexPath, StandardCharsets.UTF_8);
		Matcher matcher = OCI_DIGEST_PATTERN.matcher(index);
		// Only the first match is used, so if the index lists several manifests, the first digest
		// in the file wins.
		if(!matcher.find())
			throw new IOException("Could not find OCI manifest digest in " + indexPath);
		
		return matcher.group(1);
	}

	private List<String> calcTags(DockerHubOutput output) {
		var tags = output.getTags() == null ? List.<String>of() : output.getTags();
		// Joins the tags list with the whitespace-split tag text and drops blanks, e.g. tags
		// ["1.0"] and text " latest  stable" give [1.0, latest, stable]; the empty entry from the
		// leading space is filtered out.
		return Stream.concat(
				tags.stream(),
				 Arrays.asList((output.getTagListText() == null ? "" : output.getTagListText()).split("\\s+")).stream()
		).filter(StringUtils::isNotBlank).toList();
	}
}
