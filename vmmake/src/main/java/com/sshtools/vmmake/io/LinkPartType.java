/*
 * Part type "link" that creates nothing itself. get passes the part's source, destination and
 * symlink flag to the receiver's link method, whatever FileType was requested.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractBuildContext;
import com.sshtools.vmmake.FileType;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LinkPartType extends AbstractPartType<LinkPart> {
	final static Logger LOG = LoggerFactory.getLogger(LinkPartType.class.getName());

	public LinkPartType() {
		super("link");
	}

	@Override
	public Class<LinkPart> getInstanceClass() {
		return LinkPart.class;
	}

	@Override
	public void get(AbstractBuildContext<?,?,?,?> ctx,LinkPart part, FileType fileType, PartFileReceiver receiver) throws IOException {
		receiver.link(ctx, part, part.getSource(), part.getDestination(), part.isSymlink());
	}

}
