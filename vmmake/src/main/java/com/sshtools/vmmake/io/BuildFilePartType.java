/*
 * Part type "buildFile" that handles BuildFilePart as a file part but resolves its source against
 * the build workspace.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractBuildContext;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BuildFilePartType extends AbstractFilePartType<BuildFilePart> {
	final static Logger LOG = LoggerFactory.getLogger(BuildFilePartType.class.getName());

	public BuildFilePartType() {
		super("buildFile");
	}

	@Override
	public Class<BuildFilePart> getInstanceClass() {
		return BuildFilePart.class;
	}

	/**
	 * Replaces the base class's resolveCwd lookup with resolveWorkspace.
	 */
	@Override
	protected File resolve(AbstractBuildContext<?,?,?,?> ctx,BuildFilePart part) {
		return ctx.resolveWorkspace(part.getSource());
	}
}
