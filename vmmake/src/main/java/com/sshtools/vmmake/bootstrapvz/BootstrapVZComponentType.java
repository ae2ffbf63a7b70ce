/*
 * Builds images by running the external bootstrap-vz tool as a privileged process. process points
 * the artifacts at workspace/output, lets the target's registered type initialise, then calls the
 * inherited process. Here prepare, build and output each return early when the component has no
 * target. prepare reloads nbd, places a bootstrap-vz tree in the workspace, overlays bundled
 * plugins and writes the manifest. build empties the old artifacts, runs the tool on that manifest
 * and then lets the target type post-process. The static sources cache is shared by every
 * instance.
 */
package com.sshtools.vmmake.bootstrapvz;

import com.sshtools.liftlib.commands.SystemCommands;
import com.sshtools.vmmake.AbstractComponentType;
import com.sshtools.vmmake.BootstrapVZTargetType;
import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.FileOps;
import com.sshtools.vmmake.RootContext;
import com.sshtools.vmmake.service.BootstrapVZTargetTypeRegistry;
import com.sshtools.vmmake.service.ComponentTypeRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BootstrapVZComponentType extends AbstractComponentType<BootstrapVZComponent> {

	/**
	 * Maps a source string to the directory recorded after a successful clone, so a later prepare
	 * in the same JVM copies that directory instead of cloning again.
	 */
	static Map<String, File> sources = new HashMap<>();

	final static Logger LOG = LoggerFactory.getLogger(BootstrapVZComponentType.class.getName());

	@Autowired
	ComponentTypeRegistry componentTypeRegistry;

	@Autowired
	BootstrapVZTargetTypeRegistry bootstrapVZTargetTypeRegistry;

	/**
	 * Constructor.
	 */
	public BootstrapVZComponentType() {
		super("bootstrapvz");

		// Each of git, pip and gpg is handed to the inherited checkCommand with a --version probe.
		checkCommand("Git", Arrays.asList("git"), "git", "--version");
		checkCommand("Pip", Arrays.asList("pip"), "pip", "--version");
		checkCommand("GPG", Arrays.asList("gpg"), "gpg", "--version");
	}

	@Override
	public void process(ComponentContext<BootstrapVZComponent> ctx) throws IOException {
		// Artifacts always live in workspace/output. build empties this folder before each real
		// run.
		ctx.setArtifacts(new File(ctx.getWorkspace(), "output"));

		/* First, prepare the build for the target type */
		BootstrapVZTarget target = ctx.getComponent().getTarget();
		// Target-specific init runs before the inherited processing and uses the type registered
		// under the target's name.
		if (target != null) {
			BootstrapVZTargetType<? extends BootstrapVZTarget> targetType = bootstrapVZTargetTypeRegistry
					.get(target.getName());
			targetType.init(ctx);
		}

		super.process(ctx);
	}

	@Override
	public void init(ComponentContext<BootstrapVZComponent> ctx) {
		LOG.info(String.format("Initialising Bootstrap-VZ build for %s in %s", ctx.getName(), ctx.getWorkspace()));
	}

	@Override
	public void prepare(ComponentContext<BootstrapVZComponent> ctx) throws IOException {

		/* Remove and reinsert the nbd module */
		SystemCommands elev = Commands.syscmds().privileged();
		elev.result("rmmod", "nbd");
		// Unloading first lets the reload apply max_part=16, so each nbd device can expose up to
		// 16 partitions.
		elev.run("modprobe", "nbd", "max_part=16");

		/* First, prepare the build for the target type */
		BootstrapVZTarget target = ctx.getComponent().getTarget();
		// The nbd reload above has already happened, so even a component without a target reloads
		// the module.
		if (target == null) {
			LOG.info(String.format("Component %s has no target, will do no preparation", ctx.getName()));
			return;
		}

		if (!ctx.getWorkspace().exists() && !ctx.getWorkspace().mkdirs()) {
			throw new RuntimeException("Could not create temporary directory " + ctx.getWorkspace());
		}

		// A cached clone directory wins. Otherwise the source string is tried as a local path, so
		// "/opt/bvz" is copied, while a git URL that is not an existing directory falls through to
		// cloning.
		File sourceDir = sources.get(ctx.getComponent().getSource());
		if (sourceDir == null)
			sourceDir = new File(ctx.getComponent().getSource());
		File bootstrapVZDir = getBootstrapVZDir(ctx);
		// The previous tree is removed with privileged commands before copying or cloning, so no
		// stale files from an earlier run remain.
		ctx.getParent().getRootContext().getFileOps().rm(elev, bootstrapVZDir);
		if (sourceDir.exists() && sourceDir.isDirectory()) {
			bootstrapVZDir.mkdirs();
			LOG.info(String.format("Using Bootstrap VZ engine from %s", sourceDir));
			FileUtils.copyDirectory(sourceDir, bootstrapVZDir);
			File script = new File(bootstrapVZDir, "bootstrap-vz");
			// The launcher is marked executable so that build can start it as ./bootstrap-vz.
			script.setExecutable(true);
		} else {
			/* Clone the component from its external location */
			try {
				// The clone runs inside the workspace, so git names the folder after the URL's
				// last segment without ".git". This matches getBootstrapVZDir, e.g.
				// ".../bootstrap-vz.git" becomes workspace/bootstrap-vz.
				Commands.syscmds().dir(ctx.getWorkspace())
						.stderr(SystemCommands.ProcessRedirect.PIPE)
						.consume(line -> LOG.info("{}", line), line -> LOG.info("{}", line),
								"git", "clone", ctx.getComponent().getSource());

				/* If successful, remember it as a source for next time */
				sources.put(ctx.getComponent().getSource(), bootstrapVZDir);
			} catch (IOException e) {
				// A failed clone becomes an unchecked exception, and nothing is cached for that
				// source.
				throw new RuntimeException(e);
			}
		}

		/* Install Bootstrap VZ plugins from our provided source */
		File pluginsDir = new File(getBootstrapVZDir(ctx),
				"bootstrapvz" + File.separator + "plugins");
		// Each listed plugin folder is deleted, recreated and then filled from classpath resources
		// under /bootstrap-vz/plugins.
		for (String plugin : Arrays.asList("proc", "mysqlroot", "fixtmp", "grubcfg", "prebootstrapped",
				"apt_retries")) {
			File pluginDir = new File(pluginsDir, plugin);
			LOG.info(String.format("Installing Bootstrap-vz plugin %s", plugin));
			ctx.getParent().getRootContext().getFileOps().rm(Commands.syscmds(), pluginDir);
			if (!pluginDir.exists() && !pluginDir.mkdirs())
				throw new IOException("Could not create plugin directory.");
			for (String file : Arrays.asList("__init__.py", "manifest-schema.yml", "README.rst",
					"tasks.py", "ebstasks.py")) {
				File outfile = new File(pluginDir, file);
				InputStream in = getClass()
						.getResourceAsStream(String.format("/bootstrap-vz/plugins/%s/%s", plugin, file));
				// Missing resources are skipped, so a plugin receives only the files bundled for
				// it, for example ebstasks.py only where that resource exists.
				if (in != null) {
					try {
						FileOutputStream fos = new FileOutputStream(outfile);
						try {
							IOUtils.copy(in, fos);
						} finally {
							fos.close();
						}
					} finally {
						in.close();
					}
				}
			}
		}

		LOG.info(String.format("Preparing Bootstrap-VZ target %s", target.getName()));
		BootstrapVZTargetType<? extends BootstrapVZTarget> targetType = bootstrapVZTargetTypeRegistry
				.get(target.getName());

		/* Now we have the clone completed, write out the manifest */
		FileWriter fw = new FileWriter(getManifestFile(ctx));
		PrintWriter pw = new PrintWriter(fw, true);
		try {
			targetType.writeManifest(ctx, pw);
		} finally {
			// Closing the PrintWriter also closes the underlying FileWriter.
			pw.close();
		}
	}

	@Override
	public void build(ComponentContext<BootstrapVZComponent> ctx) throws IOException {
		BootstrapVZTarget target = ctx.getComponent().getTarget();
		if (target == null) {
			LOG.info(String.format("Component %s has no target, will do no preparation", ctx.getName()));
			return;
		}

		RootContext buildContext = ctx.getParent().getRootContext();
		File artifacts = ctx.getArtifacts();
		// Clearing happens only on a real run whose artifacts folder is a readable, non-empty
		// directory. Entries whose names end in ".backup" are kept.
		if (!buildContext.isDryRun() && artifacts.exists() && artifacts.isDirectory() && artifacts.canRead()
				&& artifacts.listFiles().length > 0) {
			LOG.info(String.format("Clearing out intermediate artifacts from %s", artifacts));
			FileOps fileOps = buildContext.getFileOps();
			for (File f : artifacts.listFiles()) {
				if (!f.getName().endsWith(".backup")) {
					fileOps.rm(Commands.syscmds().privileged(), f);
				}
			}
		}

		LOG.info(String.format("Building Bootstrap-VZ target %s", target.getClass().getName()));

		// Example: a debug, non-dry-run component with pauseOnError runs "./bootstrap-vz --debug
		// --pause-on-error /abs/workspace/<target>.yml". --pause-on-error is added only together
		// with --debug.
		List<String> args = new ArrayList<>();
		args.add("./bootstrap-vz");
		if (buildContext.isDryRun()) {
			args.add("--dry-run");
		}
		if (ctx.getComponent().isDebug()) {
			args.add("--debug");
			if (ctx.getComponent().isPauseOnError()) {
				args.add("--pause-on-error");
			}
		}
		args.add(getManifestFile(ctx).getAbsolutePath());
		try {
			File bootstrapVZDir = getBootstrapVZDir(ctx);
		    LOG.info(String.format("Running bootstrap from %s : %s", bootstrapVZDir, args));
			// The tool runs privileged from inside its own tree, and both stdout and stderr lines
			// go through processOutput.
			Commands.syscmds().privileged()
					.stdout(SystemCommands.ProcessRedirect.PIPE)
					.stderr(SystemCommands.ProcessRedirect.PIPE)
					.dir(bootstrapVZDir)
					.consume(line -> processOutput(line), line -> processOutput(line), args.toArray(new String[0]));
		} catch (IOException ioe) {
			// An IO failure logs the whole manifest before rethrowing, while any other exception
			// is wrapped in an IOException.
			LOG.error("Full manifest is:-\n" + IOUtils.toString(this.getManifestFile(ctx).toURI()));
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e);
		}

		/* Some final post-processing for the target type */
		@SuppressWarnings("unchecked")
		BootstrapVZTargetType<BootstrapVZTarget> targetType = (BootstrapVZTargetType<BootstrapVZTarget>) bootstrapVZTargetTypeRegistry
				.get(target.getName());
		// Post-processing is reached only after the tool run has returned without throwing.
		targetType.postProcess(ctx, target);

	}

	/**
	 * Maps the prefixes "I: ", "W: " and "E: " to info, warn and error, with the prefix stripped.
	 * Perl locale warnings, "locale: Cannot set" lines and blank lines are dropped, other perl
	 * warnings become warn, and anything else is logged at info.
	 */
	private void processOutput(String line) {
		if (line.startsWith("I: "))
			LOG.info("{}", line.substring(3));
		else if (line.startsWith("W: ")) {
			LOG.warn("{}", line.substring(3));
		} else if (line.startsWith("perl: warning: ")) {
			line = line.substring("perl: warning: ".length());
			if (line.startsWith("Setting locale failed.") ||
					line.startsWith("Please check that your locale settings: ") ||
					line.startsWith("Falling back to the standard locale")) {
				// No-op
			} else {
				LOG.warn("{}", line);
			}
		} else if (line.startsWith("E: ")) {
			LOG.error("{}", line.substring(3));
		} else if (!line.startsWith("locale: Cannot set") && !line.trim().equals("")) {
			LOG.info("{}", line);
		}

	}

	@Override
	public void output(ComponentContext<BootstrapVZComponent> ctx) throws IOException {
		BootstrapVZTarget target = ctx.getComponent().getTarget();
		if (target == null) {
			LOG.info(String.format("Component %s has no target, will do no output", ctx.getName()));
			return;
		}
		super.output(ctx);
	}

	@PostConstruct
	private void postConstruct() {
		// After Spring injection, the instance adds itself to the registry's list of component
		// types.
		componentTypeRegistry.getTypes().add(this);
	}

	protected File getBootstrapVZDir(ComponentContext<BootstrapVZComponent> ctx) {
		// The directory comes from the source's last path segment with its extension removed, e.g.
		// "host/x/bootstrap-vz.git" gives workspace/bootstrap-vz and "/opt/bvz" gives
		// workspace/bvz.
		return new File(ctx.getWorkspace(), FilenameUtils.getBaseName(ctx.getComponent().getSource().substring(ctx.getComponent().getSource().lastIndexOf('/') + 1)));
	}

	@Override
	public Class<BootstrapVZComponent> getInstanceClass() {
		return BootstrapVZComponent.class;
	}

	protected File getManifestFile(ComponentContext<BootstrapVZComponent> ctx) {
		// Needs a non-null target, whose name selects both this file and the target type in the
		// registry.
		return new File(ctx.getWorkspace(), ctx.getComponent().getTarget().getName() + ".yml");
	}

}
