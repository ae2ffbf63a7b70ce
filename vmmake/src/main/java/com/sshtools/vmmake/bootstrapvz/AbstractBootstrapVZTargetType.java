/*
 * Builds the pieces of a bootstrap-vz YAML manifest for a VM image and post-processes the files a
 * build leaves in the artifacts directory. The write methods each print one top-level section
 * (volume, plugins, bootstrapper, system, packages) to a shared PrintWriter, and the caller
 * chooses their order. While writing, some of them also create helper files in the workspace: apt
 * list and preference files, install scripts and gpg keyrings. A boolean is passed through
 * writeCmdHeader so the commands plugin header is printed once. Small protected hooks with
 * pass-through or empty defaults let subclasses change names, backing, packages, repositories and
 * keys. Each instance adds itself to the injected registry after construction.
 */
package com.sshtools.vmmake.bootstrapvz;

import com.sshtools.liftlib.commands.SystemCommands;
import com.sshtools.vmmake.Arch;
import com.sshtools.vmmake.BootstrapVZTargetType;
import com.sshtools.vmmake.Command;
import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.Copy;
import com.sshtools.vmmake.Files;
import com.sshtools.vmmake.Installer;
import com.sshtools.vmmake.NativePackage;
import com.sshtools.vmmake.Packages;
import com.sshtools.vmmake.Partition;
import com.sshtools.vmmake.PartitionType;
import com.sshtools.vmmake.ProxyMode;
import com.sshtools.vmmake.Repository;
import com.sshtools.vmmake.Source;
import com.sshtools.vmmake.debian.VMBuildComponent;
import com.sshtools.vmmake.debian.VMBuildComponentType;
import com.sshtools.vmmake.service.BootstrapVZTargetTypeRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
public abstract class AbstractBootstrapVZTargetType<T extends BootstrapVZTarget> implements BootstrapVZTargetType<T> {

	/**
	 * Snapshot of one repository's key URL, inline key text and name, collected while the build
	 * sources are written and used later to build trusted keyrings; the setters let an addKeys
	 * override adjust or add entries.
	 */
	public static class KeyDef {

		private String url;
		private String key;
		private String name;

