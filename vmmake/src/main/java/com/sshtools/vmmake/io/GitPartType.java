/*
 * Provides git repositories as folder parts. get splits an optional "#branch" suffix off the
 * source and places the destination under the workspace, named by the part's directory or the
 * repository name. It then pulls into an existing clone, or deletes and clones afresh, and finally
 * hands the destination folder to the receiver. Only FOLDER and FILE_OR_FOLDER requests are
 * handled.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractBuildContext;
import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.FileType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GitPartType extends AbstractPartType<GitPart> {
	final static Logger LOG = LoggerFactory.getLogger(GitPartType.class.getName());

	public GitPartType() {
		super("git");
	}

	@Override
	public Class<GitPart> getInstanceClass() {
		return GitPart.class;
	}
	

	@Override
	public void get(AbstractBuildContext<?,?,?,?> ctx, GitPart part, FileType fileType, PartFileReceiver receiver) throws IOException {
		switch(fileType) {
		case FOLDER:
		case FILE_OR_FOLDER:
			String remotePath = part.getSource();
			String branch = null;
			File dest;
			// The last '#' marks the branch. "host/org/tools.git#dev" gives remote
			// "host/org/tools.git", branch "dev" and, with no directory set, the destination
			// workspace/tools.
			int idx = remotePath.lastIndexOf("#");
			if(idx == -1) {
				/* Default to HEAD */
				if(StringUtils.isBlank(part.getDirectory()))
					dest = new File(ctx.getWorkspace(), getHumanishName(remotePath));
				else
					dest = new File(ctx.getWorkspace(), part.getDirectory());
			}
			else {
				/* Work out branch */
				branch  = remotePath.substring(idx + 1);
				remotePath = remotePath.substring(0, idx);
				if(StringUtils.isBlank(part.getDirectory()))
					dest = new File(ctx.getWorkspace(), getHumanishName(remotePath));
				else
					dest = new File(ctx.getWorkspace(), part.getDirectory());
			}
			// An existing folder is kept and pulled unless recreate is set. When a branch is
			// given, the same plain git pull runs in the checkout.
			if(dest.exists() && !part.isRecreate()) {
				if(idx == -1) {
					LOG.info(String.format("Updating %s to %s", remotePath, dest));
					Commands.syscmds().dir(dest).run("git", "pull");
				}
				else {
					LOG.info(String.format("TODO XXXXX Updating branch %s from %s to %s", branch, remotePath, dest));
					Commands.syscmds().dir(dest).run("git", "pull");
				}
			}
			else {
				// This branch is reached when the folder is missing or recreate is set. An
				// existing folder is deleted first, because git clone refuses a non-empty target.
				if(dest.exists()) {
					LOG.info(String.format("Cleaning %s", dest));
					FileUtils.deleteDirectory(dest);
				}
				if(idx == -1) {
					// Without a directory, git chooses the folder name itself; getHumanishName
					// mirrors that choice so dest points at the clone.
					if(StringUtils.isBlank(part.getDirectory())) {
						LOG.info(String.format("Cloning %s to %s", remotePath, ctx.getWorkspace()));
						Commands.syscmds().dir(ctx.getWorkspace()).run("git", "clone", remotePath);
					}
					else {
						LOG.info(String.format("Cloning %s to %s into %s", remotePath, ctx.getWorkspace(), part.getDirectory()));
						Commands.syscmds().dir(ctx.getWorkspace()).run("git", "clone", remotePath, part.getDirectory());
					}
				}
				else {
					// --single-branch fetches only the named branch.
					if(StringUtils.isBlank(part.getDirectory())) {
						LOG.info(String.format("Cloning branch %s from %s to %s", branch, remotePath, ctx.getWorkspace()));
						Commands.syscmds().dir(ctx.getWorkspace()).run("git", "clone", "--single-branch", "--branch", branch, remotePath);
					}
					else {
						LOG.info(String.format("Cloning branch %s from %s to %s into %s", branch, remotePath, ctx.getWorkspace(), part.getDirectory()));
						Commands.syscmds().dir(ctx.getWorkspace()).run("git", "clone", "--single-branch", "--branch", branch, remotePath, part.getDirectory());
					}
				}
			}
			// The receiver gets dest whether it was pulled or freshly cloned.
			receiver.dir(ctx, part, dest);
			break;
		default:
			// Plain FILE requests are rejected.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the folder git clones into: the last path segment, ignoring trailing slashes and
	 * "/.git", without a ".git" suffix. For example, "host/org/tools.git" and "host/tools/" give
	 * "tools" and "a.b.c" gives "a.b.c".
	 */
	private String getHumanishName(String name) {
		/* Strip off trailers */
		name = StringUtils.removeEnd(StringUtils.stripEnd(name, "/"), "/.git");
		// With no slash idx is -1, so substring(0) keeps the whole name.
		int idx = name.lastIndexOf('/');
		name = name.substring(idx + 1);
		
		return StringUtils.removeEnd(name, ".git");
	}

}
