/*
 * Top of the context chain, supplying shared file operations, decryption, output and temp
 * directories, the default proxy, and dry-run and expression settings.
 */
package com.sshtools.vmmake;

import java.io.File;

public interface RootContext extends Context<Context<?>> {

	FileOps getFileOps();

	Decrypter getDecrypter();

	File getOutput();

	String getDefaultProxy();

	boolean isActive(String attributeName, Component component);

	boolean isDryRun();

	String expr(String value);

	File getTemp();

	boolean isOptimised();

}
