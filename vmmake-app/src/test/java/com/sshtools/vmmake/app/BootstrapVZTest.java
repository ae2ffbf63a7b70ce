/*
 * Runs vmmake end to end on a recipe written into a fresh temporary folder, one test per target.
 * Each test may first change the fields source or options, then calls build, which writes the
 * recipe, runs it, checks the artifact and returns the manifest left in the workspace; the test
 * then checks that manifest piece by piece with has. JUnit makes a new instance for each test by
 * default, so a field changed by one test does not reach the next.
 */
package com.sshtools.vmmake.app;

import static com.sshtools.vmmake.app.VMMakeRun.vmmake;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The !bootstrapvz component with each target, run with the stand-in engine in stubs/bootstrap-vz. */
class BootstrapVZTest {

	/**
	 * Resolved against the process's working directory, so the tests expect to run from the module
	 * folder one level below the folder that holds stubs.
	 */
	static final Path ENGINE = Path.of("../stubs/bootstrap-vz").toAbsolutePath().normalize();

	@TempDir
	Path dir;

	/** The engine source the next build's component names. */
	String source = ENGINE.toString();

	/** The options the next build runs with. */
	String[] options = { "-w", "" };

	/**
	 * Builds component "vm" with the given lines (target and settings) and extra outputs, checks the
	 * artifact bootstrapvz.EXT reached the !directory output and returns the manifest, which must
	 * name the provider.
	 */
	String build(String target, String provider, String lines, String outputs, String ext) throws Exception {
		// The text block's common indent is stripped, and lines.indent(4) puts the extra settings
		// under component vm; outputs is spliced inside the brackets, so extra outputs must start
		// with ", ", e.g. ", !amazon {...}".
		var recipe = dir.resolve("r.yml");
		Files.writeString(recipe, """
				name: images
				components:
				  vm:
				    !bootstrapvz
				    source: %s
				    partitions: [{name: root, size: 2, sizeUnit: GIB, type: ext4}]
				    outputs: [!directory {location: %s}%s]
				""".formatted(source, dir.resolve("vms"), outputs) + lines.indent(4));
		// The last option is always overwritten with the workspace folder, so every options array
		// must end with "-w" and a placeholder: { "-O", "-w", "" } becomes -O -w DIR/ws.
		options[options.length - 1] = dir.resolve("ws").toString();
		// vmmake gets the recipe path first, then the options; run.log is passed as the failure
		// message so a failed assertion shows vmmake's own output.
		var run = vmmake(concat(recipe.toString(), options));
		assertEquals(0, run.exit, run.log);
		assertTrue(Files.isRegularFile(dir.resolve("vms/bootstrapvz." + ext)), run.log);
		// The manifest is read from the temporary context folder of component "vm" and is named
		// after the target; the provider checked next can differ from the target, as ova gives
		// virtualbox and digitalocean gives kvm.
		var manifest = Files.readString(dir.resolve("ws/ComponentContext-vm.tmp/" + target + ".yml"));
		assertTrue(manifest.contains("provider:\n  name: " + provider + "\n"), manifest);
		return manifest;
	}

	/**
	 * Each part is a plain substring check, and a failure prints the missing part above the whole
	 * manifest.
	 */
	static void has(String manifest, String... parts) {
		for (var part : parts)
			assertTrue(manifest.contains(part), part + " in\n" + manifest);
	}

	@Test
	void kvmFromAnEngineFolderOfAnyName() throws Exception {
		// Only the engine script is copied into a folder named engine, to show that the source
		// folder's name does not matter.
		var engine = dir.resolve("engine");
		Files.createDirectory(engine);
		Files.copy(ENGINE.resolve("bootstrap-vz"), engine.resolve("bootstrap-vz"));
		source = engine.toString();
		// '%%c.%%x' survives formatted as '%c.%x', and the check below expects vm.qcow2.bz2 from
		// it: component name, a dot, then the extension.
		var m = build("kvm", "kvm", "show: true\nrecovery: false\nbootMenuTimout: 5\ntarget: !kvm {backing: qcow2}",
				", !directory {location: %s, renamePattern: '%%c.%%x'}".formatted(dir.resolve("renamed")), "qcow2.bz2");
		assertTrue(Files.isRegularFile(dir.resolve("renamed/vm.qcow2.bz2")));
		has(m, "  virtio_modules:\n  - virtio_pci\n", "  backing: qcow2\n", "  bootloader: grub\n",
				"  grubcfg:\n    timeout: 5\n    hiddenTimeout: 0\n    recovery: false\n");
	}

