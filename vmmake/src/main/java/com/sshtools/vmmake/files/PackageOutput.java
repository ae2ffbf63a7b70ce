/*
 * Directory output whose location defaults to "packages", which is resolved under the root output
 * directory.
 */
package com.sshtools.vmmake.files;

public class PackageOutput extends DirectoryOutput {

	public PackageOutput() {
		setLocation("packages");
	}
	
}
