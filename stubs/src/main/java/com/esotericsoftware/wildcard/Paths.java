/*
 * Stand-in for com.esotericsoftware.wildcard.Paths, which no public registry serves, written from
 * its one caller in vmmake. It collects the files under a directory whose paths, relative to it
 * and '/'-separated, match the glob patterns: '*' matches within one path segment, '**' across
 * segments, '?' one character. A pattern starting with '!' excludes what it matches; with only
 * exclusions every file is a candidate.
 */
package com.esotericsoftware.wildcard;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Paths {

	private final List<File> files = new ArrayList<>();

	public Paths(String dir, List<String> patterns) {
		var include = new ArrayList<Pattern>();
		var exclude = new ArrayList<Pattern>();
		for (var p : patterns) {
			if (p.startsWith("!"))
				exclude.add(toRegex(p.substring(1)));
			else
				include.add(toRegex(p));
		}
		var root = Path.of(dir);
		if (!Files.isDirectory(root))
			return;
		try (Stream<Path> walk = Files.walk(root)) {
			walk.filter(Files::isRegularFile).sorted().forEach(path -> {
				var rel = root.relativize(path).toString().replace(File.separatorChar, '/');
				if ((include.isEmpty() || matches(include, rel)) && !matches(exclude, rel))
					files.add(path.toFile());
			});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Iterator<File> fileIterator() {
		return files.iterator();
	}

	private static boolean matches(List<Pattern> patterns, String path) {
		return patterns.stream().anyMatch(p -> p.matcher(path).matches());
	}

	private static Pattern toRegex(String glob) {
		var b = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (c == '*' && i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
				i++;
				/* "**" followed by '/' also matches no folder at all */
				if (i + 1 < glob.length() && glob.charAt(i + 1) == '/') {
					i++;
					b.append("(?:.*/)?");
				} else
					b.append(".*");
			} else if (c == '*')
				b.append("[^/]*");
			else if (c == '?')
				b.append("[^/]");
			else
				b.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(b.toString());
	}
}
