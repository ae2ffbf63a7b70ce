package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractBuildContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Every callback ends in add, which does nothing until a subclass overrides it.
 */
public class DefaultPartFileReceiver implements PartFileReceiver {
	
	protected void add(AbstractBuildContext<?, ?, ?, ?> ctx, Part part, File file) {
		/* Override to actually do anything */
	}

	@Override
	public void link(AbstractBuildContext<?, ?, ?, ?> ctx, Part part, String source, String destination, boolean symlink) throws IOException {
		// Both ends resolve in the workspace. The link is created at destination and points to
		// source, replacing one left by an earlier run.
		File lnk = ctx.resolveWorkspace(destination);
		File original = ctx.resolveWorkspace(source);
		Files.deleteIfExists(lnk.toPath());
		if(symlink)
			Files.createSymbolicLink(lnk.toPath(), original.toPath());
		else
			Files.createLink(lnk.toPath(), original.toPath());
		
		// The path reported is the link itself, not its target.
		add(ctx, part, lnk);
	}
	
	@Override
	public void file(AbstractBuildContext<?, ?, ?, ?> ctx, Part part, File file) throws IOException {
		add(ctx, part, file);
	}

	@Override
	public void dir(AbstractBuildContext<?, ?, ?, ?> ctx, Part part, File file) throws IOException {
		add(ctx, part, file);
	}

}
