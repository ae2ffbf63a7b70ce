/*
 * Runs !debianlive components through vmmake and checks what lands in each component workspace:
 * live-build config, package lists, apt archives, chroot includes and preseed files. A full build
 * also moves the ISO into the artifacts folder. run() writes live.yml with two apt repositories
 * plus the given components, then calls vmmake with workspace dir/ws and artifacts dir/out. ws(),
 * read(), lb() and preseed() read results back from ComponentContext-<key>.tmp. Setting the
 * project field before run() prepends top-level lines such as arch to the recipe.
 */
package com.sshtools.vmmake.app;

import static com.sshtools.vmmake.app.VMMakeRun.vmmake;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * !debianlive through vmmake with the real live-build (lb clean, lb config) and, for lb build, the
 * stand-in in stubs/bin.
 */
class DebianLiveTest {

	/**
	 * Armored public key placed under the extra repository's key: block. Each line already carries
	 * the indent that puts it inside the YAML block scalar.
	 */
	static final String KEY = """
			      -----BEGIN PGP PUBLIC KEY BLOCK-----

			      mDMEayRs1RYJKwYBBAHaRw8BAQdA+T1X6hXp4u0jDb7v4JKFkHwUW7lP5BPRokkJ
			      6nfY+Pq0HVRlc3QgUmVwbyA8cmVwb0BleGFtcGxlLnRlc3Q+iJAEExYIADgWIQRu
			      ty9Jt0LjpmV7ujl9WNjUWFZWzwUCayRs1QIbAwULCQgHAgYVCgkICwIEFgIDAQIe
			      AQIXgAAKCRB9WNjUWFZWzzIyAQCsvrkfE2fQxqSCaO2bfH0rEVV93NSWsOG3Dyu/
			      W+qBjAEAl23LLwjjqoX0TTnRS7PlZy4mDduKMlEYQrS8q0LLEgw=
			      =9j2Z
			      -----END PGP PUBLIC KEY BLOCK-----
			""";

	@TempDir
	Path dir;

	/** Top-level recipe lines the next run adds before the name. */
	String project = "";

	/**
	 * The template takes project first, then KEY inside key: |, then the components indented by
	 * two spaces. KEY ends in a newline, so the preferences line after it starts on its own line.
	 * Only extra has a key and pin, which lets the tests tell its files apart from those of other.
	 */
	VMMakeRun run(String components, String... args) throws Exception {
		var recipe = dir.resolve("live.yml");
		Files.writeString(recipe, """
				%sname: myproj
				publisher: Acme
				repositories:
				  - !apt
				    name: extra
				    spec: deb http://extra.test/debian bookworm main
				    key: |
				%s    preferences:
				      - Package: "*"
				        Pin-Priority: 100
				  - !apt
				    name: other
				    spec: deb http://other.test/debian bookworm main
				components:
				%s""".formatted(project, KEY, components.indent(2)));
		// Four slots hold -w, -A and their values, then come args, with the recipe path last. For
		// two args that is seven entries with the recipe at index 6.
		var all = new String[args.length + 5];
		System.arraycopy(new String[] { "-w", dir.resolve("ws").toString(), "-A", dir.resolve("out").toString() }, 0, all, 0, 4);
		System.arraycopy(args, 0, all, 4, args.length);
		all[all.length - 1] = recipe.toString();
		return vmmake(all);
	}

	/**
	 * ws(key, "") gives the component workspace folder itself.
	 */
	Path ws(String key, String file) {
		return dir.resolve("ws/ComponentContext-" + key + ".tmp/" + file);
	}

	String read(String key, String file) throws Exception {
		return Files.readString(ws(key, file));
	}

	/** What lb config wrote. */
	String lb(String key) throws Exception {
		// Joins the four files lb config writes, so one contains() finds an LB_ variable whichever
		// file holds it.
		return read(key, "config/common") + read(key, "config/bootstrap") + read(key, "config/chroot") + read(key, "config/binary");
	}

	String preseed(String key) throws Exception {
		var p = read(key, "config/debian-installer/preseed.cfg");
		// The preseed must exist twice with identical text: once in the installer config and once
		// under the binary includes at install/preseed.cfg.
		assertEquals(p, read(key, "config/includes.binary/install/preseed.cfg"));
		return p;
	}

