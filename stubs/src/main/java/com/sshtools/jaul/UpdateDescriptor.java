/*
 * Stand-in for the maker's com.sshtools.jaul.UpdateDescriptor, written from its callers in vmmake.
 * It reads a plain descriptor, one medium a line: "MEDIAKEY NAME URL MD5", e.g.
 * "linux-amd64 myapp.sh http://127.0.0.1:8000/myapp.sh 0cc175b9c0f1b6a831c399e269772661".
 * Blank lines and lines starting with '#' are skipped.
 */
package com.sshtools.jaul;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class UpdateDescriptor {

	/**
	 * A platform, written "os-arch", e.g. "linux-amd64".
	 */
	public record MediaKey(String os, String arch) {

		/**
		 * This machine's platform.
		 */
		public static MediaKey get() {
			var os = System.getProperty("os.name").toLowerCase().replaceAll("\\s.*", "");
			return new MediaKey(os, System.getProperty("os.arch").toLowerCase());
		}

		@Override
		public String toString() {
			return os + "-" + arch;
		}
	}

	public record Media(String name, URL url, String md5Sum) {
	}

	private final Map<String, Media> media = new LinkedHashMap<>();

	public UpdateDescriptor(InputStream in) throws IOException {
		var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			var f = line.split("\\s+");
			if (f.length != 4)
				throw new IOException(String.format("Expected 'MEDIAKEY NAME URL MD5', not '%s'", line));
			media.put(f[0], new Media(f[1], new URL(f[2]), f[3]));
		}
	}

	public Optional<Media> find(MediaKey key) {
		return Optional.ofNullable(media.get(key.toString()));
	}
}