	@Test
	void optimisedReusesTheNewestBackupImage() throws Exception {
		// Two backups are placed where an earlier build would have left them; the old one's time
		// is set to the epoch so new.raw.backup is the newest however fast both writes happen.
		var output = Files.createDirectories(dir.resolve("ws/ComponentContext-vm.tmp/output"));
		Files.writeString(output.resolve("old.raw.backup"), "old");
		Files.writeString(output.resolve("new.raw.backup"), "new");
		Files.setLastModifiedTime(output.resolve("old.raw.backup"), java.nio.file.attribute.FileTime.fromMillis(0));
		options = new String[] { "-O", "-w", "" };
		var m = build("kvm", "kvm", "target: !kvm {}", "", "raw.bz2");
		has(m, "  prebootstrapped:\n    image: " + output.resolve("new.raw.backup") + "\n");
		// The reused backup is only named in the manifest, never copied to the !directory output.
		assertFalse(Files.exists(dir.resolve("vms/new.raw.backup")));
	}

	@Test
	void virtualBoxForVagrant() throws Exception {
		var m = build("virtualbox", "virtualbox", "target: !virtualbox {portable: true, backing: vmdk, compress: zip}", "", "box.zip");
		// No boot settings are in this recipe, so hiddenTimeout 3 and recovery true are the values
		// the manifest carries when none is given, unlike the kvm test's 0 and false.
		has(m, "  guest_additions: ", "  backing: vmdk\n", "  vagrant: {}\n", "    hiddenTimeout: 3\n    recovery: true\n");
	}

	@Test
	void ovaWithTheDefaultOvf() throws Exception {
		var m = build("ova", "virtualbox", "target: !ova {compress: gzip}", "", "ova.gz");
		has(m, "  backing: vmdk\n", "  bootloader: grub\n", "  ova: \n    ovf: ");
		// 9 is the length of "    ovf: ", so this takes the rest of that line as the path of the
		// OVF file that is then read.
		var ovf = Path.of(m.substring(m.indexOf("    ovf: ") + 9).split("\n")[0]);
		assertTrue(Files.readString(ovf).contains("<VirtualSystem ovf:id="));
	}

	@Test
	void ec2OnEbsByDefault() throws Exception {
		var m = build("ec2", "ec2", "target: !ec2 {compress: gzip}", ", !amazon {accessKey: AK, secretKey: SK}", "raw.gz");
		has(m, "  virtualization: hvm\n", "    access-key: AK\n    secret-key: SK\n", "  backing: ebs\n",
				"  bootloader: grub\n", "  ntp:\n    servers:\n    - 0.amazon.pool.ntp.org\n", "  grubcfg:\n");
	}

	@Test
	void gceWithItsGuestAgent() throws Exception {
		// curl, listed in the recipe, comes first and the guest agent is added after it.
		var m = build("gce", "gce", "packages: {names: [curl]}\ntarget: !gce {}", "", "tar.gz");
		has(m, "  backing: raw\n", "  install:\n  - curl\n  - google-guest-agent\n", "  ntp:\n    servers:\n    - metadata.google.internal\n");
	}

	@Test
	void azureWithItsAgent() throws Exception {
		var m = build("azure", "azure", "target: !azure {}", "", "vhd.zip");
		has(m, "  waagent:\n    version: ", "  backing: vhd\n", "    - time.windows.com\n");
	}

	@Test
	void oracleWithCloudInit() throws Exception {
		var m = build("oracle", "oracle", "adminUsername: admin\ntarget: !oracle {compress: bzip2}", "", "raw.bz2");
		has(m, "  backing: raw\n", "  cloud_init: \n    username: admin\n", "  admin_user:\n    username: \"admin\"\n");
	}

