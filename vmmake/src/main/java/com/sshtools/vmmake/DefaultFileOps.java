/*
 * Runs file operations as shell commands (cp, rm, chown, chmod, mkdir, bzip2, gzip and zip)
 * through the SystemCommands passed to each call. Temporary paths are the exception: they are
 * built directly inside the root context's temp directory.
 */
package com.sshtools.vmmake;

import com.sshtools.liftlib.commands.SystemCommands;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFileOps implements FileOps {

	final static Logger LOG = LoggerFactory.getLogger(DefaultFileOps.class.getName());

	private RootContext ctx;

	public DefaultFileOps(RootContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public File createTempFile(SystemCommands syscmds, String prefix, String suffix) throws IOException {
		// Only the temp directory is created here. The returned file itself is not created, so the
		// caller gets just a unique path.
		File temp = ctx.getTemp();
		if (!temp.exists()) {
			if (!temp.mkdirs()) {
				throw new IOException(String.format("Failed to create temporary directory.", temp));
			}
		}
		// The name is the prefix, then a UUID with its dashes removed (32 hex characters), then
		// the suffix. For example, prefix "img-" and suffix ".raw" give img-<32 hex>.raw.
		return new File(temp, prefix + UUID.randomUUID().toString().replace("-", "") + suffix);
	}

	@Override
	public File createTempDirectory(SystemCommands syscmds, String prefix, String suffix) throws IOException {
		var temp = createTempFile(syscmds, prefix, suffix);
		// mkdirs returns false if the path already exists, and that becomes an IOException here.
		if (!temp.mkdirs()) {
			throw new IOException(String.format("Failed to create temporary directory.", temp));
		}
		return temp;
	}

	@Override
	public void cp(SystemCommands syscmds, File source, File target) throws IOException {
		// Directories need -R. Paths are passed as absolute paths so the command does not depend
		// on its working directory.
		if (source.isDirectory())
			syscmds.run("cp", "-R", source.getAbsolutePath(), target.getAbsolutePath());
		else
			syscmds.run("cp", source.getAbsolutePath(), target.getAbsolutePath());
	}

	@Override
	public void rm(SystemCommands syscmds, File fileOrDir) throws IOException {
		if (fileOrDir.isDirectory()) {
			syscmds.run("rm", "-fR", fileOrDir.getAbsolutePath());
		} else {
			syscmds.run("rm", "-f", fileOrDir.getAbsolutePath());
		}
	}

	@Override
	public void chown(SystemCommands syscmds, File fileOrDir, String owner) throws IOException {
		if (fileOrDir.isDirectory()) {
			syscmds.run("chown", "-R", owner, fileOrDir.getAbsolutePath());
		} else {
			syscmds.run("chown", owner, fileOrDir.getAbsolutePath());
		}
	}

	@Override
	public void mkdirs(SystemCommands syscmds, File dir) throws IOException {
		syscmds.run("mkdir", "-p", dir.getAbsolutePath());
	}

	@Override
	public void compress(SystemCommands syscmds, Compression compress, File file) throws IOException {
		// After each case the original file is gone and only the file name plus the Compression
		// extension remains. bzip2 and gzip replace the file themselves, while zip keeps it, so
		// the original is removed explicitly.
		switch (compress) {
		case bzip2:
			syscmds.run("bzip2", file.getAbsolutePath());
			break;
		case gzip:
			syscmds.run("gzip", file.getAbsolutePath());
			break;
		case zip: {
			// -j stores the file in the archive without its directory path.
			syscmds.run("zip", "-j", file.getAbsolutePath() + ".zip", file.getAbsolutePath());
			syscmds.run("rm", "-f", file.getAbsolutePath());
			break;
		}
		default:
			throw new UnsupportedOperationException(String.format("Compression %s not suported.", compress));
		}
	}

	@Override
	public void chmod(SystemCommands syscmds, File fileOrDir, String mode) throws IOException {
		if (fileOrDir.isDirectory()) {
			syscmds.run("chmod", "-R", mode, fileOrDir.getAbsolutePath());
		} else {
			syscmds.run("chmod", mode, fileOrDir.getAbsolutePath());
		}
	}

}