		/**
		 * Values are copied once here, so later changes to the repository are not seen by this
		 * KeyDef.
		 */
		public KeyDef(Repository r) {
			this.url = r.getKeyUrl();
			this.key = r.getKey();
			this.name = r.getName();
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	final static Logger LOG = LoggerFactory.getLogger(AbstractBootstrapVZTargetType.class.getName());

	/**
	 * Injected before postConstruct runs, which needs it to register this type.
	 */
	@Autowired
	protected BootstrapVZTargetTypeRegistry bootstrapVZTargetTypeRegistry;

	private String id;
	private Class<T> instanceClass;

	/**
	 * Context key under which init stores the processed component name so later steps can read it
	 * back.
	 */
	public static final String CTX_BOOTSTRAPVZ_NAME = "bootstrapvz.name";

	/**
	 * The id and instance class are kept as given and returned unchanged by the getters.
	 */
	protected AbstractBootstrapVZTargetType(String id, Class<T> instanceClass) {
		this.id = id;
		this.instanceClass = instanceClass;
	}

	public String getId() {
		return id;
	}

	public Class<T> getInstanceClass() {
		return instanceClass;
	}

	/**
	 * Final so the order is fixed: the before hook, the chmod pass, the optional compression pass,
	 * then the after hook. Nothing happens to files when the artifacts directory is null or does
	 * not exist.
	 */
	@Override
	public final void postProcess(ComponentContext<BootstrapVZComponent> ctx, T target) throws IOException {

		beforePostProcess(ctx, target);

		if (ctx.getArtifacts() != null && ctx.getArtifacts().exists()) {
			// Chmod all the files to be readable directly
			File[] artifactFiles = ctx.getArtifacts().listFiles();
			// listFiles returns null when the path is not a directory or cannot be read, so both
			// null and an empty array fall through to the log line.
			if (artifactFiles != null && artifactFiles.length > 0) {
				for (File file : artifactFiles) {
					// Every entry is made readable by all users with a+r, .backup files included,
					// using the privileged command set.
					ctx.getParent().getRootContext().getFileOps().chmod(Commands.syscmds().privileged(), file, "a+r");
				}
			} else {
				LOG.info(String.format("No artifacts in %s to compress.", ctx.getName()));
			}
		}

		// Compression runs only when the target names a compressor, and that value is passed
		// straight to compress.
		if (ctx.getComponent().getTarget().getCompress() != null) {
			if (ctx.getArtifacts() != null && ctx.getArtifacts().exists()) {
				File[] artifactFiles = ctx.getArtifacts().listFiles();
				if (artifactFiles != null && artifactFiles.length > 0) {
					for (File file : artifactFiles) {
						// Don't pick any backup files, they are for the caching
						if (!file.getName().endsWith(".backup")) {
							// Each size is printed in binary and decimal units; for example
							// 1048576 bytes logs as 1024.000 KiB, 1048.576 KB, 1.000 MiB and 1.049
							// MB.
							LOG.info(
									String.format("Compressing %s (%d bytes, %6.3f KiB, %6.3f KB, %6.3f MiB, %6.3f MB, %6.3f GiB, %6.3f GB) with %s",
											file, file.length(), (double) file.length() / 1024d,
											(double) file.length() / 1000d, (double) file.length() / 1024d / 1024d,
											(double) file.length() / 1000d / 1000d,
											(double) file.length() / 1024d / 1024d / 1024d,
											(double) file.length() / 1000d / 1000d / 1000d,
											ctx.getComponent().getTarget().getCompress()));
							// In a dry run the compression is only logged, not performed.
							if (!ctx.getParent().getRootContext().isDryRun()) {
								ctx.getParent().getRootContext().getFileOps().compress(Commands.syscmds().privileged(),
										ctx.getComponent().getTarget().getCompress(), file);
							}
						}
					}
				} else {
					LOG.info(String.format("No artifacts in %s to compress.", ctx.getName()));
				}
			}
		}

		afterPostProcess(ctx, target);
	}

	protected void afterPostProcess(ComponentContext<BootstrapVZComponent> ctx, T target) throws IOException {
	}

	protected void beforePostProcess(ComponentContext<BootstrapVZComponent> ctx, T target) throws IOException {
	}

	/**
	 * Stores the processed name in the context so later steps use the same value that
	 * writeHeaderManifest prints.
	 */
	public void init(ComponentContext<BootstrapVZComponent> ctx) throws IOException {
		var component = ctx.getComponent();

		ctx.put(CTX_BOOTSTRAPVZ_NAME, processName(ctx, component.getName()));

	}

	/**
	 * Starts the YAML document with the "---" marker and the image name, so it is meant to be
	 * written before the other sections.
	 */
	protected void writeHeaderManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer)
			throws IOException {
		var component = ctx.getComponent();
		/* Manifest */

		writer.println("---");
		writer.println(String.format("name: %s", processName(ctx, component.getName())));
	}

	/**
	 * Identity by default. It is used for the header name, the context value, the fallback
	 * hostname and the fallback admin user, so an override changes all of them together.
	 */
	protected String processName(ComponentContext<BootstrapVZComponent> ctx, String name) {
		return name;
	}

	/**
	 * With no logicalNames every partition is written; otherwise only partitions whose names
	 * appear in the list, so ("root", "boot") skips one named "swap". The partition type comes
	 * from the target, then the component, then none.
	 */
	protected void writeVolumesManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer,
			String... logicalNames) {

		BootstrapVZComponent component = ctx.getComponent();

		/* Volume */

		writer.println("volume:");
		writer.println(String.format("  backing: %s", getBacking(ctx)));
		writer.println("  partitions:");

		var type = component.getTarget().getPartitionType();
		if (type == null) {
			type = component.getPartitionType();
		}

		if (type == null) {
			type = PartitionType.none;
		}
		writer.println(String.format("    type: %s", type));

		for (Partition p : component.getPartitions()) {

			if (logicalNames.length > 0 && !Arrays.asList(logicalNames).contains(p.getName())) {
				LOG.info(String.format("Skipping partition %s, it has no meaning for this target.", p));
				continue;
			}

			String name = p.getName();
			writer.println(String.format("    %s:", name));
			// The size is the number directly followed by the unit's asArg text, with no space
			// between them.
			writer.println(String.format("      size: %d%s", p.getSize(), p.getSizeUnit().asArg()));
			// A partition named "swap" never gets a filesystem line, even when it has a type.
			if (p.getType() != null && !p.getName().equals("swap")) {
				writer.println(String.format("      filesystem: %s", p.getType().name().toLowerCase()));
			}
		}

	}

