/*
 * Describes files to place into a component's image as copy and create entries, and turns the
 * component's installers into such entries. The constructor first merges an earlier Files. For
 * each installer it then downloads or locates the file, records its in-image path in a list kept
 * on the component context, and adds an a+rx copy into /usr/share/installers. A create entry for
 * that directory is added when there is at least one installer.
 */
package com.sshtools.vmmake;

import com.sshtools.jaul.UpdateDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Files {
	
	final static Logger LOG = LoggerFactory.getLogger(Files.class.getName());

	/**
	 * Context key under which installers() keeps the shared list of InstallerFile entries.
	 */
	public final static String CTX_ATTR_INSTALLERS = "installers.executables";

	/**
	 * Pairs an installer with the path its file will have inside the image, plus any launch
	 * arguments.
	 */
	public final static class InstallerFile {
		private Installer<?> installer;
		private File file;
		private String[] args;

		public InstallerFile(Installer<?> installer, File file, String... args) {
			this.installer = installer;
			this.file = file;
			this.args = args;
		}

		public Installer<?> getInstaller() {
			return installer;
		}

		public File getFile() {
			return file;
		}

		public String[] getArgs() {
			return args;
		}
	}

	@SuppressWarnings("unchecked")
	public static List<InstallerFile> installers(ComponentContext<? extends Component> ctx) {
		// The list is created and stored on first use, so every later call for the same context
		// returns, and appends to, that same list.
		var installers = (List<InstallerFile>) ctx.get(CTX_ATTR_INSTALLERS);
		if (installers == null) {
			installers = new ArrayList<>();
			ctx.put(CTX_ATTR_INSTALLERS, installers);
		}
		return installers;
	}

	private static File fileIn(File dir, String name) throws IOException {
		var file = new File(dir, name);
		var base = dir.getCanonicalFile();
		var resolved = file.getCanonicalFile();
		// After canonicalising, a name that resolves to the directory itself or outside it is
		// rejected, e.g. "." or "../x". The file returned is the one not canonicalised.
		if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath())) {
			throw new IOException(String.format("Media name %s does not resolve to a file in %s", name, dir));
		}
		return file;
	}

	private List<Copy> copy = new ArrayList<>();
	private List<Create> directory = new ArrayList<>();

	public Files() {
	}

	public Files(Files files, Installers installers, ComponentContext<? extends Component> ctx) {
		if (files != null) {
			// The entries are copied into this instance's own lists, so later additions leave the
			// source Files unchanged.
			copy.addAll(files.copy);
			directory.addAll(files.directory);
		}
		if (installers != null) {
			var installer = installers.getInstallers(ctx);
			for (var inst : installer) {
				File sourceFile;
				if (inst.getSource() == Source.URL) {
					// Download the external installer
					try {
						var installersDir = new File(ctx.getRootContext().getTemp(), "installers");
						installersDir.mkdirs();
						var name = inst.getName();
						var idx = name.lastIndexOf('/');
						var filename = idx == -1 ? name : name.substring(idx + 1);
						sourceFile = new File(installersDir, filename);
						if(inst.getLauncher() == Installer.Launcher.JAUL) {
							LOG.info(String.format("Installer is a Jaul update descriptor, obtaining %s", inst.getName()));
							var url = new URL(name);
							try (var in = url.openStream()) {
								// Here the URL names an update descriptor, not the installer
								// itself. The media entry for the current media key supplies the
								// real download URL and file name.
								var ud = new UpdateDescriptor(in);
								var key = UpdateDescriptor.MediaKey.get();
								UpdateDescriptor.Media media = 
									ud.find(key).orElseThrow(() -> 
										new IllegalArgumentException("No descriptor for media key " + key));
								var insturl = media.url();
								// The media name is checked to stay inside the installers
								// directory before anything is written there.
								sourceFile = fileIn(installersDir, media.name());
								String hash = null;
								if(sourceFile.exists()) { 
									try(var hashin = new FileInputStream(sourceFile)) { 
										hash = DigestUtils.md5Hex(hashin);
									}
								}
								// A null hash means no earlier download exists. A matching MD5
								// lets a cached copy be reused.
								if(hash == null || ! hash.equals(media.md5Sum())) {
									LOG.info(String.format("Downloading external installer from %s to %s", url, sourceFile));
									try (var uin = insturl.openStream(); var out = new FileOutputStream(sourceFile)) {
										IOUtils.copy(uin, out);
									}
									// Made executable for all users, not just the owner.
									sourceFile.setExecutable(true, false);
								}
								else {
									LOG.info(String.format("Already have file %s from %s with same checkusm, no need to download", sourceFile, url));
								}
							}
						}
						else {
							var url = new URL(name);
							LOG.info(String.format("Downloading external installer from %s to %s", url, sourceFile));
							try (var in = url.openStream(); var out = new FileOutputStream(sourceFile)) {
								IOUtils.copy(in, out);
							}
						}

					} catch (IOException e) {
						throw new IllegalStateException("Cannot write package names.", e);
					}
				} else if (inst.getSource() == Source.REPOSITORY) {
					throw new IllegalArgumentException("Installers do not support repository sources.");
				} else {
					// File, just copy it to the vm target folder
					sourceFile = new File(inst.getName());
					LOG.info(String.format("Using external installer at %s", sourceFile));
				}

				// Build the copy at the targetDir
				var targetFile = new File("/usr/share/installers", sourceFile.getName());
				LOG.info(String.format("Final installer at %s", targetFile));

				// Recorded with no arguments, using the path inside the image rather than the
				// local source.
				installers(ctx).add(new InstallerFile(inst, targetFile));

				var copyInstaller = new Copy();
				copyInstaller.setSource(sourceFile.getAbsolutePath());
				copyInstaller.setTarget(targetFile.getAbsolutePath());
				copyInstaller.setPermissions("a+rx");
				copy.add(copyInstaller);
			}

			if (!installer.isEmpty()) {

				var create = new Create();
				create.setPath("/usr/share/installers");

				directory.add(create);
			}
		}
	}

	public List<Copy> getCopy() {
		return copy;
	}

	public void setCopy(List<Copy> copy) {
		this.copy = copy;
	}

	public List<Create> getCreate() {
		return directory;
	}

	public void setCreate(List<Create> directory) {
		this.directory = directory;
	}

	public boolean isEmpty() {
		return copy.isEmpty() && directory.isEmpty();
	}
}