	@Test
	void prepareWritesConfigPackagesArchivesFilesAndPreseeds() throws Exception {
		// Each file holds its own relative path as content, so later checks can tell which source
		// was copied where.
		for (var f : new String[] { "banner.png", "splash.png", "hello.txt", "setup.sh", "pkg/tool.deb" }) {
			Files.createDirectories(dir.resolve(f).getParent());
			Files.writeString(dir.resolve(f), f);
		}
		// Loopback server on a free port that answers every path with the three bytes "web". It
		// serves the remote .deb named in packages.
		var http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write("web".getBytes());
			ex.close();
		});
		http.start();
		VMMakeRun run;
		try {
			run = run("""
					img:
					  !debianlive
					  name: myimg
					  useBackports: true
					  label: MYLABEL
					  binaryImage: iso
					  installerDistribution: bullseye
					  bootstrapMirror: http://mirror.test/debian
					  buildMirror: http://mirror.test/debian
					  mirror: http://binary.test/debian
					  kernels: [amd64, rt-amd64]
					  hostname: myhost
					  defaultLocale: en_GB
					  rootPassword: "*"
					  askForRootPassword: false
					  askForUserAccount: false
					  autoInstallGrubIfOnlyOS: true
					  legacyNetDeviceNames: true
					  bootsplash: splash.png
					  banner: banner.png
					  chrootPreseed: [chroot line]
					  binaryPreseed: [binary line]
					  commands: {boot: echo booted, install: echo installed}
					  installers: {names: ["bash:setup.sh"]}
					  packages:
					    names: [vim, pkg/tool.deb, "http://127.0.0.1:%d/net.deb"]
					    build: [extra, "!other"]
					    image: [extra]
					  files:
					    create: [{path: /opt/app, permissions: "750", group: nogroup}]
					    copy: [{source: hello.txt, target: /opt/app/hello.txt, permissions: "600", owner: nobody}]
					  content: [{destination: /etc/motd, content: Welcome, mode: "600"}]
					""".formatted(http.getAddress().getPort()), "-p", "prepare");
		} finally {
			// Stopped in finally so that a failing run cannot leave the port bound.
			http.stop(0);
		}
		assertEquals(0, run.exit, run.log);
		var lb = lb("img");
		// LB_DISTRIBUTION is expected as bookworm even though installerDistribution is bullseye,
		// which must appear only as the installer distribution. The apt proxy is empty because no
		// proxy is given.
		for (var v : new String[] { "LB_IMAGE_NAME=\"myimg\"", "LB_BACKPORTS=\"true\"", "LB_DISTRIBUTION=\"bookworm\"",
				"LB_ARCHIVE_AREAS=\"main non-free-firmware\"", "LB_MIRROR_BOOTSTRAP=\"http://mirror.test/debian\"",
				"LB_MIRROR_CHROOT=\"http://mirror.test/debian\"", "LB_MIRROR_BINARY=\"http://binary.test/debian\"",
				"LB_LINUX_PACKAGES=\"linux-image-amd64 linux-headers-amd64 linux-image-rt-amd64 linux-headers-rt-amd64\"",
				"LB_IMAGE_TYPE=\"iso\"", "LB_ISO_VOLUME=\"MYLABEL\"", "LB_ISO_APPLICATION=\"myproj\"", "LB_ISO_PUBLISHER=\"Acme\"",
				"LB_BOOTAPPEND_LIVE=\"boot=live config username=root hostname=myhost\"", "LB_APT_HTTP_PROXY=\"\"",
				"LB_DEBIAN_INSTALLER_DISTRIBUTION=\"bullseye\"", "LB_DEBIAN_INSTALLER_PRESEEDFILE=\"preseed.cfg\"" })
			assertTrue(lb.contains(v), v);

		// Only vim reaches the package list. The local and remote .deb files are copied into the
		// chroot and installed by the preseed late command instead.
		assertEquals("vim\n", read("img", "config/package-lists/img.list.chroot"));
		assertEquals("debian-installer-launcher\n", read("img", "config/package-lists/installer.list.chroot"));
		// "!other" in build leaves other's line commented out for the chroot. Because other is
		// absent from image, it gets no binary list.
		assertEquals("#deb http://other.test/debian bookworm main\n", read("img", "config/archives/other.list.chroot"));
		assertFalse(Files.exists(ws("img", "config/archives/other.list.binary")));
		for (var t : new String[] { "chroot", "binary" }) {
			assertEquals("deb http://extra.test/debian bookworm main\n", read("img", "config/archives/extra.list." + t));
			assertEquals("Package: *\nPin-Priority: 100\n\n", read("img", "config/archives/extra.pref." + t));
			// Checks the first byte rather than an armor header, which shows the key is stored in
			// binary form.
			assertEquals((byte) 0x98, Files.readAllBytes(ws("img", "config/archives/extra.key." + t))[0], "binary key");
		}

		var chroot = "config/includes.chroot/";
		// Permissions 750 become rwxr-x--- and 600 become rw-------. The named owner and group
		// must resolve on the test host.
		assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(ws("img", chroot + "opt/app"))));
		assertEquals("nogroup", Files.getAttribute(ws("img", chroot + "opt/app"), "posix:group").toString());
		assertEquals("nobody", Files.getOwner(ws("img", chroot + "opt/app/hello.txt")).getName());
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(ws("img", chroot + "opt/app/hello.txt"))));
		assertEquals("Welcome", read("img", chroot + "etc/motd"));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(ws("img", chroot + "etc/motd"))));
		assertEquals("setup.sh", read("img", chroot + "usr/share/installers/setup.sh"));
		// Local packages go to usr/share/installer under their file name, while installer scripts
		// go to usr/share/installers.
		assertEquals("pkg/tool.deb", read("img", chroot + "usr/share/installer/tool.deb"));
		assertEquals("#!/bin/bash\necho booted\n", read("img", chroot + "lib/live/config/0065-vmmake"));
		assertEquals("banner.png", read("img", "config/includes.installer/usr/share/graphics/logo_installer.png"));
		assertEquals("splash.png", read("img", "config/includes.binary/isolinux/splash.png"));
		assertEquals("chroot line\n", read("img", "config/preseed/vmplatform.chroot.cfg"));
		assertEquals("binary line\n", read("img", "config/preseed/vmplatform.binary.cfg"));

		var p = preseed("img");
		// The downloaded package gets a generated pkgN.deb name. The regex pulls that path out of
		// the late command, so its content, "web", can be read from the chroot tree.
		var net = p.replaceAll("(?s).*in-target dpkg -i (/usr/share/installer/pkg\\d+\\.deb).*", "$1");
		assertEquals("web", read("img", chroot + net));
		// With rootPassword "*", the preseed must open with two root-password lines carrying the
		// same non-space token, enforced by the \1 back-reference. The token itself is not
		// checked.
		assertTrue(p.matches("(?s)d-i passwd/root-password password (\\S+)\nd-i passwd/root-password-again password \\1\n.*"), p);
		for (var l : new String[] { "d-i passwd/make-user boolean false", "d-i debian-installer/locale string en_GB",
				"d-i hw-detect/load_firmware boolean true", "d-i netcfg/get_hostname string myhost",
				"d-i grub-installer/only_debian boolean true",
				"d-i debian-installer/add-kernel-opts string net.ifnames=0 biosdevname=0",
				"d-i preseed/late_command string \\", "in-target dpkg -i /usr/share/installer/tool.deb ; \\",
				"in-target /usr/share/installers/setup.sh ; \\", "in-target rm -f /usr/share/installers/setup.sh ; \\",
				"in-target /usr/share/installers/vmmake-install.sh ; \\", "in-target passwd -d root" })
			assertTrue(p.contains("\n" + l + "\n"), l);
		assertTrue(p.contains("\necho -e 'source /etc/network/interfaces.d/*"), p);
	}

	@Test
	void preseedAccountBranches() throws Exception {
		// The components differ only in account settings: userask keeps the user prompt, rootonly
		// drops both prompts and sets free, and admin and adminpw name a user with and without a
		// password.
		var run = run("""
				userask: !debianlive {askForRootPassword: false}
				rootonly: !debianlive {askForRootPassword: false, askForUserAccount: false, free: true}
				admin: !debianlive {askForRootPassword: false, askForUserAccount: false, adminUsername: ops, adminPassword: "*"}
				adminpw: !debianlive {askForRootPassword: false, askForUserAccount: false, adminUsername: ops}
				""", "-p", "prepare");
		assertEquals(0, run.exit, run.log);
		// When a user account is asked for, root login is turned off first, and the locale
		// defaults to en_US.
		assertTrue(preseed("userask").startsWith("d-i passwd/root-login boolean false\nd-i debian-installer/locale string en_US\n"));
		var p = preseed("rootonly");
		// Empty root-password values. With free set, neither make-user nor firmware loading
		// appears.
		assertTrue(p.startsWith("d-i passwd/root-password password\nd-i passwd/root-password-again password\n"), p);
		assertFalse(p.contains("make-user") || p.contains("load_firmware"), p);
		p = preseed("admin");
		assertTrue(p.startsWith("d-i passwd/root-login boolean false\nd-i passwd/make-user boolean true\n"
				+ "d-i passwd/user-fullname string ops\nd-i passwd/username string ops\n"), p);
		assertNotEquals("", p.replaceAll("(?s).*user-password password (\\S*)\n.*", "$1"));
		// The late command must end by clearing the admin user's password.
		assertTrue(p.endsWith("\nin-target passwd -d ops\n"), p);
		// Without adminPassword, the user password is expected to equal the username, ops.
		assertTrue(preseed("adminpw").contains("\nd-i passwd/user-password password ops\n"));
	}

	@Test
	void proxyModesAndArchiveAreas() throws Exception {
		// One -D proxy, three modes. http sets only the apt proxy. prefixed puts the proxy in
		// front of each mirror and leaves the apt proxy empty. With no proxyMode, both are
		// expected.
		var run = run("""
				http: !debianlive {proxyMode: http, distribution: bullseye}
				prefixed: !debianlive {proxyMode: prefixed, free: true, bootstrapMirror: "http://mirror.test/debian", buildMirror: "http://build.test/debian"}
				auto: !debianlive {distribution: buster, free: true, bootstrapMirror: "http://mirror.test/debian", buildMirror: "http://build.test/debian"}
				""", "-D", "proxy.test:3128", "-p", "prepare");
		assertEquals(0, run.exit, run.log);
		var lb = lb("http");
		assertTrue(lb.contains("LB_APT_HTTP_PROXY=\"http://proxy.test:3128\""), lb);
		// Areas depend on distribution and free: bullseye non-free gives main contrib non-free,
		// prefixed with free gives main, buster free gives main contrib, and the first test's
		// default gives main non-free-firmware.
		assertTrue(lb.contains("LB_ARCHIVE_AREAS=\"main contrib non-free\""), lb);
		assertFalse(lb.contains("proxy.test:3128/"), lb);
		lb = lb("prefixed");
		assertTrue(lb.contains("LB_APT_HTTP_PROXY=\"\""), lb);
		assertTrue(lb.contains("LB_ARCHIVE_AREAS=\"main\""), lb);
		assertTrue(lb.contains("LB_MIRROR_BOOTSTRAP=\"http://proxy.test:3128/mirror.test/debian\""), lb);
		assertTrue(lb.contains("LB_MIRROR_CHROOT=\"http://proxy.test:3128/build.test/debian\""), lb);
		lb = lb("auto");
		assertTrue(lb.contains("LB_APT_HTTP_PROXY=\"http://proxy.test:3128\""), lb);
		assertTrue(lb.contains("LB_ARCHIVE_AREAS=\"main contrib\""), lb);
		assertTrue(lb.contains("LB_MIRROR_BOOTSTRAP=\"http://proxy.test:3128/mirror.test/debian\""), lb);
		assertTrue(lb.contains("LB_MIRROR_CHROOT=\"http://proxy.test:3128/build.test/debian\""), lb);
	}

	@Test
	void buildMovesIsoIntoArtifactsAndOutputCopiesIt() throws Exception {
		var recipe = "live: !debianlive {name: myimg, commands: {boot: echo hi}}\n";
		// No -p is given, so the run goes through build and output, unlike the prepare-only tests.
		var run = run(recipe);
		assertEquals(0, run.exit, run.log);
		// The ISO is named after name: myimg. It must be in out and in the workspace output
		// folder, with no .iso left at the workspace top level.
		assertTrue(Files.size(dir.resolve("out/myimg.iso")) > 0);
		assertTrue(Files.exists(ws("live", "output/myimg.iso")));
		try (var files = Files.list(ws("live", ""))) {
			assertFalse(files.anyMatch(f -> f.toString().endsWith(".iso")));
		}
		// A rebuild in the same workspace with arch: aarch64 must succeed and switch
		// LB_ARCHITECTURE to arm64.
		project = "arch: aarch64\n";
		run = run(recipe);
		assertEquals(0, run.exit, "again in the same workspace, for arm64: " + run.log);
		assertTrue(lb("live").contains("LB_ARCHITECTURE=\"arm64\""));
	}

	@Test
	void errorsFailTheirComponent() throws Exception {
		Files.writeString(dir.resolve("banner.gif"), "gif");
		// The test expects all four components' errors in one log, with exit 1 overall.
		var run = run("""
				norepo: !debianlive {failOnError: false, packages: {build: [nosuch]}}
				gif: !debianlive {failOnError: false, banner: banner.gif}
				nobanner: !debianlive {failOnError: false, banner: missing.png}
				noproxy: !debianlive {failOnError: false, proxyMode: prefixed, proxy: proxy.test, bootstrapMirror: "http://mirror.test/debian"}
				""", "-p", "prepare");
		assertEquals(1, run.exit);
		for (var m : new String[] { "Specified repository 'nosuch' (for type 'chroot') does not exist", "banner.gif must be a PNG file",
				"Cannot find installer banner image " + dir.resolve("missing.png"), "Build Mirror must be specifed when proxy mode is prefixed" })
			assertTrue(run.log.contains(m), m);
	}
}
