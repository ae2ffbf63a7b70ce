/*
 * Loads a whitespace-separated package list from a file into an ordered set and writes it back to
 * the same file. I/O failures are rethrown as unchecked exceptions.
 */
package com.sshtools.vmmake.debian;

import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedHashSet;

public class PackageListFile extends LinkedHashSet<String> {
	private File file;

	public PackageListFile(File file) {
		this.file = file;
		// A missing file just gives an empty set, so write() can create the file later.
		if (file.exists()) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
				String line;
				while ((line = in.readLine()) != null) {
					// This check runs before trimming, so only lines whose first character is '#'
					// are skipped.
					if (line.startsWith("#"))
						continue;
					line = line.trim();
					if (!line.equals("")) {
						for (String pkg : line.split("\\s+")) {
							// Being a LinkedHashSet, a repeated package is kept once, at its first
							// position.
							add(pkg);
						}
					}
				}
			} catch (IOException ioe) {
				throw new UncheckedExecutionException(ioe);
			}
		}
	}

	public void write() {
		try (PrintWriter wtr = new PrintWriter(new FileOutputStream(file))) {
			// Writes every package on a single space-separated line, so comments and the original
			// line layout are not kept.
			wtr.println(String.join(" ", this));
		} catch (IOException ioe) {
			throw new UncheckedExecutionException(ioe);
		}
	}
}
