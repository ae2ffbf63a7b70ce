/*
 * Callback through which part types deliver results: link for links, file for single files and dir
 * for folders.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractBuildContext;

import java.io.File;
import java.io.IOException;

public interface PartFileReceiver {
	
	public void link(AbstractBuildContext<?,?,?,?> ctx, Part part, String source, String destination, boolean symlink) throws IOException;

	public void file(AbstractBuildContext<?,?,?,?> ctx, Part part, File file) throws IOException;

	public void dir(AbstractBuildContext<?,?,?,?> ctx, Part part, File file) throws IOException;

}
