/*
 * Registered project type that reads a file into a Project within a root context.
 */
package com.sshtools.vmmake;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

public interface MetaDataProjectType extends Registerable<Project> {
	
	Project process(RootContext ctx, File file) throws IOException, ParseException;
}
