/*
 * Drives vmmake end to end through its command-line options, either in-process through
 * VMMakeRun.vmmake or in a separate JVM through java(), and checks exit codes, log text and the
 * folders left in a JUnit temporary directory. Each test writes recipe YAML with recipe() and
 * points the workspace at dir/ws. It then asserts on ComponentContext-<key>.tmp folders, "Phase
 * ... for" lines and artifacts. The stdin field must be set before java() is called, because
 * java() writes it to the child and closes the child's input before reading any output.
 */
package com.sshtools.vmmake.app;

import static com.sshtools.vmmake.app.VMMakeRun.vmmake;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineOptionsTest {

	/**
	 * Shared four-component recipe. k1's description holds $p$, so the tests expect a run without
	 * -P p=x to fail, k2 is disabled, and k3 and k4 serve the -i and -x filter checks.
	 */
	static final String RECIPE = """
			name: opts
			components:
			  k1:
			    !vmbuild
			    description: $p$
			  k2:
			    !vmbuild
			    enabled: false
			  k3:
			    !vmbuild
			    description: k3
			  k4:
			    !vmbuild
			    description: k4
			""";

	@TempDir
	Path dir;

	/**
	 * Writes text to the named file in dir and returns its path, overwriting any earlier file of
	 * that name.
	 */
	Path recipe(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	/** What the next run in its own JVM reads on standard input. */
	String stdin = "";

	/**
	 * vmmake in its own JVM, as a user starts it, with HOME at dir/home and its temporary files in
	 * dir/tmp. Output is stdout and stderr.
	 */
	record Out(int exit, String log) {
	}

	/**
	 * Builds the child command from the running JVM's executable (or "java" when the handle
	 * reports none) and the test class path, with user.home and java.io.tmpdir under dir so that
	 * config and temporary files land where the tests can look.
	 */
	Out java(String sudoUser, String... args) throws Exception {
		var cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + dir.resolve("home"),
				"-Djava.io.tmpdir=" + Files.createDirectories(dir.resolve("tmp")), VMMake.class.getName()));
		cmd.addAll(List.of(args));
		var pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// An inherited SUDO_USER is removed so that only an explicit sudoUser triggers the
		// elevation refusal tested below.
		pb.environment().remove("SUDO_USER");
		if (sudoUser != null)
			pb.environment().put("SUDO_USER", sudoUser);
		var p = pb.start();
		// Closing the child's input after writing gives it end of input, so a child reading a
		// recipe from standard input stops reading even when stdin is empty.
		try (var in = p.getOutputStream()) {
			in.write(stdin.getBytes());
		}
		// All output is read before waitFor, so the child cannot stall on a full pipe.
		var out = new String(p.getInputStream().readAllBytes());
		return new Out(p.waitFor(), out);
	}

	@Test
	void phasesRunInitFirstTearDownLastAndCleanRemovesWorkspace() throws Exception {
		var r = recipe("r.yml", RECIPE);
		var ws = dir.resolve("ws");
		assertEquals(0, vmmake("-w", ws.toString(), "-P", "p=x", r.toString()).exit);
		assertTrue(Files.isDirectory(ws.resolve("ComponentContext-k1.tmp")));
		// Phases are given as tearDown, clean, init, yet the log must show init, then clean, then
		// tearDown, and no prepare, since it wasn't requested.
		var run = vmmake("-w", ws.toString(), "-P", "p=x", "-p", "tearDown", "-p", "clean", "-p", "init", r.toString());
		assertEquals(0, run.exit, run.log);
		int init = run.log.indexOf("Phase init for"), clean = run.log.indexOf("Phase clean for"),
				tearDown = run.log.indexOf("Phase tearDown for");
		assertTrue(init >= 0 && init < clean && clean < tearDown && !run.log.contains("Phase prepare"), run.log);
		assertFalse(Files.exists(ws.resolve("ComponentContext-k1.tmp")));
	}

	@Test
	void componentsSkippedWhenDisabledOrFiltered() throws Exception {
		var r = recipe("r.yml", RECIPE).toString();
		var ws = dir.resolve("ws").toString();
		// k3 is both included and excluded, and the log shows the exclusion wins, so only k1 runs.
		var run = vmmake("-w", ws, "-P", "p=x", "-i", "k1,k3", "-x", "k3", r);
		assertTrue(run.log.contains("[k1]") && !run.log.contains("[k3]") && !run.log.contains("[k4]"), run.log);
		// With a blank -i and a trailing comma in -x, k1 and k4 still run and k3 does not. k2
		// stays out because it is disabled.
		run = vmmake("-w", ws, "-P", "p=x", "-i", " ", "-x", "k3,", r);
		assertTrue(run.log.contains("Phase tearDown for opts [k1]") && run.log.contains("Phase tearDown for opts [k4]"), run.log);
		assertFalse(run.log.contains("[k2]") || run.log.contains("[k3]"), run.log);
	}

	@Test
	void failingRecipeIsDroppedAndOthersGoOn() throws Exception {
		var bad = recipe("bad.yml", RECIPE);
		var good = recipe("good.yml", RECIPE.replace("$p$", "fine"));
		var run = vmmake("-w", dir.resolve("ws").toString(), bad.toString(), good.toString());
		// Splitting on the message and subtracting one counts its occurrences. bad.yml lacks p and
		// must fail once, while good.yml still reaches tearDown.
		assertEquals(1, run.log.split("Recipe " + bad + " failed during phase").length - 1, run.log);
		assertTrue(run.log.contains("Phase tearDown for opts [k4]"), run.log);
		/* The one recipe left still fails alone, without ending the run */
		var late = recipe("late.yml", RECIPE.replace("$p$", "fine").replace("!vmbuild", "!dockerbuild\n    packages: {names: [./none.deb]}"));
		run = vmmake("-w", dir.resolve("ws").toString(), bad.toString(), late.toString());
		assertTrue(run.log.contains("Recipe " + late + " failed during phase prepare"), run.log);
		assertTrue(run.log.contains("Completed in"), run.log);
	}

	@Test
	void recipeOnStandardInputLeavesNoTemporaryFile() throws Exception {
		// No recipe path is passed, so the recipe comes from standard input. The child's tmp
		// folder must then be empty.
		stdin = RECIPE;
		var run = java(null, "-w", dir.resolve("ws").toString(), "-P", "p=x");
		assertEquals(0, run.exit, run.log);
		assertTrue(run.log.contains("Phase tearDown for opts [k1]"), run.log);
		try (var tmp = Files.list(dir.resolve("tmp"))) {
			assertEquals(List.of(), tmp.toList());
		}
	}

	@Test
	void dryRunDeploysNothingAndArtifactsGoToTheArtifactsFolder() throws Exception {
		var r = recipe("d.yml", """
				name: dk
				components:
				  img:
				    !dockerbuild
				    baseImage: debian:bookworm
				    platforms: [linux/amd64, linux/arm64]
				    outputs:
				      - !directory
				        location: imgs
				""").toString();
		var ws = dir.resolve("ws");
		var out = dir.resolve("out");
		// With -d, the workspace folder is still made but nothing reaches the -A folder. The run
		// without -d then writes the OCI layout under out/imgs.
		var run = vmmake("-d", "-w", ws.toString(), "-A", out.toString(), r);
		assertEquals(0, run.exit, run.log);
		assertTrue(run.log.contains("NOTICE: This is a dry-run"), run.log);
		assertTrue(Files.isDirectory(ws.resolve("ComponentContext-img.tmp")));
		assertFalse(Files.exists(out.resolve("imgs/oci")));
		assertEquals(0, vmmake("-w", ws.toString(), "-A", out.toString(), r).exit);
		assertTrue(Files.isDirectory(out.resolve("imgs/oci/dockerbuild.oci/blobs")));
	}

	@Test
	void configurationFileLogLevelAndDefaultProxy() throws Exception {
		var cfg = Files.createDirectories(dir.resolve("home/.config/vmmake"));
		// The ini file sits under the child's user.home. No -w is passed, so cfgws from the file
		// must be used, and the proxy is taken from it too.
		Files.writeString(cfg.resolve("vmmake.ini"), "proxy = cfg:3128\nworkspace = " + dir.resolve("cfgws") + "\n");
		var r = recipe("r.yml", RECIPE).toString();
		// The default proxy shows in the bootstrap mirror of a bootstrap-vz manifest.
		var px = recipe("px.yml", """
				name: px
				components:
				  px:
				    !bootstrapvz
				    source: %s
				    bootstrapMirror: http://deb.example/debian
				    target: !kvm {}
				""".formatted(Path.of("../stubs/bootstrap-vz").toAbsolutePath().normalize())).toString();
		var manifest = dir.resolve("cfgws/ComponentContext-px.tmp/kvm.yml");
		var run = java(null, "-L", "DEBUG", "-p", "prepare", "-P", "p=x", r, px);
		assertEquals(0, run.exit, run.log);
		assertTrue(run.log.contains("Resolved $p$ as x"), run.log);
		assertTrue(Files.isDirectory(dir.resolve("cfgws/ComponentContext-k1.tmp")));
		assertTrue(Files.readString(manifest).contains("  mirror: http://cfg:3128/deb.example/debian\n"));
		// -D on the command line takes precedence over the configured proxy.
		run = java(null, "-D", "cli:8080", "-p", "prepare", px);
		assertEquals(0, run.exit, run.log);
		assertTrue(Files.readString(manifest).contains("  mirror: http://cli:8080/deb.example/debian\n"));
	}

	@Test
	void sudoRefusedAndStackTraceOnlyWithVerboseExceptions() throws Exception {
		var r = recipe("r.yml", RECIPE).toString();
		var ws = dir.resolve("ws").toString();
		var run = java("someone", "-w", ws, "-P", "p=x", r);
		assertEquals(1, run.exit);
		assertTrue(run.log.contains("vmmake: This application should not be run via elevation"), run.log);
		// Without p the recipe fails to parse. Without -X, no stack frames (lines with a tab and
		// "at") and no DEBUG lines may appear.
		run = java(null, "-w", ws, r);
		assertEquals(1, run.exit);
		assertTrue(run.log.contains("vmmake: Failed to parse project file") && !run.log.contains("\tat "), run.log);
		assertFalse(run.log.contains("DEBUG"), run.log);
		run = java(null, "-X", "-w", ws, r);
		assertEquals(1, run.exit);
		assertTrue(run.log.contains("java.text.ParseException") && run.log.contains("\tat com.sshtools.vmmake"), run.log);
	}

	@Test
	void helpAndVersion() throws Exception {
		var run = java(null, "--help");
		assertEquals(0, run.exit);
		assertTrue(run.log.startsWith("Usage: vmmake") && run.log.contains("--dry-run"), run.log);
		run = java(null, "--version");
		assertEquals(0, run.exit);
		assertTrue(run.log.startsWith("vmmake "), run.log);
	}
}
