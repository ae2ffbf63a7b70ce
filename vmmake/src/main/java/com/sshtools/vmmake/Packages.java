package com.sshtools.vmmake;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class Packages {

	private List<String> names = new ArrayList<>();
	private List<String> build = new ArrayList<>();
	private List<String> image = new ArrayList<>();

	public List<String> getNames() {
		return names;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}

	public List<String> getBuild() {
		return build;
	}

	public void setBuild(List<String> build) {
		this.build = build;
	}

	public List<String> getImage() {
		return image;
	}

	public void setImage(List<String> image) {
		this.image = image;
	}

	public List<NativePackage<?>> getPackages(ComponentContext<? extends Component> ctx) {
		NativePackage<?> c;
		var l = new ArrayList<NativePackage<?>>();
		
		for (var n : names) {
			if (!n.startsWith("http://") && !n.startsWith("https://")) {
				if (n.indexOf('/') == -1) {
					/* No path specified, assume name is package in a repository */
					c = new NativePackage<>(n);
					l.add(c);
				} else {
					/* Contains a '/', so treat it as a file path. */
					var f = new File(n);
					if (!f.isAbsolute()) {
						/* If not an absolute path, resolve relative to the working directory */
						f = new File(ctx.getCwd(), n);
						try {
							n = f.getCanonicalFile().getAbsolutePath();
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					}
					c = new NativePackage<>(n, Source.FILE);
					l.add(c);
				}
			} else {
				c = new NativePackage<>(n, Source.URL);
				l.add(c);
			}
		}

		return l;
	}
}
