/*
 * Builds a Docker image for a "dockerbuild" component by generating a Dockerfile plus staged files
 * and then running docker. init resolves the sanitized image name and target platforms into the
 * context, prepare recreates the workspace "context" directory and writes the Dockerfile, and
 * build invokes `docker build` or `docker buildx build` on that directory. build reads the image
 * name that init stored, and it needs the Dockerfile that prepare wrote. When more than one
 * platform is requested, buildx is mandatory and the result is exported as an OCI layout directory
 * under the workspace "output/oci" path, whose location is shared through a context key.
 */
package com.sshtools.vmmake.docker;

import com.sshtools.liftlib.commands.SystemCommands;
import com.sshtools.vmmake.AbstractComponentType;
import com.sshtools.vmmake.Arch;
import com.sshtools.vmmake.Command;
import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.Files;
import com.sshtools.vmmake.Installer;
import com.sshtools.vmmake.Packages;
import com.sshtools.vmmake.Source;
import com.sshtools.vmmake.service.ComponentTypeRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DockerBuildComponentType extends AbstractComponentType<DockerBuildComponent> {

	static private final Logger LOG = LoggerFactory.getLogger(DockerBuildComponentType.class.getName());
	public static final String CTX_DOCKER_IMAGE_NAME = "docker.image.name";
	public static final String CTX_DOCKER_OCI_ARCHIVE = "docker.oci.archive";
	/**
	 * Matches every character outside the allowed set. resolveImageName applies it after
	 * lowercasing and turns each match into "-".
	 */
	private static final Pattern SAFE_IMAGE_NAME = Pattern.compile("[^a-z0-9._/:-]");
	/**
	 * Finds an existing signed-by option at the start of the spec or after whitespace, ignoring
	 * case, as in "deb [arch=amd64 signed-by=...] ...". When it matches, ensureSignedBy leaves the
	 * spec as it is.
	 */
	private static final Pattern SIGNED_BY_PATTERN = Pattern.compile("(^|\\s)signed-by\\s*=", Pattern.CASE_INSENSITIVE);

	@Autowired
	private ComponentTypeRegistry componentTypeRegistry;

	public DockerBuildComponentType() {
		super("dockerbuild");
		// Registers the type name and declares a Docker availability check that runs `docker
		// --version`.
		checkCommand("Docker", Arrays.asList("docker"), "docker", "--version");
	}

	@Override
	public Class<DockerBuildComponent> getInstanceClass() {
		return DockerBuildComponent.class;
	}

	@Override
	public void process(ComponentContext<DockerBuildComponent> ctx) throws IOException {
		// Sets the artifacts directory to the workspace "output" folder before delegating, so base
		// processing runs with it. The OCI layout directory from resolveOciLayoutDir lies inside
		// this folder.
		ctx.setArtifacts(new File(ctx.getWorkspace(), "output"));
		super.process(ctx);
	}

	@Override
	public void init(ComponentContext<DockerBuildComponent> ctx) {
		var component = ctx.getComponent();
		var platforms = resolvePlatforms(ctx);
		// A single platform is allowed without buildx, because build can fall back to plain
		// `docker build`. Only a multi-platform list fails here.
		if (platforms.size() > 1 && !hasBuildx()) {
			throw new IllegalStateException("Docker buildx is required for push or multi-platform dockerbuild components.");
		}
		// Stored once, so that build and resolveOciLayoutDir use the same sanitized name.
		ctx.put(CTX_DOCKER_IMAGE_NAME, resolveImageName(component));
		if (platforms.size() > 1) {
			// The path is recorded early. build deletes, recreates and records it again.
			ctx.put(CTX_DOCKER_OCI_ARCHIVE, resolveOciLayoutDir(ctx).getAbsolutePath());
		}
	}

	@Override
	public void prepare(ComponentContext<DockerBuildComponent> ctx) throws IOException {
		var workspace = ctx.getWorkspace();
		var fileContext = new File(workspace, "context");
		// The context directory is wiped and recreated on each prepare. Staged files from an
		// earlier run, such as numbered files/N or packages entries, cannot leak into the new
		// build context.
		if (fileContext.exists()) {
			ctx.getRootContext().getFileOps().rm(Commands.syscmds(), fileContext);
		}
		ctx.getRootContext().getFileOps().mkdirs(Commands.syscmds(), fileContext);
			writeDockerfile(ctx, fileContext);
	}

	@Override
	public void build(ComponentContext<DockerBuildComponent> ctx) throws IOException {
		var component = ctx.getComponent();
		var platforms = resolvePlatforms(ctx);
		var imageName = (String) ctx.get(CTX_DOCKER_IMAGE_NAME);
		var fileContext = new File(ctx.getWorkspace(), "context");
		var args = new ArrayList<String>();
		// For several platforms, buildx writes an unpacked OCI layout (tar=false) instead of
		// loading into the local image store. For example, [linux/amd64, linux/arm64] gives
		// "--platform linux/amd64,linux/arm64".
		if (platforms.size() > 1) {
			args.addAll(Arrays.asList("docker", "buildx", "build"));
			args.addAll(Arrays.asList("--platform", String.join(",", platforms)));
			var ociLayoutDir = resolveOciLayoutDir(ctx);
			// The old layout is removed so the directory holds only this build's output. mkdirs
			// also creates the parent output/oci folders.
			if (ociLayoutDir.exists()) {
				ctx.getRootContext().getFileOps().rm(Commands.syscmds(), ociLayoutDir);
			}
			if (!ociLayoutDir.mkdirs()) {
				throw new IOException("Could not create OCI layout directory " + ociLayoutDir);
			}
			ctx.put(CTX_DOCKER_OCI_ARCHIVE, ociLayoutDir.getAbsolutePath());
			args.addAll(Arrays.asList("--output", "type=oci,dest=" + ociLayoutDir.getAbsolutePath() + ",tar=false"));
		} else {
			// With one platform, buildx is preferred when present and adds --load only if the
			// component asks for it. Without buildx, the classic builder is used.
			if (hasBuildx()) {
				args.addAll(Arrays.asList("docker", "buildx", "build"));
				if (component.isLoad()) {
					args.add("--load");
				}
			} else {
				args.addAll(Arrays.asList("docker", "build"));
			}
			args.addAll(Arrays.asList("--platform", platforms.get(0)));
			// Clears the key so later steps do not see a layout path left over from init or an
			// earlier multi-platform run.
			ctx.put(CTX_DOCKER_OCI_ARCHIVE, null);
		}
		args.addAll(Arrays.asList("-t", imageName));
		args.addAll(Arrays.asList("-f", new File(fileContext, "Dockerfile").getAbsolutePath()));
		// A resulting single-platform command looks like: docker build --platform linux/amd64 -t
		// myapp -f <workspace>/context/Dockerfile <workspace>/context.
		args.add(fileContext.getAbsolutePath());
		LOG.info("Building docker image {} using {}", imageName, String.join(" ", args));
		// In dry-run mode, docker is never invoked. Only the generated Dockerfile is checked, and
		// the command built above is just logged.
		if (ctx.getRootContext().isDryRun()) {
			validateGeneratedDockerfile(fileContext);
			if (platforms.size() > 1) {
				LOG.info("Dry-run mode: multi-platform build will export OCI layout to {}", resolveOciLayoutDir(ctx));
			}
			return;
		}
		// Runs the command privileged, with stdout and stderr both piped to the info log.
		Commands.syscmds().privileged().stdout(SystemCommands.ProcessRedirect.PIPE).stderr(SystemCommands.ProcessRedirect.PIPE).consume(v -> LOG.info("{}", v), v -> LOG.info("{}", v), args.toArray(new String[0]));
	}

	@Override
	public void output(ComponentContext<DockerBuildComponent> ctx) throws IOException {
		super.output(ctx);
	}

	/**
	 * Reports buildx as present when `docker buildx version` prints anything. An IOException from
	 * the command counts as absent. Each call starts a new process.
	 */
	private boolean hasBuildx() {
		try {
			var out = Commands.syscmds().privileged().output("docker", "buildx", "version");
			return !out.isEmpty();
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Falls back to the component name when no image name is set. The value is lowercased in the
	 * root locale, each disallowed character becomes "-", runs of dashes collapse, and one leading
	 * and one trailing dash are stripped. For example, "My App!" becomes "my-app-" and then
	 * "my-app". A result that is blank throws IllegalArgumentException.
	 */
	private String resolveImageName(DockerBuildComponent component) {
		var raw = component.getImageName();
		if (StringUtils.isBlank(raw)) {
			raw = component.getName();
		}
		raw = SAFE_IMAGE_NAME.matcher(raw.toLowerCase(Locale.ROOT)).replaceAll("-");
		raw = raw.replaceAll("-{2,}", "-");
		if (raw.startsWith("-")) {
			raw = raw.substring(1);
		}
		if (raw.endsWith("-")) {
			raw = raw.substring(0, raw.length() - 1);
		}
		if (StringUtils.isBlank(raw)) {
			throw new IllegalArgumentException("Image name resolves to an empty value.");
		}
		return raw;
	}

	/**
	 * Explicit component platforms win. Otherwise the project arch, or the system arch when that
	 * is null, is mapped to a single "linux/<arch>" entry. The list is therefore never empty,
	 * which lets build read index 0.
	 */
	private List<String> resolvePlatforms(ComponentContext<DockerBuildComponent> ctx) {
		var component = ctx.getComponent();
		if (component.getPlatforms() != null && !component.getPlatforms().isEmpty()) {
			return component.getPlatforms();
		}
		var arch = ctx.getParent().getProject().getArch();
		if (arch == null) {
			arch = Arch.system();
		}
		return Arrays.asList("linux/" + translateArch(arch));
	}

	/**
	 * Maps to Docker platform architecture names, for example i386 to "386" and aarch64 to
	 * "arm64". Any other Arch value throws UnsupportedOperationException.
	 */
	private String translateArch(Arch arch) {
		switch (arch) {
		case amd64:
			return "amd64";
		case i386:
			return "386";
		case aarch64:
			return "arm64";
		default:
			throw new UnsupportedOperationException("Unsupported architecture " + arch);
		}
	}

	private void writeDockerfile(ComponentContext<DockerBuildComponent> ctx, File contextDir) throws IOException {
		var component = ctx.getComponent();
		var dockerfile = new File(contextDir, "Dockerfile");
		// Overwrites any existing Dockerfile. The files and install script it refers to are staged
		// in the same context directory while it is written.
		try (var writer = new PrintWriter(new FileWriter(dockerfile))) {
			writer.println("# Generated by vmmake dockerbuild");
			var baseImage = resolveBaseImage(component);
			writer.println("FROM " + baseImage);
			writer.println();
			// The Dockerfile is written in this order: directories, repositories, packages, copied
			// files, installers, install script, CMD. Repositories must come before packages so
			// apt can see their sources.
			// Resolved once: each resolve adds the installers to the context again.
			var files = component.resolveFiles(ctx);
			writeCreateEntries(writer, files);
			writeRepositories(writer, component.getPackages(), ctx, contextDir);
			writePackageEntries(writer, component.getPackages(), ctx, contextDir);
			writeCopyEntries(writer, files, ctx, contextDir);
			writeInstallers(writer, ctx);
			writeInstallScript(writer, component.getCommands().get(Command.install), contextDir);
			// Boot commands are joined with && into one exec-form shell CMD. For example, ["a",
			// "b"] becomes CMD ["/bin/sh", "-c", "a && b"].
			if (!component.getBootCommands().isEmpty()) {
				writer.println("CMD [\"/bin/sh\", \"-c\", \"" + escapeCmd(String.join(" && ", component.getBootCommands())) + "\"]");
			}
			// Raw Dockerfile text from the component is appended verbatim after all generated
			// instructions, so it runs last.
			if (StringUtils.isNotBlank(component.getDockerfile())) {
				writer.println();
				writer.println(component.getDockerfile());
			}
		}
	}

	/**
	 * An explicit base image wins. Otherwise "debian:<distribution>" is used, defaulting to
	 * bookworm, so distribution "trixie" gives "debian:trixie".
	 */
	private String resolveBaseImage(DockerBuildComponent component) {
		if (StringUtils.isNotBlank(component.getBaseImage())) {
			return component.getBaseImage();
		}
		var distri = component.getDistribution();
		if (StringUtils.isBlank(distri)) {
			distri = "bookworm";
		}
		return "debian:" + distri;
	}

	private void writeCreateEntries(PrintWriter writer, Files files) {
		for (var create : files.getCreate()) {
			// For each directory, mkdir -p comes first. chown is emitted only when an owner or
			// group is set, and a null side becomes root. chmod is emitted only when permissions
			// are set.
			writer.println("RUN mkdir -p \"" + create.getPath() + "\"");
			if (StringUtils.isNotBlank(create.getOwner()) || StringUtils.isNotBlank(create.getGroup())) {
				var owner = StringUtils.defaultString(create.getOwner(), "root");
				var group = StringUtils.defaultString(create.getGroup(), "root");
				writer.println("RUN chown " + owner + ":" + group + " \"" + create.getPath() + "\"");
			}
			if (StringUtils.isNotBlank(create.getPermissions())) {
				writer.println("RUN chmod " + create.getPermissions() + " \"" + create.getPath() + "\"");
			}
		}
	}

	private void writeRepositories(PrintWriter writer, Packages packages, ComponentContext<DockerBuildComponent> ctx, File contextDir) throws IOException {
		// Only repositories listed as build repositories are staged. A name prefixed with "!" or
		// "_" is still installed but disabled. Each repository gets a .list, an optional .key and
		// an optional .pref under context/repositories. An unknown name throws IOException.
		if (packages == null || packages.getBuild().isEmpty()) {
			return;
		}
		var reposDir = new File(contextDir, "repositories");
		if (!reposDir.exists() && !reposDir.mkdirs()) {
			throw new IOException("Could not create docker repository staging directory " + reposDir);
		}
		var aptInstall = new ArrayList<String>();
		var sources = new ArrayList<String>();
		var keys = new ArrayList<String>();
		var preferences = new ArrayList<String>();
		for (var repoName : packages.getBuild()) {
			var enabled = true;
			if (repoName.startsWith("!") || repoName.startsWith("_")) {
				enabled = false;
				repoName = repoName.substring(1);
			}
			var repo = ctx.getParent().getProject().getRepository(repoName);
			if (repo == null) {
				throw new IOException(String.format("Specified repository '%s' does not exist. Make sure the names of any custom repositories used for build stages exist with the same name in the repositories configuration.", repoName));
			}
			LOG.info(String.format("Adding build repository %s (%s)", repo.getName(), enabled ? "enabled" : "disabled"));
			var hasKey = StringUtils.isNotBlank(repo.getKey()) || StringUtils.isNotBlank(repo.getKeyUrl());
			var repoSpec = repo.getSpec();
			if (hasKey) {
				// The keyring path matches the file that the dearmor loop below produces for this
				// repository.
				repoSpec = ensureSignedBy(repoSpec, "/etc/apt/keyrings/" + repo.getName() + ".gpg");
			}
			var listFileName = repo.getName() + ".list";
			var listFile = new File(reposDir, listFileName);
			// A disabled repository is written as a commented-out line, so apt ignores it while
			// the file is still copied.
			FileUtils.writeLines(listFile, Arrays.asList((enabled ? "" : "#") + repoSpec), false);
			var rel = contextDir.toPath().relativize(listFile.toPath()).toString().replace(File.separatorChar, '/');
			sources.add("COPY " + rel + " /etc/apt/sources.list.d/" + listFileName);
			if (hasKey) {
				var keyFile = new File(reposDir, repo.getName() + ".key");
				if (StringUtils.isNotBlank(repo.getKey())) {
					FileUtils.writeLines(keyFile, Arrays.asList(repo.getKey()), false);
				} else {
					// A key given only by URL is downloaded on the host while the context is
					// prepared, not inside the image.
					try (var in = new URL(repo.getKeyUrl()).openStream(); var out = new FileOutputStream(keyFile)) {
						IOUtils.copy(in, out);
					}
				}
				var keyRel = contextDir.toPath().relativize(keyFile.toPath()).toString().replace(File.separatorChar, '/');
				keys.add("COPY " + keyRel + " /tmp/vmmake-repos/" + keyFile.getName());
				// gnupg is needed because the dearmor step runs gpg inside the image. It is added
				// once for each keyed repository.
				aptInstall.add("gnupg");
			}
			if (repo.getPreferences() != null && !repo.getPreferences().isEmpty()) {
				var prefFile = new File(reposDir, repo.getName() + ".pref");
				try (var pw = new PrintWriter(new FileWriter(prefFile))) {
					for (var l : repo.getPreferences()) {
						for (var en : l.entrySet()) {
							// Each preference map becomes one stanza of "Key: Value" lines, with a
							// blank line separating stanzas.
							pw.println(String.format("%s: %s", en.getKey(), en.getValue()));
						}
						pw.println();
					}
				}
				var prefRel = contextDir.toPath().relativize(prefFile.toPath()).toString().replace(File.separatorChar, '/');
				preferences.add("COPY " + prefRel + " /etc/apt/preferences.d/" + prefFile.getName());
			}
		}
		if (!aptInstall.isEmpty()) {
			// Emission order matters: gnupg is installed first, then keys are copied and
			// dearmored, then sources and preferences are copied, and finally the temporary key
			// folder is removed.
			writer.println("RUN apt-get update && apt-get install -y --no-install-recommends " + String.join(" ", aptInstall) + " && rm -rf /var/lib/apt/lists/*");
		}
		if (!keys.isEmpty()) {
			writer.println("RUN mkdir -p /tmp/vmmake-repos /etc/apt/keyrings");
			for (var key : keys) {
				writer.println(key);
			}
			// Turns each copied key into a binary keyring named after its base name. For example,
			// /tmp/vmmake-repos/foo.key becomes /etc/apt/keyrings/foo.gpg, the same path that
			// ensureSignedBy put into foo's spec.
			writer.println("RUN for k in /tmp/vmmake-repos/*.key; do gpg --dearmor < \"$k\" > /etc/apt/keyrings/$(basename \"$k\" .key).gpg; done");
		}
		for (var source : sources) {
			writer.println(source);
		}
		for (var preference : preferences) {
			writer.println(preference);
		}
		if (!keys.isEmpty()) {
			writer.println("RUN rm -rf /tmp/vmmake-repos");
		}
	}

	/**
	 * Trims the spec. Lines that already carry signed-by, and lines that start with neither "deb "
	 * nor "deb-src ", are returned trimmed but otherwise unchanged.
	 */
	private String ensureSignedBy(String repoSpec, String keyringPath) {
		var trimmed = StringUtils.trimToEmpty(repoSpec);
		if (SIGNED_BY_PATTERN.matcher(trimmed).find()) {
			return trimmed;
		}
		if (trimmed.startsWith("deb-src ")) {
			return injectSignedBy(trimmed, "deb-src", keyringPath);
		}
		if (trimmed.startsWith("deb ")) {
			return injectSignedBy(trimmed, "deb", keyringPath);
		}
		return trimmed;
	}

	/**
	 * Merges signed-by into an existing option block or adds a new one. For example, "deb
	 * [arch=amd64] URI suite main" becomes "deb [arch=amd64 signed-by=K] URI suite main", and "deb
	 * URI suite main" becomes "deb [signed-by=K] URI suite main". A "[" with no closing "]" falls
	 * through to the second form.
	 */
	private String injectSignedBy(String repoSpec, String prefix, String keyringPath) {
		var remainder = repoSpec.substring(prefix.length()).trim();
		if (remainder.startsWith("[")) {
			var idx = remainder.indexOf(']');
			if (idx > 0) {
				var existing = remainder.substring(1, idx).trim();
				var options = existing.isEmpty() ? "signed-by=" + keyringPath : existing + " signed-by=" + keyringPath;
				return prefix + " [" + options + "] " + remainder.substring(idx + 1).trim();
			}
		}
		return prefix + " [signed-by=" + keyringPath + "] " + remainder;
	}

	/**
	 * Disabled packages are skipped. Repository packages are collected for one apt-get line. File
	 * and URL packages are staged under context/packages with a running index prefix so equal
	 * names cannot collide; for example, a second "foo.deb" is copied to
	 * /tmp/vmmake-packages/2-foo.deb. Any other source is logged and skipped.
	 */
	private void writePackageEntries(PrintWriter writer, Packages packages, ComponentContext<DockerBuildComponent> ctx, File contextDir) throws IOException {
		if (packages == null) {
			return;
		}
		var names = new ArrayList<String>();
		var localDebPaths = new ArrayList<String>();
		var packagesDir = new File(contextDir, "packages");
		var packageIndex = 0;
		for (var pkg : packages.getPackages(ctx)) {
			if (!pkg.isEnabled()) {
				continue;
			}
			if (pkg.getSource() == Source.REPOSITORY) {
				names.add(pkg.getName());
			} else if (pkg.getSource() == Source.FILE) {
				var sourceFile = ctx.resolveCwd(pkg.getName());
				// A file package must exist as a regular file relative to the working directory.
				// Otherwise prepare fails with IOException.
				if (sourceFile.exists() && sourceFile.isFile()) {
					if (!packagesDir.exists() && !packagesDir.mkdirs()) {
						throw new IOException("Could not create docker package staging directory " + packagesDir);
					}
					packageIndex++;
					var stagedFile = new File(packagesDir, packageIndex + "-" + sourceFile.getName());
					ctx.getRootContext().getFileOps().cp(Commands.syscmds(), sourceFile, stagedFile);
					var rel = contextDir.toPath().relativize(stagedFile.toPath()).toString().replace(File.separatorChar, '/');
					var containerPath = "/tmp/vmmake-packages/" + stagedFile.getName();
					writer.println("COPY " + rel + " " + containerPath);
					localDebPaths.add(containerPath);
					LOG.info("Added package file {} for dockerbuild installation", sourceFile);
				} else {
					throw new IOException("Package file does not exist: " + sourceFile);
				}
			} else if (pkg.getSource() == Source.URL) {
				if (!packagesDir.exists() && !packagesDir.mkdirs()) {
					throw new IOException("Could not create docker package staging directory " + packagesDir);
				}
				var url = new URL(pkg.getName());
				var fileName = new File(url.getPath()).getName();
				if (StringUtils.isBlank(fileName)) {
					// A URL whose path has no file name, such as "/", is named with the index it
					// is about to receive, for example "pkg-1.deb".
					fileName = "pkg-" + (packageIndex + 1) + ".deb";
				}
				packageIndex++;
				var stagedFile = new File(packagesDir, packageIndex + "-" + fileName);
				try (var in = url.openStream(); var out = new FileOutputStream(stagedFile)) {
					IOUtils.copy(in, out);
				}
				var rel = contextDir.toPath().relativize(stagedFile.toPath()).toString().replace(File.separatorChar, '/');
				var containerPath = "/tmp/vmmake-packages/" + stagedFile.getName();
				writer.println("COPY " + rel + " " + containerPath);
				localDebPaths.add(containerPath);
				LOG.info("Downloaded package {} for dockerbuild installation", url);
			} else {
				LOG.warn("Skipping package {} (source {}), unsupported source for dockerbuild.", pkg.getName(), pkg.getSource());
			}
		}
		if (!names.isEmpty()) {
			writer.println("RUN apt-get update && apt-get install -y --no-install-recommends " + String.join(" ", names) + " && rm -rf /var/lib/apt/lists/*");
		}
		if (!localDebPaths.isEmpty()) {
			var localDebArgs = localDebPaths.stream().map(p -> "\"" + p + "\"").collect(Collectors.joining(" "));
			// dpkg -i is tried first. If it fails, apt-get -f pulls in missing dependencies and
			// dpkg runs again. The shell groups this as (first || retry) && cleanup, so the apt
			// lists and staging folder are removed after either path succeeds.
			writer.println("RUN dpkg -i " + localDebArgs + " || (apt-get update && apt-get install -y --no-install-recommends -f && dpkg -i " + localDebArgs + ") && rm -rf /var/lib/apt/lists/* /tmp/vmmake-packages");
		}
	}

	/**
	 * Each source is staged as files/<index>/<name>, so same-named sources from different folders
	 * stay apart. COPY then places it at the target, followed by the same optional chown and chmod
	 * rules as created directories.
	 */
	private void writeCopyEntries(PrintWriter writer, Files files, ComponentContext<DockerBuildComponent> ctx, File contextDir) throws IOException {
		var index = 0;
		for (var copy : files.getCopy()) {
			var source = ctx.resolveCwd(copy.getSource());
			index++;
			var target = new File(contextDir, "files/" + index + "/" + source.getName());
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			ctx.getRootContext().getFileOps().cp(Commands.syscmds(), source, target);
			var rel = contextDir.toPath().relativize(target.toPath()).toString().replace(File.separatorChar, '/');
			writer.println("COPY " + rel + " " + copy.getTarget());
			if (StringUtils.isNotBlank(copy.getOwner()) || StringUtils.isNotBlank(copy.getGroup())) {
				var owner = StringUtils.defaultString(copy.getOwner(), "root");
				var group = StringUtils.defaultString(copy.getGroup(), "root");
				writer.println("RUN chown " + owner + ":" + group + " \"" + copy.getTarget() + "\"");
			}
			if (StringUtils.isNotBlank(copy.getPermissions())) {
				writer.println("RUN chmod " + copy.getPermissions() + " \"" + copy.getTarget() + "\"");
			}
		}
	}

	private void writeInstallers(PrintWriter writer, ComponentContext<DockerBuildComponent> ctx) {
		// Installers come from the context, where resolveFiles added them. Each runs in its own
		// layer and is then deleted. JAUL launchers get quiet, console and headless flags appended
		// after any configured arguments.
		for (var installerFile : Files.installers(ctx)) {
			var args = new ArrayList<String>(Arrays.asList(installerFile.getArgs()));
			if (installerFile.getInstaller().getLauncher() == Installer.Launcher.JAUL) {
				args.addAll(Arrays.asList("-q", "-c", "-Djava.awt.headless=true"));
			}
			if (args.isEmpty()) {
				writer.println("RUN " + installerFile.getFile().getAbsolutePath());
			} else {
				writer.println("RUN " + installerFile.getFile().getAbsolutePath() + " " + formatArgs(args));
			}
			writer.println(String.format("RUN rm -f %s", installerFile.getFile().getAbsolutePath()));
		}
	}

	private String formatArgs(List<String> args) {
		return String.join(" ", args.stream().map(this::formatArg).collect(Collectors.toList()));
	}

	/**
	 * An argument containing a space is wrapped in double quotes. Embedded quotes are
	 * backslash-escaped in every case, so `a b` becomes `"a b"` and `x"y` becomes `x\"y`.
	 */
	private String formatArg(String arg) {
		if (arg.contains(" ")) {
			return "\"" + arg.replace("\"", "\\\"") + "\"";
		}
		return arg.replace("\"", "\\\"");
	}

	/**
	 * A blank install command writes nothing. Otherwise the script is staged in the context, then
	 * copied, run with /bin/sh and deleted within one RUN.
	 */
	private void writeInstallScript(PrintWriter writer, String installScript, File contextDir) throws IOException {
		if (StringUtils.isBlank(installScript)) {
			return;
		}
		var script = new File(contextDir, "scripts/install.sh");
		if (script.getParentFile() != null) {
			script.getParentFile().mkdirs();
		}
		try (var out = new FileWriter(script)) {
			out.write(installScript);
		}
		writer.println("COPY scripts/install.sh /tmp/install.sh");
		writer.println("RUN chmod +x /tmp/install.sh && /bin/sh /tmp/install.sh && rm -f /tmp/install.sh");
	}

	private String escapeCmd(String cmd) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example, `echo "a\b"` becomes `echo \"a\\b\"`, which is valid
		// inside the exec-form JSON string.
		return cmd.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * The dry-run check requires only that the Dockerfile exists as a file and that at least one
	 * trimmed line starts with "FROM ".
	 */
	private void validateGeneratedDockerfile(File contextDir) throws IOException {
		var dockerfile = new File(contextDir, "Dockerfile");
		if (!dockerfile.exists() || !dockerfile.isFile()) {
			throw new IOException("Dry-run validation failed. Dockerfile was not generated.");
		}
		var lines = java.nio.file.Files.readAllLines(dockerfile.toPath());
		var hasFrom = lines.stream().map(String::trim).anyMatch(l -> l.startsWith("FROM "));
		if (!hasFrom) {
			throw new IOException("Dry-run validation failed. Generated Dockerfile has no FROM instruction.");
		}
		LOG.info("Dry-run validation passed for generated Dockerfile {}", dockerfile);
	}

	@PostConstruct
	private void postConstruct() {
		// Runs after Spring has injected the registry field, making this type discoverable through
		// the registry's list.
		componentTypeRegistry.getTypes().add(this);
	}

	/**
	 * Uses the stored image name, or recomputes it if absent, and replaces '/' and ':' with '_'.
	 * For example, "team/app:1" maps to <workspace>/output/oci/team_app_1.oci.
	 */
	private File resolveOciLayoutDir(ComponentContext<DockerBuildComponent> ctx) {
		var imageName = (String) ctx.get(CTX_DOCKER_IMAGE_NAME);
		if (StringUtils.isBlank(imageName)) {
			imageName = resolveImageName(ctx.getComponent());
		}
		var safe = imageName.replace('/', '_').replace(':', '_');
		return new File(ctx.getWorkspace(), "output/oci/" + safe + ".oci");
	}
}
