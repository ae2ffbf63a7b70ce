/*
 * Runs vmmake end to end on a one-component recipe, given either as a temp file or on standard
 * input, and checks the exit code and the phase lines in the captured log. Two cases change the
 * recipe text to force a failure: an unknown YAML tag, and a dockerbuild component with
 * failOnError false. Each of these must give exit code 1.
 */
package com.sshtools.vmmake.app;

import static com.sshtools.vmmake.app.VMMakeRun.vmmake;
import static com.sshtools.vmmake.app.VMMakeRun.vmmakeStdin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VMMakeTest {

	/**
	 * The description refers to the greeting property through $greeting$.
	 */
	static final String RECIPE = """
			name: example
			properties:
			  greeting: hello
			components:
			  base:
			    !vmbuild
			    description: $greeting$ world
			    outputs:
			      - !directory
			        location: vms
			""";

	@TempDir
	Path dir;

	static void assertPhasesRan(VMMakeRun run) {
		// The log is the failure message, so a failed run shows its whole output.
		assertEquals(0, run.exit, run.log);
		for (var phase : new String[] { "init", "prepare", "build", "output", "tearDown" })
			assertTrue(run.log.contains("Phase " + phase + " for example [base]"), phase);
	}

	@Test
	void runsRecipeFileThroughAllPhases() throws Exception {
		var recipe = dir.resolve("example.yml");
		Files.writeString(recipe, RECIPE);
		var run = vmmake("-w", dir.resolve("ws").toString(), "-A", dir.resolve("out").toString(), recipe.toString());
		assertPhasesRan(run);
		// The base component leaves a ComponentContext-base.tmp directory in the workspace given
		// with -w.
		assertTrue(Files.isDirectory(dir.resolve("ws/ComponentContext-base.tmp")));
	}

	@Test
	void runsRecipeFromStandardInput() throws Exception {
		assertPhasesRan(vmmakeStdin(RECIPE, "-w", dir.resolve("ws").toString()));
	}

	@Test
	void recordedComponentErrorGivesExitCodeOne() throws Exception {
		var recipe = dir.resolve("err.yml");
		// With failOnError false the error is recorded rather than thrown, and the log must list
		// it as entry 1.
		Files.writeString(recipe, RECIPE.replace("!vmbuild", "!dockerbuild\n    imageName: '!!!'\n    failOnError: false"));
		var run = vmmake("-w", dir.resolve("ws").toString(), recipe.toString());
		assertEquals(1, run.exit);
		// (?s) lets .* match across line breaks in the log.
		assertTrue(run.log.matches("(?s).*  1: +dockerbuild Image name resolves to an empty value\\..*"), run.log);
	}

	@Test
	void unknownTagFailsWithExitCodeOne() throws Exception {
		var recipe = dir.resolve("bad.yml");
		Files.writeString(recipe, RECIPE.replace("!vmbuild", "!nosuch"));
		var run = vmmake("-w", dir.resolve("ws").toString(), recipe.toString());
		assertEquals(1, run.exit);
		assertTrue(run.log.contains("!nosuch"), run.log);
	}
}
