/*
 * Base for part types whose source is a file system path. get turns the part into a File through
 * resolve, which subclasses may override. It then hands that File to the receiver as a file or a
 * directory, depending on what exists on disk and which FileType was asked for.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractBuildContext;
import com.sshtools.vmmake.FileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFilePartType<P extends FilePart> extends AbstractPartType<P> {
	final static Logger LOG = LoggerFactory.getLogger(AbstractFilePartType.class.getName());

	public AbstractFilePartType(String name) {
		super(name);
	}
	
	@Override
	public void get(AbstractBuildContext<?,?,?,?> ctx, P part, FileType fileType, PartFileReceiver receiver) throws IOException {
		File file = resolve(ctx, part);
		// FILE_OR_FOLDER prefers dir when the path is a directory. Any mismatch breaks out to the
		// checks below: a missing path throws FileNotFoundException, and an existing path of the
		// wrong kind throws UnsupportedOperationException.
		switch(fileType) {
		case FILE:
			if(file.isFile()) {
				receiver.file(ctx, part, file);
				return;
			}
			break;
		case FOLDER:
			if(file.isDirectory()) {
				receiver.dir(ctx, part, file);
				return;
			}
			break;
		case FILE_OR_FOLDER:
			if(file.isDirectory()) {
				receiver.dir(ctx, part, file);
				return;
			}
			else if(file.isFile()) {
				receiver.file(ctx, part, file);
				return;
			}
			break;
		}

		/* File didn't exist or was invalid */
		if(!file.exists())
			throw new FileNotFoundException(String.format("No such file %s", file));
		else
			throw new UnsupportedOperationException(String.format("Cannot handle file %s", file));
	}

	/**
	 * Looks up the source with ctx.resolveCwd; BuildFilePartType overrides this to resolve in the
	 * workspace instead.
	 */
	protected File resolve(AbstractBuildContext<?,?,?,?> ctx, P part) {
		return ctx.resolveCwd(part.getSource());
	}

}
