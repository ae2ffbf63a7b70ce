/*
 * Starts local storage servers before the tests and shares them across the class: an S3 server
 * under node and a GS server under python3, while azurite and an openssl web server are started
 * only by the tests that need them. A self-signed certificate for the two host names is imported
 * into the trust store that javax.net.ssl.trustStore names, and a jets3t.properties file points S3
 * and GS traffic at the local ports. Each test writes fake artifacts into component img's output
 * folder, writes a recipe holding only outputs, runs vmmake, then inspects the stored files on
 * disk or the servers' logs.
 */
package com.sshtools.vmmake.app;

import static com.sshtools.vmmake.app.VMMakeRun.vmmake;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sshtools.vmmake.tools.GetHypersocketUpdateInfo;

/**
 * Cloud outputs and the update-store lookup against the stand-ins in stubs/servers, reached
 * through the settings in the surefire argLine only. The outputs upload what an earlier build of
 * the dockerbuild component "img" left in its artifacts folder (run with "-p output").
 */
class CloudOutputTest {

	static final Path SERVERS = Path.of("../stubs/servers").toAbsolutePath().normalize();
	/**
	 * Folder of the trust store; run executes here, so the key, certificate and logs land beside
	 * it.
	 */
	static final Path CLOUD = Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent();
	/**
	 * The same encoded value goes to azurite in AZURITE_ACCOUNTS and to the recipe as accessKey,
	 * so both sides agree on the account key.
	 */
	static final String AZURE_KEY = Base64.getEncoder().encodeToString("vmmake-azurite-account-key".getBytes());
	static final byte[] DISK = new byte[1024];
	/**
	 * Every started server, including those started by single tests, so stopStores ends them all.
	 */
	static final List<Process> RUNNING = new ArrayList<>();
	static final Path S3_LOG = CLOUD.resolve("s3.log"), GS_LOG = CLOUD.resolve("gs.log");

	/**
	 * Static, so store contents persist across tests, while dir below is fresh for each test.
	 */
	@TempDir
	static Path stores;
	@TempDir
	Path dir;