	@Test
	void hyperVFromAGitClone() throws Exception {
		var repo = dir.resolve("engine.git");
		Files.createDirectory(repo);
		Files.copy(ENGINE.resolve("bootstrap-vz"), repo.resolve("bootstrap-vz"));
		for (var cmd : new String[][] { { "init", "-q" }, { "add", "." }, { "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "engine" } })
			assertEquals(0, new ProcessBuilder(concat("git", cmd)).directory(repo.toFile()).inheritIO().start().waitFor());
		source = "file://" + repo;
		var m = build("hyperv", "hyperv", "target: !hyperv {}", "", "vhd.zip");
		has(m, "  backing: vhd\n", "  bootloader: grub\n", "  grubcfg:\n");
	}

	@Test
	void digitalOceanOnKvm() throws Exception {
		var m = build("digitalocean", "kvm", "guestPackages: true\ntarget: !digitalocean {}", "", "raw.gz");
		has(m, "  virtio_modules:\n", "  backing: raw\n", "  cloud_init: {}\n");
	}

	@Test
	void dockerImageSavedAndPushed() throws Exception {
		var m = build("docker", "docker", "bootCommands: [/bin/sh]\ntarget: !docker {dockerfile: EXPOSE 80}",
				", !dockerHub {repository: example/vm}", "tar");
		// bootCommands become a CMD line ahead of the recipe's own dockerfile line.
		has(m, "  dockerfile:\n  - CMD /bin/sh\n  - EXPOSE 80\n", "  variant: minbase\n", "  bootloader: none\n",
				"  backing: folder\n", "  proc: {}\n");
		// DOCKER_STUB_HOME is set outside this class and names the folder where the docker command
		// that vmmake runs logs its calls; the !dockerHub output must tag the image and then push
		// it.
		has(Files.readString(Path.of(System.getenv("DOCKER_STUB_HOME"), "commands.log")),
				"docker tag bootstrapvz example/vm\ndocker image push example/vm\n");
	}

	@Test
	void refusedSettingsFailTheirComponent() throws Exception {
		var recipe = dir.resolve("bad.yml");
		// Each component carries one setting that must be refused; replace gives every component
		// failOnError: false and the real engine, so each failure is reported while the others
		// still run, and the run as a whole exits 1.
		Files.writeString(recipe, """
				name: bad
				repositories: [!apt {name: known, spec: 'deb http://127.0.0.1/debian bookworm main'}]
				components:
				  backing: !bootstrapvz {source: E, target: !azure {backing: raw}}
				  key: !bootstrapvz {source: E, target: !ec2 {}, outputs: [!amazon {secretKey: S}]}
				  userid: !bootstrapvz {source: E, target: !ec2 {backing: s3}, outputs: [!amazon {accessKey: A, secretKey: S}]}
				  region: !bootstrapvz {source: E, target: !ec2 {backing: s3}, outputs: [!amazon {accessKey: A, secretKey: S, userid: u}]}
				  bucket: !bootstrapvz {source: E, target: !ec2 {backing: s3}, outputs: [!amazon {accessKey: A, secretKey: S, userid: u, region: r}]}
				  proxy: !bootstrapvz {source: E, proxy: '127.0.0.1:3142', proxyMode: prefixed, target: !kvm {}}
				  repo: !bootstrapvz {source: E, packages: {image: [known, nosuch]}, target: !kvm {}}
				""".replace("source: E", "failOnError: false, source: " + ENGINE));
		var run = vmmake("-w", dir.resolve("ws").toString(), "-A", dir.resolve("art").toString(), recipe.toString());
		assertEquals(1, run.exit, run.log);
		has(run.log, "Backing raw is not valid for Azure.", "Access key is not set.", "Userid is not set.",
				"Region is not set.", "Bucket is not set.", "Bootstrap mirror must be specified when proxy mode is prefixed",
				"No repository with key of nosuch");
		// In the repo component the known repository becomes a sources list entry while nosuch is
		// left out of the manifest, and an artifact still reaches the -A folder.
		var m = Files.readString(dir.resolve("ws/ComponentContext-repo.tmp/kvm.yml"));
		has(m, "known.list', '{root}/etc/apt/sources.list.d/known.list']");
		assertFalse(m.contains("nosuch"), m);
		assertTrue(Files.isRegularFile(dir.resolve("art/bootstrapvz.raw.bz2")));
	}

	/**
	 * Builds a new array, first followed by rest in order; neither input is changed.
	 */
	static String[] concat(String first, String[] rest) {
		var all = new String[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}
}
