/*
 * run() writes the recipe to r.yml and calls vmmake with workspace dir/ws, then the extra args,
 * then the recipe path last. Each test checks the exit code and the resolved names in the log.
 */
package com.sshtools.vmmake.app;

import static com.sshtools.vmmake.app.VMMakeRun.vmmake;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** $variables$ and @lang:expression@ in recipes, seen in the "Phase ... for NAME" log lines. */
class RecipeLanguageTest {

	@TempDir
	Path dir;

	VMMakeRun run(String recipe, String... args) throws Exception {
		var file = dir.resolve("r.yml");
		Files.writeString(file, recipe);
		// Three extra slots: -w, its value, and the recipe path at the end.
		var all = new String[args.length + 3];
		all[0] = "-w";
		all[1] = dir.resolve("ws").toString();
		System.arraycopy(args, 0, all, 2, args.length);
		all[all.length - 1] = file.toString();
		return vmmake(all);
	}

	@Test
	void variablesComeFromEverySource() throws Exception {
		var props = dir.resolve("p.properties");
		Files.writeString(props, "q=fromFile\n");
		var r = run("""
				name: vars
				properties:
				  greeting: hello
				  multi: |
				    line1
				    line2
				components:
				  c:
				    !vmbuild
				    name: "$greeting$ $p$ $q$ $vmmake.test.sys$ $components.d.description$ $components.d.kernels$ $timestamp.yyyy$"
				  d:
				    !vmbuild
				    description: ops
				    kernels: [a, b]
				  m:
				    !vmbuild
				    name: |
				      $multi$
				""", "-P", "p=fromP", "-P", "q=fromP", "-f", props.toString(), "-S", "vmmake.test.sys=sys");
		assertEquals(0, r.exit, r.log);
		// Shows every source in one name: a recipe property, -P, the -f file (whose q wins over
		// -P's), -S, another component's fields (a list is joined with ", "), and the current year
		// from timestamp.yyyy.
		assertTrue(r.log.contains("Phase init for hello fromP fromFile sys ops a, b " + Year.now() + " [c]"), r.log);
		assertTrue(r.log.contains("Phase init for line1\nline2\n [m]"), r.log);
	}

	@Test
	void unresolvedAndRecursiveVariablesFail() throws Exception {
		var r = run("""
				name: bad
				components:
				  c:
				    !vmbuild
				    name: $nope$ $nada$ $nope$
				""");
		assertEquals(1, r.exit);
		// $nope$ appears twice but counts once, giving two unresolved names in first-seen order.
		assertTrue(r.log.contains("There are 2 unresolved variables") && r.log.contains("\t$nope$\n\t$nada$\n"), r.log);
		r = run("""
				name: loop
				properties:
				  a: $a$
				""");
		assertEquals(1, r.exit);
		// A property that refers to itself must stop with a depth error rather than loop.
		assertTrue(r.log.contains("vmmake: Variable resolution too deep"), r.log);
	}

	@Test
	void expressionsAreSpelWithApiRoot() throws Exception {
		var r = run("""
				name: expr
				components:
				  a:
				    !vmbuild
				    name: "v@spel:$('version')@"
				  b:
				    !vmbuild
				    name: "@spel:T(java.lang.Math).max(1,2)+''@"
				""", "-P", "version=1.2");
		assertEquals(0, r.exit, r.log);
		// $('version') reads the -P property through the expression root, and T(...) calls a
		// static Java method.
		assertTrue(r.log.contains("Phase init for v1.2 [a]") && r.log.contains("Phase init for 2 [b]"), r.log);
	}
}