	@BeforeAll
	static void startStores() throws Exception {
		// One non-zero byte, so an empty or zero-filled upload fails assertArrayEquals.
		DISK[7] = 42;
		Files.createDirectories(CLOUD);
		// Deleted first so a rerun's keytool import does not fail on the alias already in the
		// store.
		Files.deleteIfExists(CLOUD.resolve("trust.p12"));
		// The certificate lives one day and lists both host names, so TLS host name checks pass
		// for the update store and for azurite.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
				"-days", "1", "-subj", "/CN=stand-ins", "-addext",
				"subjectAltName=DNS:updates.example,DNS:vmmaketest.blob.core.windows.net");
		run("keytool", "-importcert", "-noprompt", "-file", "cert.pem", "-keystore", "trust.p12", "-storepass", "changeit");
		// The GS bucket gimages exists only as this folder, while the S3 server gets images as an
		// argument; nobucket is never created, which gives the 404 cases.
		Files.createDirectories(stores.resolve("gs/gimages"));
		// Port 0 lets each server choose a free port, which start reads back from its log.
		var s3 = start(S3_LOG, stores, Map.of(), "node", SERVERS + "/s3-server.js", stores + "/s3", "0", "images");
		var gs = start(GS_LOG, stores, Map.of(), "python3", SERVERS + "/gs-server.py", stores + "/gs", "0", "GOOGKEY:gsecret");
		// jets3t reads it from the class path, here the test classes folder that holds the hosts file.
		Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")).resolveSibling("jets3t.properties"), """
				s3service.s3-endpoint=127.0.0.1
				s3service.s3-endpoint-http-port=%s
				s3service.https-only=false
				s3service.disable-dns-buckets=true
				gsservice.gs-endpoint=127.0.0.1
				gsservice.gs-endpoint-http-port=%s
				gsservice.https-only=false
				gsservice.disable-dns-buckets=true
				""".formatted(s3, gs));
	}

	@AfterAll
	static void stopStores() throws Exception {
		// All are destroyed before any is awaited, so they stop side by side.
		for (var p : RUNNING)
			p.destroy();
		for (var p : RUNNING)
			p.waitFor();
	}

	static void run(String... cmd) throws Exception {
		assertEquals(0, new ProcessBuilder(cmd).directory(CLOUD.toFile()).inheritIO().start().waitFor());
	}

	/** Starts a stand-in logging to log and returns the port it prints once it listens. */
	static String start(Path log, Path cwd, Map<String, String> env, String... cmd) throws Exception {
		var pb = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
		pb.environment().putAll(env);
		var p = pb.start();
		RUNNING.add(p);
		for (int i = 0; i < 300 && p.isAlive(); i++) {
			var m = Pattern.compile("listen\\w* on \\S+:(\\d+)|ACCEPT").matcher(Files.readString(log));
			if (m.find())
				return m.group(1);
			Thread.sleep(100);
		}
		throw new IllegalStateException(String.join(" ", cmd) + " did not start: " + Files.readString(log));
	}

	void artifacts(String... names) throws Exception {
		// Each name becomes a copy of DISK where an earlier build of img would have left it.
		var out = Files.createDirectories(dir.resolve("ws/ComponentContext-img.tmp/output"));
		for (var name : names)
			Files.write(out.resolve(name), DISK);
	}

	VMMakeRun output(String outputs) throws Exception {
		var recipe = dir.resolve("cloud.yml");
		// indent(6) puts the given list items under outputs:.
		Files.writeString(recipe, "name: cloud\ncomponents:\n  img:\n    !dockerbuild\n    outputs:\n" + outputs.indent(6));
		return vmmake("-w", dir.resolve("ws").toString(), "-p", "output", recipe.toString());
	}

	static List<String> stored(Path root) throws Exception {
		try (var files = Files.walk(root)) {
			// Paths relative to root, sorted, so lists compare regardless of walk order.
			return files.filter(Files::isRegularFile).map(f -> root.relativize(f).toString()).sorted().toList();
		}
	}

	@Test
	void s3UploadsFilteredRenamedArtifactsUnderThePrefixWithTheAcl() throws Exception {
		artifacts("disk.img", "disk.img.backup", "build.log");
		var run = output("""
				- !s3
				  bucket: images/nightly/x
				  accessKey: S3RVER
				  secretKey: S3RVER
				  acl: publicRead
				  renamePattern: "%c-%f"
				  exclude: ["*.log"]
				- !amazon {}
				- !iso {}
				""");
		assertEquals(0, run.exit, run.log);
		var bucket = stores.resolve("s3/images");
		// The server keeps metadata files beside each object, so only _S3rver_object files are
		// counted: the .log file is excluded, the backup is dropped, and disk.img is renamed to
		// img-disk.img by "%c-%f".
		assertEquals(List.of("nightly/x/img-disk.img._S3rver_object"),
				stored(bucket).stream().filter(f -> f.endsWith("_S3rver_object")).toList());
		assertArrayEquals(DISK, Files.readAllBytes(bucket.resolve("nightly/x/img-disk.img._S3rver_object")));
		assertEquals("public-read", Files.readString(bucket.resolve("nightly/x/img-disk.img._S3rver_acl")));
	}

	@Test
	void gsUploadsIncludedArtifactsButNoBackups() throws Exception {
		artifacts("disk.img", "disk.img.backup", "build.log");
		var run = output("""
				- !gS
				  bucket: gimages/nightly
				  accessKey: GOOGKEY
				  secretKey: gsecret
				  acl: authenticatedRead
				  include: ["*.img*"]
				""");
		assertEquals(0, run.exit, run.log);
		var bucket = stores.resolve("gs/gimages");
		// include matches disk.img.backup too, yet only disk.img and the .acl file the server
		// writes for it are stored.
		assertEquals(List.of("nightly/disk.img", "nightly/disk.img.acl"), stored(bucket));
		assertArrayEquals(DISK, Files.readAllBytes(bucket.resolve("nightly/disk.img")));
		assertEquals("authenticated-read", Files.readString(bucket.resolve("nightly/disk.img.acl")));
	}

	@Test
	void storesSkipWithoutArtifactsAndRefuseBadCredentialsAndMissingBuckets() throws Exception {
		var s3 = "- !s3\n  bucket: %s\n  accessKey: %s\n  secretKey: S3RVER\n";
		var gs = "- !gS\n  bucket: %s\n  accessKey: GOOGKEY\n  secretKey: %s\n";
		var none = output(s3.formatted("images", "S3RVER") + gs.formatted("gimages", "gsecret"));
		assertEquals(0, none.exit, none.log);
		// Split pieces minus one counts the message, e.g. two occurrences followed by more text
		// give three pieces.
		assertEquals(2, none.log.split("Skipping output, no artificts").length - 1, none.log);

		artifacts("disk.img");
		// Each refusal shows as the status of the last request in the store's log.
		for (var refused : List.of(List.of(s3.formatted("images", "NOSUCHKEY"), S3_LOG, " 403 "),
				List.of(s3.formatted("nobucket/x", "S3RVER"), S3_LOG, " 404 "),
				List.of(gs.formatted("gimages", "wrong"), GS_LOG, " 403 "),
				List.of(gs.formatted("nobucket/x", "gsecret"), GS_LOG, " 404 "))) {
			// The inner lists mix String and Path, so each element is cast back to its type.
			var run = output((String) refused.get(0));
			assertEquals(1, run.exit, run.log);
			assertTrue(run.log.contains("Failed to upload to S3."), run.log);
			var log = Files.readAllLines((Path) refused.get(1));
			// A refused request must be the last line of that store's log, with 403 for bad
			// credentials and 404 for a missing bucket.
			assertTrue(log.get(log.size() - 1).contains((String) refused.get(2)), log.toString());
		}
	}

	@Test
	void azureStorageUploadsPageBlobsToAPublicContainer() throws Exception {
		// Azurite accepts only the account and key in AZURITE_ACCOUNTS and serves TLS with the
		// certificate made above.
		start(CLOUD.resolve("azurite.log"), stores, Map.of("AZURITE_ACCOUNTS", "vmmaketest:" + AZURE_KEY), SERVERS + "/node_modules/.bin/azurite-blob",
				"--blobHost", "127.0.0.3", "--blobPort", "443", "--cert", CLOUD + "/cert.pem", "--key",
				CLOUD + "/key.pem", "-l", stores + "/azurite", "--disableTelemetry", "--skipApiVersionCheck");
		artifacts("disk.img");
		var azure = "- !azureStorage\n  account: vmmaketest\n  container: images\n  makePublic: true\n  accessKey: ";
		// A wrong key must fail the run before the right key is tried on the same artifact.
		var refused = output(azure + Base64.getEncoder().encodeToString("wrong".getBytes()));
		assertEquals(1, refused.exit, refused.log);
		assertTrue(refused.log.contains("Could not output to Azure."), refused.log);

		var run = output(azure + AZURE_KEY);
		assertEquals(0, run.exit, run.log);
		// Read without credentials: only a public container answers.
		var blob = (HttpURLConnection) new URL("https://vmmaketest.blob.core.windows.net/images/disk.img").openConnection();
		assertArrayEquals(DISK, blob.getInputStream().readAllBytes());
		assertEquals("PageBlob", blob.getHeaderField("x-ms-blob-type"));
	}

	@Test
	void updateInfoFindsTheVersionOfANamedResource() throws Exception {
		// openssl s_server -WWW serves files relative to its working directory www, so this JSON
		// answers the path updates/api/store/private.
		Files.writeString(Files.createDirectories(stores.resolve("www/updates/api/store")).resolve("private"),
				"{\"resources\":[{\"name\":\"other\",\"version\":\"0.1\"},{\"name\":\"vmmake\",\"version\":\"1.2.3\"}]}");
		start(CLOUD.resolve("update-store.log"), stores.resolve("www"), Map.of(), "openssl", "s_server", "-WWW", "-accept", "127.0.0.2:443", "-cert", CLOUD + "/cert.pem",
				"-key", CLOUD + "/key.pem");
		// getVersion must pick the entry named vmmake out of the two, and a name in no entry
		// throws IllegalArgumentException.
		assertEquals("1.2.3", GetHypersocketUpdateInfo.getVersion("vmmake"));
		assertThrows(IllegalArgumentException.class, () -> GetHypersocketUpdateInfo.getVersion("unknown"));
	}
}
