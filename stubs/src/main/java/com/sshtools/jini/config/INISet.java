/*
 * Stand-in for the maker's com.sshtools.jini.config.INISet, written from its callers in vmmake.
 * It reads an application's INI files: the schema resource gives the keys and their defaults,
 * then /etc/APP/APP.ini, then ~/.config/APP/APP.ini (each later file wins). Lines are
 * "key = value"; "[section]" prefixes the keys after it with "section."; ';' and '#' start
 * comments. An empty value means the key is not set.
 */
package com.sshtools.jini.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Builder.build fills one Document by reading the schema resource, if one is set, and then each of
 * the two files that exists, all into the same map, so a key read later replaces the value read
 * before it; INISet only hands that Document out.
 */
public class INISet {

	public static class Builder {
		private String app;
		private Class<?> schemaBase;
		private String schemaResource;

		public Builder(String app) {
			this.app = app;
		}

		public Builder withApp(String app) {
			this.app = app;
			return this;
		}

		public Builder withSchema(Class<?> base, String resource) {
			this.schemaBase = base;
			this.schemaResource = resource;
			return this;
		}

		public INISet build() {
			var doc = new Document();
			if (schemaBase != null) {
				try (var in = schemaBase.getResourceAsStream(schemaResource)) {
					if (in == null)
						throw new IllegalArgumentException("No schema resource " + schemaResource);
					doc.read(in);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			for (var file : new Path[] { Path.of("/etc", app, app + ".ini"),
					Path.of(System.getProperty("user.home"), ".config", app, app + ".ini") }) {
				if (Files.isRegularFile(file)) {
					try (var in = Files.newInputStream(file)) {
						doc.read(in);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			}
			return new INISet(doc);
		}
	}

	public static class Document {
		private final Map<String, String> values = new HashMap<>();

		public String get(String key, String defaultValue) {
			return getOr(key).orElse(defaultValue);
		}

		public Optional<String> getOr(String key) {
			var v = values.get(key);
			return v == null || v.isEmpty() ? Optional.empty() : Optional.of(v);
		}

		void read(InputStream in) throws IOException {
			var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim() + ".";
					continue;
				}
				int idx = line.indexOf('=');
				if (idx == -1)
					values.put(section + line, "");
				else
					values.put(section + line.substring(0, idx).trim(), unquote(line.substring(idx + 1).trim()));
			}
		}

		private static String unquote(String v) {
			if (v.length() > 1 && (v.startsWith("\"") && v.endsWith("\"") || v.startsWith("'") && v.endsWith("'")))
				return v.substring(1, v.length() - 1);
			return v;
		}
	}

	private final Document document;

	private INISet(Document document) {
		this.document = document;
	}

	public Document document() {
		return document;
	}
}
