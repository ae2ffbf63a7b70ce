/*
 * Runs Maven as an external process for a MavenBuildStep. process chooses module directories:
 * either the named ones, or every workspace subdirectory that has a pom.xml. With aggregation on
 * and two or more modules, it writes a pom.xml listing them in the parent workspace and builds
 * once there; otherwise it builds each module in turn. doModule builds the mvn command, sets
 * JAVA_HOME from the JVM matching the step's requirements, copies output to standard out, and
 * throws IOException on a nonzero exit or interruption.
 */
package com.sshtools.vmmake.source;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MavenBuildStepType extends AbstractBuildStepType<MavenBuildStep> {

	final static Logger LOG = LoggerFactory.getLogger(MavenBuildStepType.class.getName());

	public MavenBuildStepType() {
		super("maven");
	}

	@Override
	public Class<MavenBuildStep> getInstanceClass() {
		return MavenBuildStep.class;
	}

	@Override
	public void process(SourceBuildStepContext<MavenBuildStep> ctx) throws IOException {

		List<File> modules = new ArrayList<>();
		// Named modules are taken without checking they exist; doModule later skips any without a
		// pom.xml.
		if (ctx.getComponent().getModules() != null) {
			LOG.info(String.format("Doing restricted build of the modules %s", ctx.getComponent().getModules()));
			for (String moduleName : ctx.getComponent().getModules()) {
				modules.add(new File(ctx.getParent().getWorkspace(), moduleName));
			}
		} else {
			// Only immediate subdirectories are scanned, and order follows listFiles.
			for (File file : ctx.getWorkspace().listFiles()) {
				if (file.isDirectory() && new File(file, "pom.xml").exists()) {
					modules.add(file);
				}
			}
		}

		// A single module is built directly even with aggregate on; for example one module "core"
		// runs mvn inside core, while "core" and "web" run once from the generated aggregate POM.
		if (modules.size() >= 2 && ctx.getComponent().isAggregate()) {
			File aggregatePom = new File(ctx.getParent().getWorkspace(), "pom.xml");
			try (PrintWriter pw = new PrintWriter(new FileWriter(aggregatePom))) {
				pw.println("<project xmlns=\"http://maven.apache.org/POM/4.0.0\" "
						+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
						+ "xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">");
				pw.println("<modelVersion>4.0.0</modelVersion>");
				pw.println("<artifactId>virtuoso-build</artifactId>");
				pw.println("<groupId>virtuoso-build</groupId>");
				pw.println("<version>1.0.0</version>");
				pw.println("<packaging>pom</packaging>");
				pw.println("<name>Virtuoso Aggregate Build</name>");
				pw.println("<modules>");
				for (File file : modules) {
					String workspacePath = ctx.getParent().getWorkspace().getAbsolutePath();
					String path = file.getAbsolutePath();
					// Paths inside the workspace become relative by dropping the workspace path
					// and its separator, e.g. workspace /w and module /w/core give "core"; any
					// other path is written absolute.
					if (path.startsWith(workspacePath)) {
						path = path.substring(workspacePath.length() + 1);
					}
					pw.println("<module>" + path + "</module>");
				}
				pw.println("</modules>");
				pw.println("</project>");
			}

			doModule(ctx, ctx.getParent().getWorkspace());

		} else {
			for (File module : modules) {
				doModule(ctx, module);
			}
		}
	}

	protected void doModule(SourceBuildStepContext<MavenBuildStep> ctx, File module) throws IOException {

		File pom = new File(module, "pom.xml");
		// A directory without pom.xml is logged and skipped, not treated as an error.
		if (pom.exists()) {
			MavenBuildStep component = ctx.getComponent();
			LOG.info(String.format("Running Maven %s on %s", component.getPhases(), module));

			List<String> args = new ArrayList<String>();
			args.add("mvn");
			if (!component.isTest()) {
				args.add("-DskipTests");
			}
			for (Map.Entry<String, String> property : component.getProperties().entrySet()) {
				args.add(String.format("-D%s=%s", property.getKey(), property.getValue()));
			}

			// The local case falls to default and adds no maven.repo.local, so Maven uses its own
			// default location.
			switch (component.getRepository()) {
			case share: {
				// Under the root workspace, so every step and module in the run shares one
				// repository.
				File m2 = new File(ctx.getRootContext().getWorkspace(), "m2-repo");
				LOG.info(String.format("Using Maven repository %s", m2));
				args.add(String.format("-Dmaven.repo.local=%s", m2));
				break;
			}
			case build: {
				// Under this step's own workspace, so the step's downloads are kept apart from
				// other steps.
				File m2 = new File(ctx.getWorkspace(), "m2-repo");
				LOG.info(String.format("Using Build Maven repository %s", m2));
				args.add(String.format("-Dmaven.repo.local=%s", m2));
				break;
			}
			default:
				LOG.info("Using default local Maven repository");
				break;
			}

			if (component.getThreads() > 0) {
				args.add("-T");
				args.add(String.valueOf(component.getThreads()));
			}

			if (component.isQuiet()) {
				args.add("--quiet");
			}

			args.add("--batch-mode");

			// Phases go last so every option above comes before them on the command line.
			args.addAll(component.getPhases());

			ProcessBuilder builder = new ProcessBuilder(args);

			// Set JAVA_HOME to what we need
			JVM jvm = JVM.getJVM(component);
			String jvmPath = jvm.getPath();

			LOG.info(String.format("Running Maven: %s [%s] (%s)", String.join(" ", args), module, jvmPath));
			// Merging stderr into stdout leaves one stream to drain, so the copy below reads all
			// output.
			builder.redirectErrorStream(true);
			builder.directory(module);
			builder.environment().put("JAVA_HOME", jvmPath);
			// A dumb terminal setting, passed together with --batch-mode above.
			builder.environment().put("TERM", "dumb");

			Process process = builder.start();
			// The copy blocks until Maven closes its output, and draining it before waitFor keeps
			// a full output buffer from stalling the process.
			IOUtils.copy(process.getInputStream(), System.out);
			try {
				if (process.waitFor() != 0) {
					throw new IOException(String.format("Maven exited with code %d.", process.exitValue()));
				}
			} catch (InterruptedException ie) {
				throw new IOException("Interrupted.", ie);
			}

		} else {
			LOG.info(String.format("%s does not look like a Maven module.", module));
		}
	}

	@Override
	public void tearDown(SourceBuildStepContext<MavenBuildStep> ctx) throws IOException {
	}
}
