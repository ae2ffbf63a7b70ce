/*
 * Registered part type "file" that creates FilePart instances and resolves their sources with the
 * base class's resolveCwd lookup.
 */
package com.sshtools.vmmake.io;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FilePartType extends AbstractFilePartType<FilePart> {
	final static Logger LOG = LoggerFactory.getLogger(FilePartType.class.getName());

	public FilePartType() {
		super("file");
	}

	@Override
	public Class<FilePart> getInstanceClass() {
		return FilePart.class;
	}

}
