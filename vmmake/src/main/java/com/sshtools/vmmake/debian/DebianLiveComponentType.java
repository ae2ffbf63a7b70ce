/*
 * Turns a DebianLiveComponent description into a Debian live-build workspace and then into a
 * bootable image, and registers itself under the type name "debianlive". init runs `lb --version`
 * and stores the leading number in the version field, which prepare and build read to pick flags,
 * banner placement and how to find the output, so init has to run before them. prepare cleans the
 * workspace, runs `lb config`, then writes package lists, archive entries, chroot includes, hooks
 * and a debian-installer preseed file assembled line by line. build runs `lb build` and moves the
 * produced image into the artifacts directory that process sets.
 */
package com.sshtools.vmmake.debian;

import com.sshtools.liftlib.commands.ElevatableSystemCommands;
import com.sshtools.liftlib.commands.SystemCommands;
import com.sshtools.vmmake.AbstractComponentType;
import com.sshtools.vmmake.Arch;
import com.sshtools.vmmake.Command;
import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.Content;
import com.sshtools.vmmake.Copy;
import com.sshtools.vmmake.Create;
import com.sshtools.vmmake.Files;
import com.sshtools.vmmake.Installer;
import com.sshtools.vmmake.NativePackage;
import com.sshtools.vmmake.ProxyMode;
import com.sshtools.vmmake.Repository;
import com.sshtools.vmmake.Source;
import com.sshtools.vmmake.service.ComponentTypeRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebianLiveComponentType extends AbstractComponentType<DebianLiveComponent> {
	final static Logger LOG = LoggerFactory.getLogger(DebianLiveComponentType.class.getName());

	@Autowired
	ComponentTypeRegistry componentTypeRegistry;

	/**
	 * Parsed live-build version, and 3 if init never ran; prepare compares it against 3, 4 and
	 * 20210407, and build against 20210407 and 20240810.
	 */
	int version = 3;

	public DebianLiveComponentType() {
		super("debianlive");
	}

	@Override
	public void process(ComponentContext<DebianLiveComponent> ctx) throws IOException {
		// The artifacts directory is set to workspace/output before delegating, because build
		// later reads ctx.getArtifacts() to decide where the finished image is moved.
		ctx.setArtifacts(new File(ctx.getWorkspace(), "output"));
		super.process(ctx);
	}

	@Override
	public void init(ComponentContext<DebianLiveComponent> ctx) {
		/* Check Live Build is installed, and get its version */
		try {
			// Only the first output line is used; an empty result is turned into an IOException,
			// which the outer catch wraps like any other failure.
			Collection<String> versionOutput = Commands.syscmds().output("lb", "--version");
			if(versionOutput.size() < 1) {
				throw new IOException("lb --version returned nothing.");
			}
			String versionLine = versionOutput.iterator().next();
			LOG.info(String.format("Using Debian Live Builder %s", versionLine));
			try {
				// The common dotted form keeps the text before the first dot, so "3.0.5" gives 3;
				// a form with no dot is parsed whole.
				this.version = Integer.parseInt(versionLine.split("\\.")[0]);
			} catch(NumberFormatException nfe) {
				// Fallback when that text is not a number: "7+x" has no dot, fails the first
				// parse, and gives 7 from the part before '+'; "v:5" has no '+' and gives 5 from
				// the text after ':'.
				int idx = versionLine.indexOf('+');
				if(idx != -1) {
					String[] parts = versionLine.split("\\+");
					this.version = Integer.parseInt(parts[0]);
				} else {
					idx = versionLine.indexOf(':');
					if(idx != -1) {
						this.version = Integer.parseInt(versionLine.substring(idx + 1));
					} else {
						throw nfe;
					}
				}
			}
		} catch(Exception e) {
			// Every failure (missing command, no output, unparsable version) becomes a
			// RuntimeException, so the component cannot proceed with a guessed version.
			throw new RuntimeException("Failed to check Debian Live Build version. Do you  have the 'live-build' package install (version 3.0.5 or higher is required.)", e);
		}
	}

	@Override
	public Class<DebianLiveComponent> getInstanceClass() {
		return DebianLiveComponent.class;
	}

	@Override
	public void prepare(ComponentContext<DebianLiveComponent> ctx) throws IOException {

		DebianLiveComponent component = ctx.getComponent();
		// One command helper serves both the privileged clean and the unprivileged `lb config` run
		// below.
		ElevatableSystemCommands syscmds = Commands.syscmds();
		// In a dry run the previous build state is left in place; otherwise `lb clean` runs as
		// root in the workspace so the new configuration starts from an empty tree.
		if (!ctx.getParent().getRootContext().isDryRun())
			syscmds.privileged().dir(ctx.getWorkspace()).run("lb", "clean");

		// Arguments are appended in order and passed to `lb config` as one command line; a flag
		// and its value are always added together as two elements.
		List<String> args = new ArrayList<>();

		args.add("lb");
		args.add("config");

		/* Debug */
		if (component.isDebug())
			args.add("--debug");

		/* Init system */
		if (component.getInitSystem() != null) {
			switch (component.getInitSystem()) {
			case systemd:
				args.add("--initsystem");
				args.add("systemd");
				break;
			case upstart:
				args.add("--initsystem");
				args.add("upstart");
				break;
			case sysv:
				args.add("--initsystem");
				args.add("sysvinit");
				break;
			// Any other init system value adds no flag, leaving live-build's own default.
			default:
				break;
			}
		}

		// A blank distribution becomes "bookworm", which also places it on the newer side of the
		// archive-area choice below.
		args.add("-d");
		if (StringUtils.isBlank(component.getDistribution()))
			args.add("bookworm");
		else
			args.add(component.getDistribution());
		if (component.isUseBackports()) {
			args.add("--backports");
			args.add("true");
		}

		// The image name is only passed to live-build versions at or above 20210407; build relies
		// on the same threshold to expect the output file to be named after the component.
		if (version >= 20210407) {
			args.add("--image-name");
			args.add(component.getName());
		}

		/* Bootstrap mirrors */
		String proxy = VMBuildComponent.getProxyOrDefault(ctx);
		// With a proxy configured and mode prefixed or auto, the bootstrap mirror is rewritten
		// through the proxy and becomes mandatory; in any other case a plain bootstrap mirror is
		// used only if one is set.
		if (StringUtils.isNotBlank(proxy)
				&& (component.getProxyMode().equals(ProxyMode.prefixed) || component.getProxyMode().equals(ProxyMode.auto))) {
			if (StringUtils.isNotBlank(component.getBootstrapMirror())) {
				args.add("--mirror-bootstrap");
				args.add(component.getProxiedBootstrapMirror(ctx));
				LOG.info(String.format("Using prefixed proxy bootstrap mirror %s", component.getProxiedBootstrapMirror(ctx)));
			} else
				throw new IOException("Bootstrap Mirror must be specifed when proxy mode is prefixed.");
		} else if (StringUtils.isNotBlank(component.getBootstrapMirror())) {
			args.add("--mirror-bootstrap");
			args.add(component.getBootstrapMirror());
			LOG.info(String.format("Using bootstrap mirror %s", component.getBootstrapMirror()));
		}
		/* Build mirrors */
		if (StringUtils.isNotBlank(proxy)
				&& (component.getProxyMode().equals(ProxyMode.prefixed) || component.getProxyMode().equals(ProxyMode.auto))) {
			// Same rule as the bootstrap mirror, applied to the chroot mirror: a proxy in prefixed
			// or auto mode makes the build mirror required.
			if (StringUtils.isNotBlank(component.getBuildMirror())) {
				args.add("--mirror-chroot");
				args.add(component.getProxiedBuildMirror(ctx));
				LOG.info(String.format("Using prefixed proxy build mirror %s", component.getProxiedBuildMirror(ctx)));
			} else
				throw new IOException("Build Mirror must be specifed when proxy mode is prefixed.");
		} else if (StringUtils.isNotBlank(component.getBuildMirror())) {
			args.add("--mirror-chroot");
			args.add(component.getBuildMirror());
			LOG.info(String.format("Using build mirror %s", component.getBuildMirror()));
		}
		// The binary mirror is passed as given and never rewritten through the proxy.
		if (StringUtils.isNotBlank(component.getMirror())) {
			args.add("--mirror-binary");
			args.add(component.getMirror());
			LOG.info(String.format("Using binary mirror %s", component.getMirror()));
		}

		args.add("true");

		/* Debian Installer */
		args.add("--debian-installer");
		args.add("live");

		/* Kernel packages */
		if (!component.getKernels().isEmpty()) {
			// Each kernel flavour expands to an image and a headers package, all joined into a
			// single argument: flavours "amd64" and "rt-amd64" give "linux-image-amd64
			// linux-headers-amd64 linux-image-rt-amd64 linux-headers-rt-amd64".
			args.add("--linux-packages");
			StringBuilder bui = new StringBuilder();
			for (String k : component.getKernels()) {
				if (bui.length() > 0)
					bui.append(' ');
				bui.append(String.format("linux-image-%1$s linux-headers-%1$s", k));
			}
			args.add(bui.toString());
		}

		/* Archive areas, which differ for releases older than bookworm */
		args.add("--archive-areas");
		
		// Only these five release names count as older; any other name, including an unknown one,
		// is treated as bookworm or later.
		boolean olderThanBookworm = "bullseye".equals(component.getDistribution()) || 
				"buster".equals(component.getDistribution()) || 
				"stretch".equals(component.getDistribution()) || 
				"jessie".equals(component.getDistribution()) || 
				"wheezy".equals(component.getDistribution());
		
		// Older releases take "contrib" in both modes and add "non-free" when the image is not
		// free; newer ones use only "main", plus "non-free-firmware" when not free.
		if(olderThanBookworm) {
			args.add(component.isFree() ? "main contrib" : "main contrib non-free");	
		} else {
			args.add(component.isFree() ? "main" : "main non-free-firmware");
		}

		/* Recommends */
		args.add("--apt-recommends");
		args.add("false");

		/* Apt options */
		args.add("--apt-options");
		args.add("--yes --force-yes");

		/* Proxy */
		if (!StringUtils.isBlank(proxy)
				&& (component.getProxyMode().equals(ProxyMode.http) || component.getProxyMode().equals(ProxyMode.auto))) {
			// Auto mode reaches both this branch and the prefixed mirror branches above, so it
			// applies the proxy in both ways.
			String proxyAddr = proxy;
			if (!proxyAddr.startsWith("http://") && !proxyAddr.startsWith("https://")) {
				proxyAddr = "http://" + proxyAddr;
			}
			args.add("--apt-http-proxy");
			args.add(proxyAddr);
		}

		/* ISO information */
		args.add("--iso-application");
		args.add(ctx.getParent().getProject().getName());

		if (!StringUtils.isBlank(ctx.getParent().getProject().getPublisher())) {
			args.add("--iso-preparer");
			args.add(ctx.getParent().getProject().getPublisher());
			args.add("--iso-publisher");
			args.add(ctx.getParent().getProject().getPublisher());
		}

		if (!StringUtils.isBlank(component.getLabel())) {
			args.add("--iso-volume");
			args.add(component.getLabel());
		}

		/* Binary image type */
		args.add("-b");
		// A missing binary image type defaults to isoHybrid; build applies the same default when
		// it works out the artifact name.
		args.add((component.getBinaryImage() == null ? BinaryImage.isoHybrid : component.getBinaryImage()).toNative());

		/* Architecture to build for */
		if (ctx.getParent().getProject().getArch() != null) {
			// The same translated architecture is passed for both -a and -k; when the project
			// names none, neither flag is passed and build falls back to Arch.system().
			args.add("-a");
			args.add(translateArch(ctx.getParent().getProject().getArch()));

			args.add("-k");
			args.add(translateArch(ctx.getParent().getProject().getArch()));
		}

		args.add("--bootappend-live");

		String hostname = component.getHostname();
		// When no hostname is configured it is derived from the component name; the result is
		// reused later for the installer's netcfg hostname entry.
		if (StringUtils.isBlank(hostname)) {
			hostname = VMBuildComponentType.processHostname(component.getName());
		}
		args.add("boot=live config username=root hostname=" + hostname);

		// The preseed file option is only passed to live-build versions above 3.
		if (version > 3) {
			/* Configure installer */
			args.add("--debian-installer-preseedfile");
			args.add("preseed.cfg");
		}

		if (component.getInstallerDistribution() != null) {
			args.add("--debian-installer-distribution");
			args.add(component.getInstallerDistribution());
		}

		LOG.info("Creating initial configuration");

		/* Resolve all files */
		Files files = component.resolveFiles(ctx);

		// Commands gathered here are joined into one preseed late_command at the end; each runs
		// through in-target unless it starts with "!", which is removed before use.
		List<String> latePreseedCommands = new ArrayList<>();
		File workspace = ctx.getWorkspace();
		// An IOException from `lb config` is rethrown unchanged; any other exception is wrapped so
		// prepare only throws IOException.
		try {
			syscmds.dir(workspace).run(args.toArray(new String[0]));
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("Failed to configure Debian Live.", e);
		}

		// `lb config` produces this file only in some live-build versions; its absence is logged,
		// not treated as an error.
		final File buildConfigFile = new File(workspace, "config/build");
		if (buildConfigFile.exists()) {
			// Every "Name:" token and the word after it are replaced, e.g. "Name: live-image"
			// becomes "Name: " followed by the component name.
			FileUtils.write(buildConfigFile,
					FileUtils.readFileToString(buildConfigFile).replaceAll("Name:\\s*[^\\s]*", "Name: " + component.getName()));
		} else {
			LOG.info("No config/build file, using older version of Live Build?");
		}

		LOG.info("Adding basic packages");

		/* Installer specific packages */
		PackageListFile recs = new PackageListFile(new File(workspace, "config/package-lists/recommends.list.chroot"));
		recs.addAll(Arrays.asList("live-tools", "sudo eject"));
		recs.write();

		// The image package list is named after the context name, so several components in one
		// workspace keep separate lists.
		PackageListFile buildPackages = new PackageListFile(
				new File(workspace, "config/package-lists/" + ctx.getName() + ".list.chroot"));

		if (component.getPackages() != null) {
			LOG.info("Adding image packages");
			// Each package goes down one of three routes: a disabled one is skipped, a URL or FILE
			// source is copied into the image and installed by dpkg at install time, and any other
			// source is listed for live-build to install from the repositories.
			for (NativePackage<?> pkg : component.getPackages().getPackages(ctx)) {
				if (!pkg.isEnabled()) {
					LOG.warn(String.format(" Skipping repository package %s, not enabled", pkg.getName()));
				} else if (pkg.getSource() == Source.URL) {
					try {
						File tmpFile = File.createTempFile("pkg", ".deb");
						URL url = new URL(pkg.getName());
						LOG.info(String.format("Downloading external package from %s to %s", url, tmpFile));
						try (InputStream in = url.openStream()) {
							try (OutputStream out = new FileOutputStream(tmpFile)) {
								IOUtils.copy(in, out);
							}
						}
						Copy copy = new Copy();
						copy.setSource(tmpFile.getAbsolutePath());
						String target = "/usr/share/installer/" + tmpFile.getName();
						copy.setTarget(target);
						files.getCopy().add(copy);
						latePreseedCommands.add("dpkg -i " + target);
						LOG.info("Adding downloaded debian package to copy.");
					} catch (IOException e) {
						throw new IllegalStateException("Cannot write package names.", e);
					}
				} else if (pkg.getSource() == Source.FILE) {
					// A local package keeps its file name under /usr/share/installer, and its
					// source path is resolved against the working directory by the copy loop below
					// if relative.
					Copy copy = new Copy();
					copy.setSource(pkg.getName());
					String target = "/usr/share/installer/" + new File(pkg.getName()).getName();
					copy.setTarget(target);
					files.getCopy().add(copy);
					latePreseedCommands.add("dpkg -i " + target);
					LOG.info("Adding debian package file to copy.");
				} else {
					LOG.info(String.format(" Repository package %s", pkg));
					buildPackages.add(pkg.getName());
				}
			}
			buildPackages.write();
		}

		// Build repositories are written with the "chroot" suffix and image repositories with the
		// "binary" suffix, so each set applies to its own live-build stage.
		if (component.getPackages() != null) {
			LOG.info("Adding build repositories");
			addRepositories(ctx, "chroot", component.getPackages().getBuild());
			LOG.info("Adding image repositories");
			addRepositories(ctx, "binary", component.getPackages().getImage());
		}

		if (!StringUtils.isBlank(component.getBootsplash())) {
			LOG.info(String.format("Adding boot splash %s", component.getBootsplash()));
			File targetDir = new File(ctx.getWorkspace(), "config/includes.binary/isolinux");
			if (!targetDir.exists())
				if (!targetDir.mkdirs())
					throw new IOException("Failed to create directory for image boot splash");
			// The splash path is taken relative to the root working directory and copied under the
			// name "splash." plus its original extension.
			File splashFile = new File(ctx.getParent().getRootContext().getCwd(), component.getBootsplash());
			if (!splashFile.exists())
				throw new IOException(String.format("Cannot find splash image %s", splashFile));
			FileUtils.copyFile(splashFile,
					new File(targetDir, "splash." + FilenameUtils.getExtension(splashFile.getName())));
		}

		File chrootIncludeDir = new File(ctx.getWorkspace(), "config/includes.chroot");
		// Both loops below place entries under config/includes.chroot; the leading slash is
		// removed so that File resolves the path inside that directory and not from the filesystem
		// root.
		if (files != null && !files.isEmpty()) {
			for (Create create : files.getCreate()) {
				File dir = new File(chrootIncludeDir, stripLeadingSlash(create.getPath()));
				LOG.info("Creating directory {}", dir);
				dir.mkdirs();
				setPermissions(ctx, dir, create.getOwner(), create.getGroup(), create.getPermissions());
			}

			// This also processes the package copies added above, so downloaded and local .deb
			// files land in the image here.
			for (Copy copy : files.getCopy()) {
				File src = new File(copy.getSource());
				// Relative sources are resolved against the root working directory rather than the
				// process directory.
				if (!src.isAbsolute()) {
					src = new File(ctx.getParent().getRootContext().getCwd(), src.toString());
				}
				File target = new File(chrootIncludeDir, stripLeadingSlash(copy.getTarget()));
				if (target.getParentFile() != null)
					target.getParentFile().mkdirs();
				LOG.info("Copy {} to {}", src, target);
				// A source that is not a regular file is copied as a directory tree; permissions
				// are then applied recursively to the target.
				if (src.isFile()) {
					FileUtils.copyFile(src, target);
				} else {
					FileUtils.copyDirectory(src, target);
				}
				setPermissions(ctx, target, copy.getOwner(), copy.getGroup(), copy.getPermissions());
			}
		}

		/* Installer launcher package, and chroot and binary preseed files */
		LOG.info("Adding installer launcher package");
		// The installer launcher package is appended to its own list, adding to any lines already
		// in that file.
		FileUtils.writeLines(new File(ctx.getWorkspace(), "config/package-lists/installer.list.chroot"),
				Arrays.asList("debian-installer-launcher"), true);

		// The preseed directory is only created when at least one of the two stage lists has
		// entries.
		if (!component.getChrootPreseed().isEmpty() || !component.getBinaryPreseed().isEmpty()) {
			File dir = new File(ctx.getWorkspace(), "config/preseed");
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("Failed to create preseend directory " + dir);
			}
			if (!component.getChrootPreseed().isEmpty()) {
				LOG.info(String.format("Writing %d preseed entries for chroot stage",
						component.getChrootPreseed().size()));
				FileUtils.writeLines(new File(dir, "vmplatform.chroot.cfg"), component.getChrootPreseed(), true);
			}

			if (!component.getBinaryPreseed().isEmpty()) {
				LOG.info(String.format("Writing %d preseed entries for binary stage",
						component.getBinaryPreseed().size()));
				FileUtils.writeLines(new File(dir, "vmplatform.binary.cfg"), component.getBinaryPreseed(), true);
			}
		}

		LOG.info(String.format("Configuring installer"));

		final File installerPreseedFile = new File(ctx.getWorkspace(),
				"config/binary_debian-installer/preseed.cfg");
		// Every later write to this file appends, so it is deleted first to keep lines from an
		// earlier prepare out of the result.
		installerPreseedFile.delete();

		// Passwords added to passwordsToDelete are set to random values for the installer and
		// cleared with `passwd -d` in the late command, leaving those accounts without a password.
		String adminUser = component.getAdminUsername();
		Set<String> passwordsToDelete = new HashSet<>();

		/* Root credentials */
		String rootPassword = component.getRootPassword();
		// Root credentials are only preseeded when the installer is not asking for them.
		if (!component.isAskForRootPassword()) {
			if (StringUtils.isNotBlank(rootPassword)) {
				LOG.info("Not asking for root password, 'rootPassword' is provided.");
				// "*" is the explicit way to request an empty root password, treated the same as
				// an empty string.
				if ("*".equals(rootPassword)) {
					rootPassword = "";
				}
				// An empty password is replaced by a random UUID for the installer run and "root"
				// is queued for clearing afterwards.
				if (rootPassword.equals("")) {
					LOG.info("Blank password, setting to random password for now, will reset later");
					rootPassword = UUID.randomUUID().toString();
					passwordsToDelete.add("root");
				}
				FileUtils.writeLines(installerPreseedFile, Arrays.asList(
						"d-i passwd/root-password password " + rootPassword,
						"d-i passwd/root-password-again password " + rootPassword), true);
			} else {
				// With no root password but an interactive user account, root login is disabled
				// and the installer's user prompts create the account.
				if (component.isAskForUserAccount()) {
					LOG.info(
							"Not asking for root password, and no 'rootPassword' is provided. User account is asked for, so root disabled.");
					FileUtils.writeLines(installerPreseedFile,
							Arrays.asList("d-i passwd/root-login boolean false"), true);
				} else {
					if (StringUtils.isBlank(adminUser)) {
						LOG.info(
								"Not asking for root password, no 'rootPassword' is provided, and no user password asked for, and no admin username. Setting root password to empty.");
						// This call has no append flag, so it replaces the file content; both
						// password entries are written with no value.
						FileUtils.writeLines(installerPreseedFile, Arrays.asList(
								"d-i passwd/root-password password", "d-i passwd/root-password-again password"));
					} else {
						LOG.info(
								"Not asking for root password, no 'rootPassword' is provided, and no user password asked for, but"
										+ "no admin username of '{}' provided, root disabled.", adminUser);
						FileUtils.writeLines(installerPreseedFile,
								Arrays.asList("d-i passwd/root-login boolean false"), true);

					}
				}
			}
		} else {
			LOG.info("Will ask for root password at install time.");
		}

		// This decision reads rootPassword after the substitutions above, so a root password
		// replaced by a random value counts as provided and leads to the no-user branch.
		if (!component.isAskForUserAccount()) {
			/* Not asking for a regular user account */
			if (!component.isAskForRootPassword()) {
				/* Not asking for a root password either */
				if (StringUtils.isBlank(rootPassword)) {
					/* ..and no root password. Check for admin user */
					String adminPassword = component.getAdminPassword();
					// With neither a root password nor an admin user, no account lines are written
					// here.
					if (StringUtils.isBlank(adminUser)) {
						LOG.info("Not asking for user, and no admin user set, root user only");
					} else {
						// A blank admin password defaults to the admin user name; "*" then asks
						// for an empty password, which becomes a random value cleared after
						// install.
						if (StringUtils.isBlank(adminPassword)) {
							adminPassword = adminUser;
						}
						if ("*".equals(adminPassword)) {
							adminPassword = "";
						}
						if (adminPassword.equals("")) {
							LOG.info("Blank admin password, setting to random password for now, will reset later");
							adminPassword = UUID.randomUUID().toString();
							passwordsToDelete.add(adminUser);
						}
						LOG.info("Not asking for user password, but admin user of '{}' provided", adminUser);
						FileUtils.writeLines(installerPreseedFile,
								Arrays.asList("d-i passwd/make-user boolean true",
										"d-i passwd/user-fullname string " + adminUser,
										"d-i passwd/username string " + adminUser,
										"d-i passwd/user-password password " + adminPassword,
										"d-i passwd/user-password-again password " + adminPassword),
								true);
					}
				} else {
					/* Not asking for root and root password is provided, no user available */
					LOG.info("No user account will be available.");
					// The dummy user entries go with make-user false, so no regular account is
					// created.
					FileUtils.writeLines(installerPreseedFile,
							Arrays.asList("d-i passwd/make-user boolean false",
									"d-i passwd/user-fullname string Dummy User",
									"d-i passwd/username string dummy",
									"d-i passwd/user-password-crypted password !$1$sWRgY5ni$ZzKMUV6P1I/qScbDfPrGF1"),
							true);
				}
			} else {
				LOG.info("No user account will be available.");
				// Same entries as the branch above, used when root's password is asked for
				// interactively.
				FileUtils.writeLines(installerPreseedFile,
						Arrays.asList("d-i passwd/make-user boolean false",
								"d-i passwd/user-fullname string Dummy User", "d-i passwd/username string dummy",
								"d-i passwd/user-password-crypted password !$1$sWRgY5ni$ZzKMUV6P1I/qScbDfPrGF1"),
						true);
			}
		} else {
			LOG.info("Will ask for user account at install time.");
		}

		// Locale, firmware loading and hostname entries are each appended only when they apply.
		if (!StringUtils.isBlank(component.getDefaultLocale())) {
			FileUtils.writeLines(installerPreseedFile,
					Arrays.asList("d-i debian-installer/locale string " + component.getDefaultLocale()), true);
		}

		if (!component.isFree()) {
			FileUtils.writeLines(installerPreseedFile,
					Arrays.asList("d-i hw-detect/load_firmware boolean true"), true);
		}

		if (!StringUtils.isBlank(hostname)) {
			FileUtils.writeLines(installerPreseedFile,
					Arrays.asList("d-i netcfg/get_hostname string " + hostname), true);
		}

		if (!component.getPartitions().isEmpty()) {

		}

		// The leading "!" makes this run outside in-target, so it writes the interfaces file under
		// /target directly.
		if (component.isLegacyNetDeviceNames()) {
			latePreseedCommands.add(
					"!echo -e 'source /etc/network/interfaces.d/*\\nauto eth0\\nauto lo\\niface eth0 inet dhcp\\niface eth0 inet dhcp\\niface lo inet loopback\\niface lo inet6 loopback\\n' > /target/etc/network/interfaces");

		}

		// Runs inside the installed system through in-target, editing its sshd_config.
		if (component.isPermitRootSshPasswordLogin()) {
			latePreseedCommands.add(
					"sed -i 's/^#*PermitRootLogin.*$/PermitRootLogin yes/g' /etc/ssh/sshd_config");
		}
		
		// Each installer runs at install time by absolute path, then is removed with `rm -f`.
		for (Files.InstallerFile installerFile : Files.installers(ctx)) {
			List<String> installerArgs = new ArrayList<>(Arrays.asList(installerFile.getArgs()));
			// JAUL launchers get "-q", "-c" and "-Djava.awt.headless=true" appended after the
			// configured arguments.
			if (installerFile.getInstaller().getLauncher() == Installer.Launcher.JAUL) {
				installerArgs.addAll(Arrays.asList("-q", "-c", "-Djava.awt.headless=true"));
			}
			// Arguments are single-quoted and space-joined, so args "a b" and "c" give the path
			// followed by "'a b' 'c'".
			if (installerArgs.isEmpty()) {
				latePreseedCommands.add(installerFile.getFile().getAbsolutePath());
			} else {
				latePreseedCommands.add(installerFile.getFile().getAbsolutePath() + " "
						+ String.join(" ", installerArgs.stream().map(a -> "'" + a + "'").collect(Collectors.toList())));
			}
			latePreseedCommands.add("rm -f " + installerFile.getFile().getAbsolutePath());
		}
		
		/* Install Commands */
		String installCmds = component.getCommands().get(Command.install);
		// The install commands become a bash script in the chroot includes, which the late command
		// makes executable, runs and deletes inside the target.
		if (StringUtils.isNotBlank(installCmds)) {
			File installCommandsDir = new File(chrootIncludeDir, "usr/share/installers");
			installCommandsDir.mkdirs();
			File installCommandsFile = new File(installCommandsDir, "vmmake-install.sh");
			try (PrintWriter wtr = new PrintWriter(new FileWriter(installCommandsFile))) {
				wtr.println("#!/bin/bash");
				wtr.println(installCmds);
			}
			latePreseedCommands.addAll(Arrays.asList("chmod a+rx /usr/share/installers/vmmake-install.sh", "/usr/share/installers/vmmake-install.sh",
					"rm /usr/share/installers/vmmake-install.sh"));
		}
		// Passwords are cleared after the installers and install commands, so those steps run
		// while the temporary passwords are still set.
		for (String pw : passwordsToDelete) {
			latePreseedCommands.add("passwd -d " + pw);
		}
		// Builds a continued late_command: the header line ends with a backslash and each command
		// ends with " ; \" except the last, e.g. "dpkg -i /x.deb" and "!echo hi" give "in-target
		// dpkg -i /x.deb ; \" then "echo hi".
		if (!latePreseedCommands.isEmpty()) {
			List<String> preseed = new ArrayList<>();
			preseed.add("d-i preseed/late_command string \\");
			for (int i = 0; i < latePreseedCommands.size(); i++) {
				// Entries that are blank after trimming are skipped.
				String str = latePreseedCommands.get(i).trim();
				if (str.length() > 0) {
					String prefix = "in-target ";
					if (str.startsWith("!")) {
						prefix = "";
						str = str.substring(1);
					}
					preseed.add(String.format("%s%s%s", prefix, str,
							i == latePreseedCommands.size() - 1 ? "" : " ; \\"));
				}
			}
			FileUtils.writeLines(installerPreseedFile, preseed, true);
		}

		// Further preseed entries follow the late command; their order in the file does not change
		// what they configure.
		if (component.isAutoInstallGrubIfOnlyOS()) {
			FileUtils.writeLines(installerPreseedFile,
					Arrays.asList("d-i grub-installer/only_debian boolean true"), true);
		}

		if (component.isLegacyNetDeviceNames()) {
			FileUtils.writeLines(installerPreseedFile,
					Arrays.asList("d-i debian-installer/add-kernel-opts string net.ifnames=0 biosdevname=0"),
					true);
		}

		// Boot commands become the 0065-vmmake script under lib/live/config in the chroot
		// includes.
		String bootCmds = component.getCommands().get(Command.boot);
		if (StringUtils.isNotBlank(bootCmds)) {
			File dir = new File(ctx.getWorkspace(), "config/includes.chroot/lib/live/config");
			if (!dir.exists() && !dir.mkdirs())
				throw new IOException(String.format("Failed to create boot time hook directory %s", dir));
			PrintWriter pw = new PrintWriter(new File(dir, "0065-vmmake"));
			try {
				pw.println("#!/bin/bash");
				pw.println(bootCmds);
			} finally {
				pw.close();
			}
		}

		// Each content entry goes to its destination inside the chroot includes, written from
		// inline text if given or copied from its source otherwise, then chmodded to its mode
		// through the root context's file operations.
		if (!component.getContent().isEmpty()) {
			for (Content file : component.getContent()) {
				File dir = new File(ctx.getWorkspace(),
						String.format("config/includes.chroot/%s", FilenameUtils.getPath(file.getDestination())));
				if (!dir.exists() && !dir.mkdirs()) {
					throw new IOException(String.format("Failed to create content directory %s", dir));
				}
				File targetFile = new File(dir, FilenameUtils.getName(file.getDestination()));
				if (file.getContent() != null) {
					FileOutputStream fos = new FileOutputStream(targetFile);
					try {
						fos.write(file.getContent().getBytes());
						fos.flush();
					} finally {
						fos.close();
					}
				} else {
					ctx.getParent().getRootContext().getFileOps().cp(syscmds, new File(file.getSource()),
							targetFile);
				}
				ctx.getParent().getRootContext().getFileOps().chmod(syscmds, targetFile, file.getMode());
			}
		}

		/* Customised installer banner image */
		if (!StringUtils.isBlank(component.getBanner())) {
			// The banner path is resolved against the root working directory and must exist and
			// have a .png extension, checked without regard to case; otherwise prepare fails.
			File bannerFile = new File(ctx.getParent().getRootContext().getCwd(), component.getBanner());
			if (bannerFile.exists()) {
				String ext = FilenameUtils.getExtension(bannerFile.getName()).toLowerCase();
				if (ext.equals("png")) {
					// Live-build versions above 4 take the banner as four installer logo files;
					// older ones use banner.png plus a binary-stage hook script copied from the
					// classpath.
					if (version > 4) {
						File targetDir = new File(ctx.getWorkspace(),
								"config/includes.installer/usr/share/graphics");
						LOG.info(String.format(
								"> Version 4 of live builder, copying banner %s to %s", bannerFile,
								targetDir));
						if (!targetDir.exists() && !targetDir.mkdirs()) {
							throw new IOException("Failed to create directory for installer banner image");
						}
						FileUtils.copyFile(bannerFile,
								new File(targetDir, "logo_debian." + ext));
						FileUtils.copyFile(bannerFile,
								new File(targetDir, "logo_debian_dark." + ext));
						FileUtils.copyFile(bannerFile,
								new File(targetDir, "logo_installer." + ext));
						FileUtils.copyFile(bannerFile,
								new File(targetDir, "logo_installer_dark." + ext));
					} else {
						File targetDir = new File(ctx.getWorkspace(), "config/binary_debian-installer");
						if (!targetDir.exists() && !targetDir.mkdirs()) {
							throw new IOException("Failed to create directory for installer banner image");
						}
						FileUtils.copyFile(bannerFile, new File(targetDir, "banner." + ext));

						/* And the hook */
						InputStream in = getClass().getResourceAsStream("/vmbuild/debianlive/banner_hook.sh");
						try {
							File dir = new File(ctx.getWorkspace(), "config/hooks");
							if (!dir.exists() && !dir.mkdirs()) {
								throw new IOException(String.format("Failed to create hooks directory.", dir));
							}
							File file = new File(dir, "banner.binary");
							FileOutputStream out = new FileOutputStream(file);
							try {
								IOUtils.copy(in, out);
							} finally {
								out.close();
							}
							// The hook is marked executable after copying.
							file.setExecutable(true);
						} finally {
							in.close();
						}
					}
				} else {
					throw new IOException(String.format(
							"Installer banner image %s must be a PNG file (and so it's name must end with .png)",
							bannerFile));
				}
			} else {
				throw new IOException(String.format("Cannot find installer banner image %s", bannerFile));
			}
		}

		// The finished preseed file is copied to config/debian-installer and to the image's
		// install directory, and both copies happen only after every entry has been appended.
		File dir = new File(ctx.getWorkspace(), "config/debian-installer");
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Could not create preseed file.");
		}
		FileUtils.copyFile(installerPreseedFile, new File(dir, "preseed.cfg"));

		dir = new File(ctx.getWorkspace(), "config/includes.binary/install");
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Could not create preseed file.");
		}
		FileUtils.copyFile(installerPreseedFile, new File(dir, "preseed.cfg"));

		LOG.info("Preparation of Debian Live Build complete");

	}

	/**
	 * Each of owner, group and permissions is applied recursively as root, and only when it is not
	 * blank.
	 */
	private void setPermissions(ComponentContext<DebianLiveComponent> ctx, File target, String owner, String group,
			String permissions) throws IOException {
		SystemCommands elev = Commands.syscmds().privileged();

		if (StringUtils.isNotBlank(owner)) {
			elev.dir(ctx.getWorkspace()).run("chown", "-R", owner, target.getAbsolutePath());
		}

		if (StringUtils.isNotBlank(group)) {
			elev.dir(ctx.getWorkspace()).run("chgrp", "-R", group, target.getAbsolutePath());
		}

		if (StringUtils.isNotBlank(permissions)) {
			elev.dir(ctx.getWorkspace()).run("chmod", "-R", permissions, target.getAbsolutePath());
		}
	}

	/**
	 * Does nothing in a dry run.
	 */
	@Override
	public void build(ComponentContext<DebianLiveComponent> ctx) throws IOException {
		if (!ctx.getParent().getRootContext().isDryRun()) {
			File workspace = ctx.getWorkspace();

			final File buildConfigFile = new File(workspace, "config/build");
			String artifactFilename;
			File artifact;
			File targetFile;
			SystemCommands elev = Commands.syscmds().privileged();
			// This branch applies only to live-build versions below 20240810 whose workspace has
			// no config/build file; the output name must then be predicted from the version and
			// binary image type.
			if(version < 20240810 && !buildConfigFile.exists()) {
				elev.dir(ctx.getWorkspace()).run("lb", "build");
				
				if (version >= 20210407) {
					// lb config was given no architecture when the project names none.
					Arch arch = ctx.getParent().getProject().getArch() == null ? Arch.system()
							: ctx.getParent().getProject().getArch();
					// Example: component "demo", arch aarch64 and isoHybrid give
					// "demo-arm64.hybrid.iso"; for versions below 20210407 the name is just
					// "binary.hybrid.iso".
					switch (ctx.getComponent().getBinaryImage() == null ? BinaryImage.isoHybrid
							: ctx.getComponent().getBinaryImage()) {
					case iso:
						artifactFilename = ctx.getComponent().getName() + "-"
								+ translateArch(arch) + ".iso";
						break;
					case isoHybrid:
						artifactFilename = ctx.getComponent().getName() + "-"
								+ translateArch(arch) + ".hybrid.iso";
						break;
					default:
						throw new IOException("Unknown artifact type, cannot find final artifact.");
					}
				} else {
					switch (ctx.getComponent().getBinaryImage() == null ? BinaryImage.isoHybrid
							: ctx.getComponent().getBinaryImage()) {
					case iso:
						artifactFilename = "binary.iso";
						break;
					case isoHybrid:
						artifactFilename = "binary.hybrid.iso";
						break;
					default:
						throw new IOException("Unknown artifact type, cannot find final artifact.");
					}
				}
				
				artifact = new File(ctx.getWorkspace(), artifactFilename);
				if (!artifact.exists()) {
					throw new IOException(String.format("Cannot find artifact file %s. (img type %s)",
							artifact.getAbsolutePath(), ctx.getComponent().getBinaryImage() == null
									? BinaryImage.isoHybrid : ctx.getComponent().getBinaryImage()));
				} else {
					// FilenameUtils takes only the last extension, so "demo-arm64.hybrid.iso"
					// becomes artifacts/demo.iso.
					String ext = FilenameUtils.getExtension(artifact.getName());
					targetFile = new File(ctx.getArtifacts(),
							ctx.getComponent().getName() + (ext.equals("") ? "" : ("." + ext)));
					if (!targetFile.equals(artifact)) {
						elev.run("mkdir", "-p", ctx.getArtifacts().getAbsolutePath());
						// If the privileged mv fails, the file is copied and the source removed
						// instead.
						if (elev.result("mv", artifact.getAbsolutePath(),
								targetFile.getAbsolutePath()) != 0) {
							elev.run("cp", artifact.getAbsolutePath(), targetFile.getAbsolutePath());
							elev.run("rm", "-f", artifact.getAbsolutePath());
						}
					}
				}
			} else {
				/*
				 * Artifacts just start with component name so we don't need to track them down
				 */
				elev.dir(ctx.getWorkspace()).run("lb", "build");
				// Each workspace file whose name starts with the component name is moved to
				// artifacts as the component name plus that file's extension, with the same mv
				// then cp-and-rm approach.
				for (File re : ctx.getWorkspace().listFiles()) {
					if (re.getName().startsWith(ctx.getComponent().getName())) {
						String ext = FilenameUtils.getExtension(re.getName());
						targetFile = new File(ctx.getArtifacts(),
								ctx.getComponent().getName() + (ext.equals("") ? "" : ("." + ext)));
						elev.run("mkdir", "-p", ctx.getArtifacts().getAbsolutePath());
						if (elev.result("mv", re.getAbsolutePath(),
								targetFile.getAbsolutePath()) != 0) {
							elev.run("cp", re.getAbsolutePath(), targetFile.getAbsolutePath());
							elev.run("rm", "-f", re.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	/**
	 * Debian's name for the architecture, which live-build takes and puts in the ISO name: aarch64
	 * is "arm64".
	 */
	private static String translateArch(Arch arch) {
		return arch == Arch.aarch64 ? "arm64" : arch.name();
	}

	@PostConstruct
	private void postConstruct() {
		// Registration happens once Spring has injected the registry, making this type visible to
		// code that looks types up there.
		componentTypeRegistry.getTypes().add(this);
	}

	/**
	 * Rewrites config/archives entries for one stage ("chroot" or "binary"); each name must match
	 * a repository in the project configuration, or an IOException is thrown.
	 */
	private void addRepositories(ComponentContext<DebianLiveComponent> ctx, String type, List<String> repositories)
			throws IOException {

		/* The repositories directory */
		File dir = new File(ctx.getWorkspace(), "config/archives");

		/* If the directory exists, remove any existing .list and .key files for this type */
		if (dir.exists()) {
			// Earlier .list and .key files for this stage are deleted first, because the list
			// files below are written in append mode.
			File[] repos = dir.listFiles();
			if (repos != null) {
				for (File r : repos) {
					if (r.getName().endsWith(".list." + type) || r.getName().endsWith(".key." + type)) {
						r.delete();
					}
				}
			}
		}

		/* Enabled unless prefixed with ! or _ */
		for (int i = 0; i < repositories.size(); i++) {
			String repoName = repositories.get(i);
			boolean enabled = true;
			// A leading "!" or "_" is removed before lookup, and the repository's line is then
			// written commented out with "#".
			if (repoName.startsWith("!") || repoName.startsWith("_")) {
				repoName = repoName.substring(1);
				enabled = false;
			}
			Repository p = ctx.getParent().getProject().getRepository(repoName);
			if (p == null) {
				throw new IOException(String.format(
						"Specified repository '%s' (for type '%s') does not exist. Make sure the names of any customs repositories used for build or install stages exist with the same name in the repositories configuration.",
						repoName, type));
			}
			LOG.info(String.format("    %s (%s)", p.getSpec(), enabled ? "enabled" : "disabled"));
			String prefix = enabled ? "" : "#";
			FileUtils.writeLines(new File(dir, String.format("%s.list.%s", p.getName(), type)),
					Arrays.asList(prefix + p.getSpec()), true);
			if (!StringUtils.isBlank(p.getKey())) {
				File file = new File(dir, String.format("%s.key.%s", p.getName(), type));
				FileUtils.writeStringToFile(file, p.getKey() + "\n");

				/* Import the key and re-export it in binary format */
				LOG.info(String.format("    Converting to new format"));
				String keyId = null;
				// The armored key is imported with gpg; a line like "gpg: key ABC123: public key
				// imported" gives the id "ABC123", taken up to the first ':' after position 9.
				for (String line : Commands.syscmds().output("gpg", "--import", file.getAbsolutePath())) {
					if (line.startsWith("gpg: key ")) {
						keyId = line.substring(9, line.indexOf(':', 9));
					}
				}

				// The key is exported to a .new file, which then replaces the original .key file,
				// and is finally deleted from the local keyring.
				File newFile = new File(dir, String.format("%s.key.%s.new", p.getName(), type));
				Commands.syscmds().result("gpg", "--output", newFile.getAbsolutePath(), "--export",
						keyId);
				file.delete();
				newFile.renameTo(file);

				Commands.syscmds().result("gpg", "--batch", "--yes", "--delete-keys",
						keyId);
				LOG.info(String.format("    Converted to new format"));
			}

			// Each preferences map becomes a stanza of "key: value" lines, with a blank line after
			// each stanza.
			if (p.getPreferences() != null && !p.getPreferences().isEmpty()) {
				try (PrintWriter pw = new PrintWriter(
						new FileWriter(new File(dir, String.format("%s.pref.%s", p.getName(), type))))) {
					for (Map<String, Object> l : p.getPreferences()) {
						for (Map.Entry<String, Object> en : l.entrySet()) {
							pw.println(String.format("%s: %s", en.getKey(), en.getValue()));
						}
						pw.println();
					}
				}
			}
		}
	}

	/**
	 * Only one leading slash is removed, so "/etc/x" becomes "etc/x" and "//x" becomes "/x".
	 */
	protected String stripLeadingSlash(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * Runs the config/build name-replacement expression on sample text and prints the result.
	 */
	public static void main(String[] args) {
		String a = "Some text\n" + "Somore more text\n" + "Name: live-image\n" + "Some more";
		System.out.println(a.replaceAll("Name:\\s*[^\\s]*", "Name: xxxxxx"));
	}
}
