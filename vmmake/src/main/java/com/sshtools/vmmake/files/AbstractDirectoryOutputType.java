/*
 * Copies a component's artifacts into an output directory. The location is resolved against the
 * root output directory, and the artifacts are filtered by the output's include and exclude
 * patterns. Each artifact is then renamed, copied with privileged file operations and chowned to
 * the user running the process. Subclasses only supply their output class.
 */
package com.sshtools.vmmake.files;

import com.sshtools.liftlib.commands.SystemCommands;
import com.sshtools.vmmake.AbstractOutputType;
import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.FileOps;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractDirectoryOutputType<D extends DirectoryOutput> extends AbstractOutputType<D> {
	
	final static Logger LOG = LoggerFactory.getLogger(AbstractDirectoryOutputType.class.getName());
	
	protected AbstractDirectoryOutputType(Class<D> clazz) {
		super(clazz);
	} 
	
	@Override
	public void output(D output, ComponentContext<? extends com.sshtools.vmmake.Component> ctx) throws IOException {
		var location = output.getLocation();
		if(StringUtils.isBlank(location))
			/* No location, use the root output directory */
			location = ctx.getRootContext().getOutput().getAbsolutePath();
		else {
			/* Absolute locations are used as is, relative ones are resolved against the root output directory */
			var locfile = new File(location);
			if(locfile.isAbsolute())
				location = locfile.getAbsolutePath();
			else
				location = new File(ctx.getRootContext().getOutput(), location).getAbsolutePath();
		}
		
		File artifacts = ctx.getArtifacts();
		File[] outputFiles = null;
		// A missing artifacts directory leaves outputFiles null, which the next check treats like
		// an empty match.
		if(artifacts != null && artifacts.exists()) {
			outputFiles = ctx.getArtifacts(output.getInclude(), output.getExclude());
		}
		
		if(outputFiles == null || outputFiles.length == 0) {
			LOG.info(String.format("Skipping output, no artifacts in workspace to output to %s.", location));
		}
		else {
			var targetDir = new File(location);
			if(!targetDir.exists()) {
				// mkdirs also creates missing parents, and a failure aborts the whole output
				// before any copy.
				if(!targetDir.mkdirs())
					throw new IOException(String.format("Failed to create output directory %s", targetDir));
			}
			
			SystemCommands elev = Commands.syscmds().privileged();
			for(var artifact : outputFiles) {
				/* Discard any files with .backup extension */
				if(artifact.getName().endsWith(".backup"))
					continue;
				
				/* File rename */
				String targetName = processRename(output, ctx, artifact.getName());
				var targetFile = new File(targetDir, targetName);
				
				/* Don't overwrite unless configuration states so */
				int idx = 1;
				// Without overwrite, a name clash adds a numbered suffix until a free name is
				// found, e.g. "disk.img", then "disk.img.1", then "disk.img.2".
				while(targetFile.exists() && !output.isOverwrite()) {
					targetFile = new File(targetDir, targetName + "." + idx);
					LOG.warn(String.format("Target file already exists and overwrite is not specified, renaming to %s", targetFile));
					idx ++;
				}
				
				FileOps fileOps = ctx.getParent().getRootContext().getFileOps();
				if(artifact.isFile()) {
					if (!ctx.getParent().getRootContext().isDryRun()) {
						fileOps.cp(elev, artifact, targetFile);
						fileOps.chown(elev, targetFile, System.getProperty("user.name"));
					}
					// Files are added to the results even in dry-run mode; the directory branch
					// below adds nothing to the results.
					ctx.getResults().getArtifacts().add(targetFile);
				}
				else {
					// This only happens when overwrite is set, because otherwise the loop above
					// already chose a name that does not exist.
					if(targetFile.exists()) {
						LOG.info(String.format("Removing existing target directory %s", targetFile));
						if (!ctx.getParent().getRootContext().isDryRun())
							fileOps.rm(elev, targetFile);
					}
					LOG.info(String.format("Copying directory %s to %s", artifact, targetFile));
					if (!ctx.getParent().getRootContext().isDryRun()) {
						fileOps.cp(elev, artifact, targetFile);
						fileOps.chown(elev, targetFile, System.getProperty("user.name"));
					}
				}
				
				LOG.info(String.format("Final artifact is %s", targetFile));
			}
		}
	}
}
