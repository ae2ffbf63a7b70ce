/*
 * Exercises !source components end to end. Git, link, file and string parts are fetched into the
 * component workspace, Maven and !deb steps build and package, and outputs copy the results into
 * folders. repo() builds a local git repository of tiny Maven modules through sh() and commit().
 * run() writes a recipe with version 1.2 and a control folder, then calls vmmake with workspace
 * dir/ws and artifacts dir/out. sh() runs git, dpkg-deb, gpg and gpgconf directly and fails the
 * test on any non-zero exit.
 */
package com.sshtools.vmmake.app;

import static com.sshtools.vmmake.app.VMMakeRun.vmmake;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceBuildTest {

	/**
	 * The [[...]] placeholders are filled by the !deb step. The tests expect packageName and the
	 * recipe version 1.2 to show up as Package and Version.
	 */
	static final String CONTROL = """
			Package: [[packageName]]
			Version: [[version]]
			Priority: optional
			Architecture: all
			Maintainer: Test <test@example.com>
			Description: [[description]]
			""";

	@TempDir
	Path dir;

	/**
	 * Reads all merged output before waiting, then asserts exit 0 with that output as the failure
	 * message, and returns it.
	 */
	static String sh(Path cwd, String... cmd) throws Exception {
		var p = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).start();
		var out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/** A git repository in repo/ (branch main) holding tiny Maven modules. */
	Path repo(String... modules) throws Exception {
		// Each module gets one empty class named after its upper-cased name, plus a pom that pins
		// plugin versions and Java 17. The README content "one" is what later checks read through
		// parts.
		var repo = Files.createDirectories(dir.resolve("repo"));
		for (var m : modules) {
			Files.createDirectories(repo.resolve(m + "/src/main/java/t"));
			Files.writeString(repo.resolve(m + "/src/main/java/t/" + m.toUpperCase() + ".java"),
					"package t; public class " + m.toUpperCase() + " {}");
			Files.writeString(repo.resolve(m + "/pom.xml"), """
					<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>%s</artifactId>
					<version>1</version><properties><maven.compiler.release>17</maven.compiler.release>
					<project.build.sourceEncoding>UTF-8</project.build.sourceEncoding></properties>
					<build><plugins><plugin><artifactId>maven-compiler-plugin</artifactId><version>3.13.0</version></plugin>
					<plugin><artifactId>maven-jar-plugin</artifactId><version>3.4.2</version></plugin>
					<plugin><artifactId>maven-surefire-plugin</artifactId><version>3.5.2</version></plugin>
					</plugins></build></project>""".formatted(m));
		}
		Files.writeString(repo.resolve("README"), "one");
		// The branch is named main explicitly because the recipe fetches with #main.
		sh(repo, "git", "init", "-q", "-b", "main");
		commit(repo);
		return repo;
	}

	static void commit(Path repo) throws Exception {
		sh(repo, "git", "add", ".");
		// The identity is passed per command, so no git user configuration is needed.
		sh(repo, "git", "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "c");
	}

	/** Writes the recipe and control folder, then runs vmmake on it with workspace ws and -A out. */
	VMMakeRun run(String components, String... args) throws Exception {
		Files.createDirectories(dir.resolve("control"));
		Files.writeString(dir.resolve("control/control"), CONTROL);
		Files.writeString(dir.resolve("r.yml"), "name: r\nversion: 1.2\ndescription: Test\ncomponents:\n" + components);
		var all = new ArrayList<>(List.of("-w", dir.resolve("ws").toString(), "-A", dir.resolve("out").toString()));
		all.addAll(Arrays.asList(args));
		all.add(dir.resolve("r.yml").toString());
		return vmmake(all.toArray(new String[0]));
	}

	Path ws(String key) {
		return dir.resolve("ws/ComponentContext-" + key + ".tmp");
	}

	@Test
	void partsAreFetchedAndClonesPulledOrRecreated() throws Exception {
		var repo = repo();
		Files.writeString(dir.resolve("local.txt"), "x");
		// %1$s reuses the repository path for a second git part that has no directory, and the
		// checks below find that clone in repo. recreate takes the second argument.
		var recipe = """
				  app:
				    !source
				    parts:
				      - !git
				        source: %s#main
				        directory: src
				        recreate: %s
				      - !git
				        source: %1$s/
				      - !link
				        source: src/README
				        destination: readme
				      - !file
				        source: local.txt
				      - !string
				        source: some text
				    steps:
				      - !install4j {}
				""";
		var run = run(recipe.formatted(repo, false));
		assertEquals(0, run.exit, run.log);
		assertEquals("one", Files.readString(ws("app").resolve("readme")));
		assertTrue(run.log.contains("Part file is provided by " + dir.resolve("local.txt")), run.log);
		// The string part is written to a file whose path is logged. The regex extracts that path
		// (with no spaces) so the file's content can be compared.
		var str = run.log.replaceAll("(?s).*Part string is provided by (\\S+).*", "$1");
		assertEquals("some text", Files.readString(Path.of(str)));

		/* A second run pulls the existing clone, a recreating one clones afresh */
		Files.writeString(repo.resolve("README"), "two");
		commit(repo);
		// The stray file must survive a pull of the existing clone and disappear once recreate is
		// true.
		Files.writeString(ws("app").resolve("src/stray"), "");
		assertEquals(0, run(recipe.formatted(repo, false)).exit);
		assertEquals("two", Files.readString(ws("app").resolve("readme")));
		assertEquals("two", Files.readString(ws("app").resolve("repo/README")));
		assertTrue(Files.exists(ws("app").resolve("src/stray")));
		assertEquals(0, run(recipe.formatted(repo, true)).exit);
		assertFalse(Files.exists(ws("app").resolve("src/stray")));
	}

	@Test
	void clonesBuildsWithMavenPackagesDebAndOutputsIt() throws Exception {
		var repo = repo("a", "b");
		var run = run("""
				  app:
				    !source
				    parts:
				      - !git
				        source: %s
				    steps:
				      - !maven
				        modules: [repo/a, repo/b]
				        phases: [package]
				        minJava: 17
				        repository: local
				        quiet: true
				      - !deb
				        packageName: hello
				        controlDir: control
				        parts:
				          - !buildFile
				            source: repo/a/target/a-1.jar
				            destination: lib/a.jar
				          - !buildFile
				            source: repo/b/target/b-1.jar
				            destination: /usr/share/hello/b.jar
				    outputs:
				      - !package {}
				""".formatted(repo));
		assertEquals(0, run.exit, run.log);
		/* Two modules are aggregated: Maven runs once, in the component workspace */
		assertTrue(run.log.contains("--batch-mode package [" + ws("app") + "]"), run.log);
		// Name built as package_version_arch: hello, recipe version 1.2, and Architecture all from
		// the control file.
		var deb = dir.resolve("out/packages/hello_1.2_all.deb");
		var info = sh(dir, "dpkg-deb", "-I", deb.toString());
		assertTrue(info.contains("Package: hello") && info.contains("Version: 1.2"), info);
		assertFalse(info.contains("conffiles"), info);
		var files = sh(dir, "dpkg-deb", "-c", deb.toString());
		// The relative destination lib/a.jar is placed under /opt/hello, while the absolute one is
		// kept as given.
		assertTrue(files.contains(" ./opt/hello/lib/a.jar\n") && files.contains(" ./usr/share/hello/b.jar\n"), files);
	}

	@Test
	void signsPackageAndChanges() throws Exception {
		var gh = Files.createDirectories(dir.resolve("gnupg"));
		// A temporary homedir with loopback pinentry lets the passphrase come from the command
		// line, without any prompt.
		var gpg = List.of("gpg", "--homedir", gh.toString(), "--batch", "--pinentry-mode", "loopback", "--passphrase", "pw");
		String key;
		try {
			sh(dir, cat(gpg, "--quick-gen-key", "T <t@t>", "ed25519", "sign", "never"));
			Files.writeString(dir.resolve("key.asc"), sh(dir, cat(gpg, "--armor", "--export-secret-keys")));
			// The colon listing's pub record holds the 16-character key ID in its fifth field. The
			// regex keeps the last eight characters, which are passed as key.
			key = sh(dir, cat(gpg, "--with-colons", "--list-keys")).replaceAll("(?s).*pub:[^:]*:[^:]*:[^:]*:\\w{8}(\\w{8}).*", "$1");
		} finally {
			// Kills the agent started for the temporary homedir even if key generation fails.
			sh(dir, "gpgconf", "--homedir", gh.toString(), "--kill", "gpg-agent");
		}
		Files.writeString(dir.resolve("doc.txt"), "doc");
		var run = run("""
				  pkg:
				    !source
				    steps:
				      - !deb
				        packageName: signed
				        controlDir: control
				        signPackage: true
				        signChanges: true
				        keyring: key.asc
				        key: %s
				        passphrase: pw
				        parts:
				          - !file
				            source: doc.txt
				            destination: doc.txt
				""".formatted(key));
		assertEquals(0, run.exit, run.log);
		// ISO-8859-1 maps every byte to a char, so the binary package can be searched for the
		// expected _gpgorigin member.
		assertTrue(Files.readString(ws("pkg").resolve("debs/signed_1.2_all.deb"), java.nio.charset.StandardCharsets.ISO_8859_1).contains("_gpgorigin"));
		assertTrue(Files.readString(ws("pkg").resolve("signed_1.2_all.changes")).startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
	}

	@Test
	void outputsFilterRenameAndNumberOrOverwriteCopies() throws Exception {
		Files.writeString(dir.resolve("doc.txt"), "doc");
		var debs = Files.createDirectories(ws("app").resolve("debs"));
		// Files placed in debs beforehand. The checks show that folder receives neither skip.log
		// nor old.deb.backup, and out/packages receives only the built package.
		for (var f : new String[] { "notes.txt", "old.deb.backup", "skip.log" })
			Files.writeString(debs.resolve(f), f);
		// %% escapes formatted(), leaving renamePattern %c-%f, which the expected names show as
		// the component key, a dash, then the file name.
		var recipe = """
				  app:
				    !source
				    steps:
				      - !deb
				        packageName: p
				        controlDir: control
				        parts:
				          - !file
				            source: doc.txt
				            destination: doc.txt
				    outputs:
				      - !directory
				        location: %s
				        exclude: ['*.log']
				        renamePattern: '%%c-%%f'
				      - !package
				        include: ['*.deb']
				        overwrite: true
				""".formatted(dir.resolve("folder"));
		// Four runs: plain, plain, dry run, and output only. The folder ends with three numbered
		// copies of each file, so the dry run copied nothing, while overwrite keeps a single
		// package.
		for (var args : new String[][] { {}, {}, { "-d" }, { "-p", "output" } })
			assertEquals(0, run(recipe, args).exit);
		assertEquals(Set.of("app-p_1.2_all.deb", "app-notes.txt", "app-p_1.2_all.deb.1", "app-notes.txt.1", "app-p_1.2_all.deb.2",
				"app-notes.txt.2"),
				names(dir.resolve("folder")));
		assertEquals(Set.of("p_1.2_all.deb"), names(dir.resolve("out/packages")));
	}

	static Set<String> names(Path folder) throws Exception {
		try (var l = Files.list(folder)) {
			return l.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	@Test
	void failsOnMissingFileNoMatchingJdkOrMissingControlFolder() throws Exception {
		Files.createDirectories(dir.resolve("mod"));
		Files.writeString(dir.resolve("mod/pom.xml"), "<project/>");
		// Each recipe fragment maps to its expected error, and the loop places the fragment at
		// component indentation.
		var cases = Map.of(
				"parts: [!file {source: nope.txt}]\n    steps: [!install4j {}]", "No such file " + dir.resolve("nope.txt"),
				"parts: [!link {source: " + dir.resolve("mod") + ", destination: mod}]\n    steps: [!maven {phases: [package], minJava: 99}]",
				"No installed JDK meets the requirement (java null, minJava 99",
				"steps: [!deb {packageName: p, controlDir: nosuch}]", "The 'control' attribute doesn't point to a directory");
		for (var c : cases.entrySet()) {
			var run = run("  app:\n    !source\n    " + c.getKey() + "\n");
			assertEquals(1, run.exit, c.getKey());
			assertTrue(run.log.contains(c.getValue()), run.log);
		}
	}

	/**
	 * Appends b to a copy of a, so the shared gpg argument list is left unchanged.
	 */
	static String[] cat(List<String> a, String... b) {
		var l = new ArrayList<>(a);
		l.addAll(Arrays.asList(b));
		return l.toArray(new String[0]);
	}
}
