/*
 * File-system operations the build uses, each run through a given SystemCommands: temporary files
 * and directories, copying, ownership, modes, removal, directory creation and compression.
 * DefaultFileOps implements them with shell commands.
 */
package com.sshtools.vmmake;

import com.sshtools.liftlib.commands.SystemCommands;

import java.io.File;
import java.io.IOException;

public interface FileOps {

	File createTempFile(SystemCommands syscmds, String prefix, String suffix) throws IOException ;

	File createTempDirectory(SystemCommands syscmds, String prefix, String suffix) throws IOException ;

	void cp(SystemCommands syscmds, File source, File target) throws IOException;

	void chown(SystemCommands syscmds, File fileOrDir, String owner) throws IOException;

	void chmod(SystemCommands syscmds, File fileOrDir, String mode) throws IOException;

	void rm(SystemCommands syscmds, File fileOrDir) throws IOException;

	void mkdirs(SystemCommands syscmds, File dir) throws IOException;

	void compress(SystemCommands syscmds, Compression compression, File file) throws IOException;
}