	/**
	 * Prints the plugins in a fixed order: file_copy, apt_retries, prebootstrapped, commands,
	 * minimize_size, admin_user and/or root_password, apt_proxy and finally fixtmp. Several of
	 * them are present only when configured.
	 */
	protected void writePluginsManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer)
			throws IOException {
		var component = ctx.getComponent();

		writer.println("plugins:");

		// The file_copy plugin is written only when the resolved files exist and are non-empty;
		// mkdirs and files then each appear only when their own list has entries.
		var files = component.resolveFiles(ctx);
		if (files != null && !files.isEmpty()) {
			writer.println("  file_copy:");
			if (!files.getCreate().isEmpty()) {
				writer.println("    mkdirs:");
				for (var create : files.getCreate()) {
					writer.println("      - dir: " + create.getPath());
					if (create.getPermissions() != null)
						writer.println("        permissions: " + create.getPermissions());
					if (create.getOwner() != null)
						writer.println("        owner : " + create.getOwner());
					if (create.getGroup() != null)
						writer.println("        group: " + create.getGroup());
				}
			}

			if (!files.getCopy().isEmpty()) {
				writer.println("    files:");
				for (Copy copy : files.getCopy()) {
					// Relative copy sources are resolved against the root context's working
					// directory, so the manifest only ever contains absolute source paths.
					var srcPath = Paths.get(copy.getSource());
					if (!srcPath.isAbsolute()) {
						srcPath = ctx.getParent().getRootContext().getCwd().toPath().resolve(copy.getSource());
					}
					writer.println("      - src: " + srcPath.toAbsolutePath().toString());
					writer.println("        dst: " + copy.getTarget());
					if (copy.getPermissions() != null)
						writer.println("        permissions: " + copy.getPermissions());
					if (copy.getOwner() != null)
						writer.println("        owner : " + copy.getOwner());
					if (copy.getGroup() != null)
						writer.println("        group: " + copy.getGroup());
				}
			}
		}

		// apt_retries is left out when the retry count is zero or negative.
		if (component.getRetries() > 0) {
			writer.println("  apt_retries:");
			writer.println(String.format("    retries: %d", component.getRetries()));
		}

		// The newest .backup file by modification time is used as the prebootstrapped image. When
		// two files have the same time, the first one listed is kept. With no backup, an empty map
		// is written.
		if (component.getTarget().isPrebootstrapped() || ctx.getRootContext().isOptimised()) {
			// Use the most recent backup image in the artifacts, if any
			var artifacts = ctx.getArtifacts();
			File lastBackup = null;
			if (artifacts != null && artifacts.exists()) {
				for (var file : artifacts.listFiles()) {
					if (file.getName().endsWith(".backup")) {
						if (lastBackup == null || lastBackup.lastModified() < file.lastModified()) {
							lastBackup = file;
						}
					}
				}
			}
			if (lastBackup == null) {
				writer.println("  prebootstrapped: {}");
			} else {
				LOG.info("Using prebootstrapped image");
				writer.println("  prebootstrapped:");
				writer.println(String.format("    image: %s", lastBackup.getAbsolutePath()));
			}
		}

		/*
		 * Only write headers once, as any could be skipped depending on config. We
		 * don't want have an unused "commands:" followed by another complimentary list
		 * of commands.
		 */
		boolean cmds = false;

		var packages = component.getPackages();
		if (packages != null) {
			// Image repositories are staged into the final root through cp commands, separately
			// from the build sources written in writePackagesManifest.
			if (!packages.getImage().isEmpty()) {
				/*
				 * Create more apt sources files in /etc/apt/sources.list.d/ and append them to
				 * the list in the manifest. If they are preceded with ! or _, they will then be
				 * commented out (disabled). Otherwise enabled.
				 */
				LOG.info(String.format("Writing %d repositories for use in the final image :-",
						packages.getImage().size()));

				cmds = writeCmdHeader(writer, cmds);

				writer.println("    - [mkdir, -p, '{root}/etc/apt/sources.list.d' ]");
				for (var r : packages.getBuild()) {

					/*
					 * Delete these if in the build list. Note, that they should still be in the
					 * image list if we want them in the image
					 */
					writer.println(String.format("    - [rm, -f, '{root}/etc/apt/sources.list.d/%s.list' ]", r));
				}

				// A leading "!" or "_" marks a repository as disabled and is stripped before
				// lookup, so "!foo" looks up "foo" and writes its list line commented out.
				for (var r : packages.getImage()) {
					var enabled = true;
					if (r.startsWith("!") || r.startsWith("_")) {
						enabled = false;
						r = r.substring(1);
					}
					var repo = ctx.getParent().getProject().getRepository(r);
					// An unknown repository name is only warned about; no list or preference file
					// is written for it.
					if (repo == null) {
						LOG.warn(String.format("No repository with key of %s", r));
						continue;
					}
					LOG.info(String.format("    - %s (%s)", r, enabled ? "enabled" : "disabled"));

					var listFile = new File(ctx.getWorkspace(), r + ".list");
					// The list file holds the repository spec, prefixed with "#" when disabled so
					// apt ignores that line.
					FileUtils.write(listFile, String.format("%s%s", enabled ? "" : "#", repo.getSpec(), r + ".list"));

					writer.println(String.format("    - [cp, '%s', '{root}/etc/apt/sources.list.d/%s']", listFile,
							listFile.getName()));

					// Each preference map becomes a stanza of "Key: value" lines followed by a
					// blank line, and the file is copied into preferences.d of the root.
					var prefs = repo.getPreferences();
					if (prefs != null && !prefs.isEmpty()) {
						var prefFile = new File(ctx.getWorkspace(), r + ".pref");

						try (PrintWriter pw = new PrintWriter(new FileWriter(prefFile))) {
							for (var l : prefs) {
								for (var en : l.entrySet()) {
									pw.println(String.format("%s: %s", en.getKey(), en.getValue()));
								}
								pw.println();
							}
						}
						writer.println(String.format("    - [cp, '%s', '{root}/etc/apt/preferences.d/%s']", prefFile,
								prefFile.getName()));
					}
				}
			}
		}

		var fileOps = ctx.getParent().getRootContext().getFileOps();

		// Each content file is copied into the root at its destination, then given its configured
		// mode with chmod.
		for (var file : component.getContent()) {
			cmds = writeCmdHeader(writer, cmds);
			writer.println(String.format("    - [cp, '%s', '{root}%s']", file.getAsFile(fileOps).getAbsolutePath(),
					file.getDestination()));
			writer.println(String.format("    - [chmod, '%s', '{root}%s']", file.getMode(), file.getDestination()));
		}

		// Each installer runs inside the chroot and is then deleted from the root with rm -f, so
		// it does not stay in the image.
		for (var installerFile : Files.installers(ctx)) {
			cmds = writeCmdHeader(writer, cmds);
			List<String> args = new ArrayList<String>(Arrays.asList(installerFile.getArgs()));
			// For the JAUL launcher three fixed arguments are appended after any configured ones.
			if (installerFile.getInstaller().getLauncher() == Installer.Launcher.JAUL) {
				args.addAll(Arrays.asList("-q", "-c", "-Djava.awt.headless=true"));
			}
			// With no arguments the chroot list ends after the installer path; otherwise
			// formatArgs adds the quoted arguments, for example [-q, -c] becomes '-q', '-c'.
			if (args.isEmpty()) {
				writer.println(String.format("    - [chroot, '{root}', '%s' ]",
						installerFile.getFile().getAbsolutePath()));
			} else {
				writer.println(String.format("    - [chroot, '{root}', '%s', %s ]",
						installerFile.getFile().getAbsolutePath(), formatArgs(args)));
			}
			writer.println(String.format("    - [chroot, '{root}', '/bin/rm', '-f', '%s' ]",
					installerFile.getFile().getAbsolutePath()));
		}

		// The install command text is saved to a local temp file, copied into /tmp of the root and
		// run there with bash in the chroot.
		var installCommands = component.getCommands().get(Command.install);
		if (installCommands != null) {
			cmds = writeCmdHeader(writer, cmds);
			var tmp = fileOps.createTempFile(Commands.syscmds(), "instlr", "bvz");
			try (Writer out = new FileWriter(tmp)) {
				out.write(installCommands);
			}
			writer.println(String.format("    - [cp, '%s', '{root}/tmp/" + tmp.getName() + "']", tmp));
			writer.println(String.format("    - [chroot, '{root}', '/bin/bash', '/tmp/%s' ]", tmp.getName()));
		}

		// The minimize_size options are fixed and written for every image.
		writer.println("  minimize_size:");
		writer.println("    apt:");
		writer.println("      autoclean: true");
		writer.println("      gzip_indexes: true");
		writer.println("      autoremove_suggests: true");
		writer.println("    dpkg:");
		writer.println("      exclude_docs: true");

		if (StringUtils.isNotBlank(component.getAdminUsername())) {
			writer.println("  admin_user:");
			writer.println(String.format("    username: \"%s\"", component.getAdminUsername()));
			if (StringUtils.isNotBlank(component.getAdminPassword())) {
				// A password of "*" writes an empty quoted password; any other value has double
				// quotes escaped, so a"b is written as "a\"b".
				if ("*".equals(component.getAdminPassword())) {
					writer.println("    password: \"\"");
				} else {
					writer.println(String.format("    password: \"%s\"",
							component.getAdminPassword().replace("\"", "\\\"")));
				}
			}
		}

		if (StringUtils.isNotBlank(component.getRootPassword())) {
			writer.println("  root_password:");
			// The same "*" and quote-escaping rules as the admin password apply here.
			if (component.getRootPassword().equals("*")) {
				writer.println("    password: \"\"");
			} else {
				writer.println(String.format("    password: \"%s\"", component.getRootPassword().replace("\"", "\\\"")));
			}
		}

		if (StringUtils.isBlank(component.getAdminUsername()) && StringUtils.isBlank(component.getRootPassword())) {

			/*
			 * Neither an admin user nor a root password is configured, so create an admin
			 * user named after the image (its password also defaulting to that name).
			 */
			writer.println("  admin_user:");
			writer.println(String.format("    username: %s", processName(ctx, component.getName())));
			if (StringUtils.isNotBlank(component.getAdminPassword())) {
				if ("*".equals(component.getAdminPassword())) {
					writer.println("    password: \"\"");
				} else {
					writer.println(String.format("    password: \"%s\"",
							component.getAdminPassword().replace("\"", "\\\"")));
				}
			} else {
				// With no admin password configured, the fallback user's password is the processed
				// image name.
				writer.println(String.format("    password: \"%s\"",
						processName(ctx, component.getName()).replace("\"", "\\\"")));
			}
		}

		var proxy = VMBuildComponent.getProxyOrDefault(ctx);

		// The apt_proxy plugin is used only in http or auto mode; prefixed mode only affects the
		// mirror URLs in the bootstrapper and packages sections.
		if (StringUtils.isNotBlank(proxy) && (component.getProxyMode().equals(ProxyMode.http)
				|| component.getProxyMode().equals(ProxyMode.auto))) {
			writer.println("  apt_proxy:");
			try {
				// An http scheme is added when none is given so URI can parse the host. For
				// example "user:p%40ss@cache:8000" gives address cache, port 8000, username user
				// and password p@ss.
				if (!proxy.startsWith("http://") && !proxy.startsWith("https://")) {
					proxy = "http://" + proxy;
				}
				var uri = new URI(proxy);
				writer.println(String.format("    address: %s", uri.getHost()));
				// getPort returns -1 when no port is given, and 3142 is written in that case.
				writer.println(String.format("    port: %d", uri.getPort() < 1 ? 3142 : uri.getPort()));
				if (StringUtils.isNotBlank(uri.getUserInfo())) {
					var username = uri.getUserInfo();
					String password = null;
					// The user info is split at its first colon, so a password may itself contain
					// colons; without a colon only a username is written.
					var idx = username.indexOf(':');
					if (idx != -1) {
						password = username.substring(idx + 1);
						username = username.substring(0, idx);
					}
					writer.println(String.format("    username: %s", URLDecoder.decode(username, "UTF-8")));
					if (password != null)
						writer.println(String.format("    password: %s", URLDecoder.decode(password, "UTF-8")));
				}
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}

		// fixtmp is always written last.
		writer.println("  fixtmp: {}");
	}

	/**
	 * Each argument is wrapped in single quotes and joined with ", ", which gives the inline YAML
	 * list items used in the chroot commands.
	 */
	protected String formatArgs(List<String> args) {
		return String.join(", ", args.stream().map(a -> "'" + a + "'").collect(Collectors.toList()));
	}

	/**
	 * When the menu is shown, the timeout carries the configured value and hiddenTimeout is 0;
	 * when hidden, the two are swapped. With recovery on, the value is raised to at least 3, so a
	 * configured 1 becomes 3 while a configured 5 stays 5.
	 */
	protected void writeGrubPlugin(PrintWriter writer, BootstrapVZComponent component) {

		writer.println("  grubcfg:");
		/*
		 * Adjust the timeout and hidden timeout depending on whether the boot menu is
		 * shown, with a minimum timeout of 3 when recovery is enabled.
		 */
		if (component.isRecovery()) {
			if (component.isShow()) {
				writer.println(String.format("    timeout: %d", Math.max(component.getBootMenuTimout(), 3)));
				writer.println(String.format("    hiddenTimeout: %d", 0));
				writer.println("    recovery: true");
			} else {
				writer.println(String.format("    timeout: %d", 0));
				writer.println(String.format("    hiddenTimeout: %d", Math.max(component.getBootMenuTimout(), 3)));
				writer.println("    recovery: true");
			}
		} else {
			if (component.isShow()) {
				writer.println(String.format("    timeout: %d", component.getBootMenuTimout()));
				writer.println(String.format("    hiddenTimeout: %d", 0));
				writer.println("    recovery: false");
			} else {
				writer.println(String.format("    timeout: %d", 0));
				writer.println(String.format("    hiddenTimeout: %d", component.getBootMenuTimout()));
				writer.println("    recovery: false");
			}
		}
	}

	/**
	 * Always returns true, and the caller must store the result back into its flag or the header
	 * would be printed again. The outer "commands:" names the plugin and the inner one is its
	 * list.
	 */
	protected boolean writeCmdHeader(PrintWriter writer, boolean cmds) {
		/*
		 * Write the commands: header section if this is the first command section.
		 */
		if (!cmds) {
			/*
			 * This needs to be output only once !
			 */
			writer.println("  commands:");
			writer.println("    commands:");
			cmds = true;
		}
		return cmds;
	}

	/**
	 * In prefixed or auto proxy mode a bootstrap mirror is required and the proxied form is
	 * written; without a proxy the mirror is written only when set. The workspace is the artifacts
	 * directory.
	 */
	protected void writeBootstrapperManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer)
			throws IOException {
		/* Bootstrapper */

		writer.println("bootstrapper:");
		var proxy = VMBuildComponent.getProxyOrDefault(ctx);
		if (StringUtils.isNotBlank(proxy) && (ctx.getComponent().getProxyMode().equals(ProxyMode.prefixed)
				|| ctx.getComponent().getProxyMode().equals(ProxyMode.auto))) {
			// A blank bootstrap mirror, not only a null one, fails here.
			if (!StringUtils.isNotBlank(ctx.getComponent().getBootstrapMirror())) {
				throw new IOException(
						String.format("Bootstrap mirror must be specified when proxy mode is %s", ctx.getComponent().getProxyMode()));
			}
			writer.println(String.format("  mirror: %s", ctx.getComponent().getProxiedBootstrapMirror(ctx)));
		} else if (StringUtils.isNotBlank(ctx.getComponent().getBootstrapMirror())) {
			writer.println(String.format("  mirror: %s", ctx.getComponent().getBootstrapMirror()));
		}
		writer.println("  workspace: " + ctx.getArtifacts());
	}

	/**
	 * Defaults are release bookworm, a hostname derived from the processed name through
	 * processHostname, the host architecture when the project sets none, and locale en_US; charmap
	 * and timezone are fixed.
	 */
	protected void writeSystemManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer)
			throws IOException {
		var component = ctx.getComponent();
		/* System */

		writer.println("system:");
		writer.println(String.format("  release: %s",
				StringUtils.isBlank(component.getDistribution()) ? "bookworm" : component.getDistribution()));
		if (StringUtils.isNotBlank(component.getHostname())) {
			writer.println(String.format("  hostname: %s", component.getHostname()));
		} else {
			writer.println(String.format("  hostname: %s",
					VMBuildComponentType.processHostname(processName(ctx, component.getName()))));
		}
		writer.println(String.format("  architecture: %s",
				ctx.getParent().getProject().getArch() == null ? translateArch(Arch.system())
						: translateArch(ctx.getParent().getProject().getArch())));
		writer.println("  charmap: UTF-8");
		writer.println(String.format("  locale: %s",
				StringUtils.isBlank(component.getDefaultLocale()) ? "en_US" : component.getDefaultLocale()));
		writer.println("  timezone: UTC");
	}

	/**
	 * Maps the architecture to its Debian name (aarch64 becomes arm64). Any other value throws,
	 * which stops writeSystemManifest.
	 */
	protected String translateArch(Arch arch) {
		if (arch.equals(Arch.aarch64)) {
			return "arm64";
		} else if (arch.equals(Arch.amd64)) {
			return "amd64";
		} else if (arch.equals(Arch.i386)) {
			return "i386";
		} else {
			throw new UnsupportedOperationException(String.format("Unsupported architecture %s", arch));
		}
	}

	/**
	 * Identity hook that lets a subclass extend or replace the package list before it is written.
	 */
	protected List<NativePackage<?>> getAllPackages(List<NativePackage<?>> packages,
			ComponentContext<BootstrapVZComponent> ctx) {
		return packages;
	}

	/**
	 * The target's own backing wins over getDefaultBacking, which is null in this class.
	 */
	protected Backing getBacking(ComponentContext<BootstrapVZComponent> ctx) {
		Backing backing = ctx.getComponent().getTarget().getBacking();
		if (backing == null)
			backing = getDefaultBacking();
		return backing;
	}

	protected Backing getDefaultBacking() {
		return null;
	}

	/**
	 * The empty flag tracks whether any child key was written; if none was, "  {}" is printed so
	 * packages maps to an empty mapping. Only prefixed mode, not auto, uses the proxied build
	 * mirror here.
	 */
	protected void writePackagesManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer)
			throws IOException {
		writer.println("packages:");
		BootstrapVZComponent component = ctx.getComponent();

		boolean empty = true;

		var proxy = VMBuildComponent.getProxyOrDefault(ctx);
		if (StringUtils.isNotBlank(proxy) && component.getProxyMode().equals(ProxyMode.prefixed)) {
			if (component.getBuildMirror() == null) {
				throw new IOException("Build mirror must be specified when proxy mode is prefixed");
			}
			writer.println(String.format("  mirror: %s", component.getProxiedBuildMirror(ctx)));
			empty = false;
		} else if (component.getBuildMirror() != null) {
			writer.println(String.format("  mirror: %s", component.getBuildMirror()));
			empty = false;
		}

		var packages = component.getPackages();
		if (packages != null) {
			if (!packages.getNames().isEmpty()) {
				writePackageNames(ctx, writer, packages);
				empty = false;
			}
		}

		var project = ctx.getParent().getProject();
		// Copying the project list lets addRepositories add entries without changing the project.
		var repositories = new ArrayList<Repository>(project.getRepositories());
		addRepositories(ctx, repositories);

		if (!repositories.isEmpty()) {
			empty = false;

			LOG.info(String.format("Writing %d repositories for use in the build :-", repositories.size()));
			List<Repository> includedRepos = new ArrayList<>();
			List<KeyDef> keys = new ArrayList<>();

			var sourcesWritten = false;

			for (var r : repositories) {
				// With no build list every repository is included. Otherwise only names listed
				// without a "!" or "_" prefix are included, so ["!foo", "bar"] includes bar but
				// excludes foo and any unlisted baz.
				List<String> buildRepos = packages == null ? null : packages.getBuild();

				var inc = false;

				if (buildRepos != null) {
					for (var rn : buildRepos) {
						var enabled = true;
						if (rn.startsWith("!") || rn.startsWith("_")) {
							enabled = false;
							rn = rn.substring(1);
						}

						if (enabled && rn.equals(r.getName())) {
							inc = true;
							break;
						}
					}
				} else {
					inc = true;
				}

				LOG.info(String.format("    - %s (%s)", r, inc ? "enabled" : "disabled"));
				if (inc) {
					// The sources key is printed lazily, once, just before the first included
					// repository.
					if (!sourcesWritten) {
						writer.println("  sources:");
						sourcesWritten = true;
					}

					writer.println(String.format("    %s:", r.getName()));
					writer.println(String.format("    - %s", r.getSpec()));
					// A key is collected when either inline key text or a key URL is present.
					if (StringUtils.isNotBlank(r.getKey()) || StringUtils.isNotBlank(r.getKeyUrl())) {
						keys.add(new KeyDef(r));
					}

					if (r.getPreferences() != null && !r.getPreferences().isEmpty()) {
						includedRepos.add(r);
					}
				}
			}
			// Preference keys use the repository name with hyphens removed. Each map becomes one
			// list item whose first entry starts with "- ", and entry keys are lowercased. Numbers
			// are unquoted, so {Package: "*", Pin-Priority: 500} gives package: "*" and
			// pin-priority: 500.
			if (!includedRepos.isEmpty()) {

				LOG.info(String.format("Writing %d repository preferences for use in the build :-", includedRepos.size()));

				writer.println("  preferences:");
				for (var r : includedRepos) {

					if (r.getPreferences() != null && !r.getPreferences().isEmpty()) {
						writer.println(String.format("    %s:", r.getName().replace("-", "")));
						for (var l : r.getPreferences()) {
							var itemOpened = false;
							for (var en : l.entrySet()) {

								if (itemOpened) {
									if (en.getValue() instanceof Number) {
										writer.println(
												String.format("        %s: %s", en.getKey().toLowerCase(), en.getValue()));
									} else {
										writer.println(String.format("        %s: \"%s\"", en.getKey().toLowerCase(),
												en.getValue()));
									}
								} else {
									if (en.getValue() instanceof Number) {
										writer.println(
												String.format("      - %s: %s", en.getKey().toLowerCase(), en.getValue()));
									} else {
										writer.println(String.format("      - %s: \"%s\"", en.getKey().toLowerCase(),
												en.getValue()));
									}
									itemOpened = true;
								}
							}
						}
					}
				}
			}

			// The hook runs after all sources are scanned and before any keyring is built, so keys
			// it adds are handled the same way.
			addKeys(ctx, keys);

			// components is written only when there are repositories; main is always included,
			// contrib and non-free unless the component is marked free.
			writer.println("  components:");
			writer.println("  - main");
			if (!component.isFree()) {
				writer.println("  - contrib");
				writer.println("  - non-free");
			}
			if (!keys.isEmpty()) {

				LOG.info(String.format("Writing %d keys for use in the build :-", keys.size()));

				writer.println("  trusted-keys:");

				var dir = new File(ctx.getWorkspace(), "gpg");
				if (!dir.exists() && !dir.mkdirs())
					throw new IOException(String.format("Could not create temporary directory for trusted keys %s", dir));
				for (var r : keys) {
					var f = new File(dir, r.getName() + ".key");
					// Inline key text takes precedence over the key URL; otherwise the key is
					// downloaded from that URL.
					if (StringUtils.isNotBlank(r.getKey())) {
						FileUtils.writeLines(f, Arrays.asList(r.getKey()), false);
					} else {
						var u = new URL(r.getUrl());
						FileUtils.copyURLToFile(u, f);
					}

					SystemCommands elev = Commands.syscmds().privileged();
					LOG.info(String.format("    - %s (%s)", r.getName(), r.getUrl()));
					var keyring = new File(ctx.getWorkspace(), "keyring-" + r.getName() + ".pri.gpg");
					var pubkeyring = new File(ctx.getWorkspace(), "keyring-" + r.getName() + ".gpg");

					// Both keyrings are deleted first so the import starts from an empty keyring
					// rather than adding to an older one.
					if (keyring.exists() && !keyring.delete()) {
						throw new IOException(String.format("Could not delete keyring private %s", keyring));
					}
					if (pubkeyring.exists() && !pubkeyring.delete()) {
						throw new IOException(String.format("Could not delete keyring public %s", pubkeyring));
					}
					// The key is imported into a private keyring and exported to a separate public
					// keyring, and that public file's path is what trusted-keys lists.
					var ret = elev.result("gpg", "--no-permission-warning", "--no-default-keyring", "--keyring",
							keyring.getAbsolutePath(), "--import", f.getAbsolutePath());

					if (ret != 0) {
						// A failed import is only warned about, the build carries on
						LOG.warn(String.format("Key import failed with exit code %d. Ignoring this for now.", ret));
					}

					elev.run("gpg", "--no-permission-warning", "--no-default-keyring", "--keyring", keyring.getAbsolutePath(),
							"--export", "--output", pubkeyring.getAbsolutePath());

					// Both keyrings are made group- and world-readable with go+r.
					elev.run("chmod", "go+r", keyring.getAbsolutePath());
					elev.run("chmod", "go+r", pubkeyring.getAbsolutePath());

					writer.println(String.format("  - %s", pubkeyring.getAbsolutePath()));
				}
			}

		}

		if (empty) {
			writer.println("  {}");
		}
	}

	protected void addRepositories(ComponentContext<BootstrapVZComponent> ctx, List<Repository> repositories) {
	}

	protected void addKeys(ComponentContext<BootstrapVZComponent> ctx, List<KeyDef> keys) {

	}

	/**
	 * Disabled packages are written as "~ name skipped" lines. Enabled URL-sourced packages are
	 * downloaded to a temp .deb file whose local path replaces the URL in the list.
	 */
	protected void writePackageNames(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer, Packages packages) {
		writer.println("  install:");
		for (NativePackage<?> p : getAllPackages(packages.getPackages(ctx), ctx)) {
			String name = p.getName();
			if (!p.isEnabled()) {
				writer.println(String.format("  ~ %s skipped", name));
			} else {
				if (p.getSource() == Source.URL) {
					try {
						// Fetch
						File tmpFile = File.createTempFile("pkg", ".deb");
						URL url = new URL(name);
						LOG.info(String.format("Downloading external package from %s to %s", url, tmpFile));
						try (InputStream in = url.openStream()) {
							try (OutputStream out = new FileOutputStream(tmpFile)) {
								IOUtils.copy(in, out);
							}
						}
						name = tmpFile.getAbsolutePath();
					} catch (IOException ioe) {
						// The download failure is rethrown unchecked because this method does not
						// declare IOException.
						throw new IllegalStateException("Cannot write package names.", ioe);
					}
				}
				writer.println(String.format("  - %s", name));

			}
		}
	}

	/**
	 * Runs once after injection, so the registry field is set before this instance adds itself to
	 * the registry's type list.
	 */
	@PostConstruct
	private void postConstruct() {
		bootstrapVZTargetTypeRegistry.getTypes().add(this);
	}
}
