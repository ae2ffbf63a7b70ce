/*
 * Holds installer name strings and turns them into Installer objects. An optional jaul:, bash: or
 * exe: prefix sets the launcher, and the rest is read as a URL or a file path.
 */
package com.sshtools.vmmake;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Installers {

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

	public List<Installer<?>> getInstallers(ComponentContext<? extends Component> ctx) {
		Installer<?> c;
		var l = new ArrayList<Installer<?>>();
		
		for (var n : names) {
			Installer.Launcher launcher = Installer.Launcher.EXE;
			if(n.startsWith("jaul:")) {
				launcher = Installer.Launcher.JAUL;
				n = n.substring(5);
			}
			else if(n.startsWith("bash:")) {
				launcher = Installer.Launcher.BASH;
				n = n.substring(5);
			}
			else if(n.startsWith("exe:")) {
				n = n.substring(4);
			}
			if (!n.startsWith("http://") && !n.startsWith("https://")) {
				// A bare name such as setup.sh is resolved against the context's working
				// directory. Any name containing a slash is used unchanged, even when it is
				// relative.
				if (n.indexOf('/') == -1) {
					/* No path specified, assume relative to CWD */
					c = new Installer<>(new File(ctx.getCwd(), n).getAbsolutePath(), Source.FILE, launcher);
					l.add(c);
				} else {
					/* Some path specified, use it as is */
					c = new Installer<>(n, Source.FILE, launcher);
					l.add(c);
				}
			} else {
				c = new Installer<>(n, Source.URL, launcher);
				l.add(c);
			}
		}

		return l;
	}
}
