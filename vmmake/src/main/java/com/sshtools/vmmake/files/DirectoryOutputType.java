/*
 * Applies the directory copy logic of AbstractDirectoryOutputType to plain DirectoryOutput
 * settings and adds nothing of its own.
 */
package com.sshtools.vmmake.files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DirectoryOutputType extends AbstractDirectoryOutputType<DirectoryOutput> {
	
	final static Logger LOG = LoggerFactory.getLogger(DirectoryOutputType.class.getName());
	
	public DirectoryOutputType() {
		super(DirectoryOutput.class);
	}
}
