package com.sshtools.vmmake.source;

import com.sshtools.vmmake.JVMRequirement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * An installed JDK, described by the release file in its home.
 */
public class JVM {

	/**
	 * Who built a JDK, matched against IMPLEMENTOR in its release file.
	 */
	public enum Vendor {
		ORACLE("Oracle"), ADOPTIUM("Adoptium"), AZUL("Azul"), AMAZON("Amazon"), DEBIAN("Debian"), UBUNTU("Ubuntu"),
		REDHAT("Red Hat");

		private final String implementor;

		Vendor(String implementor) {
			this.implementor = implementor;
		}

		public boolean matches(String implementor) {
			return implementor != null && implementor.contains(this.implementor);
		}
	}

	private final File path;
	private final String version;
	private final String implementor;

	private JVM(File path, String version, String implementor) {
		this.path = path;
		this.version = version;
		this.implementor = implementor;
	}

	public String getPath() {
		return path.getAbsolutePath();
	}

	/**
	 * The first installed JDK that meets the requirement, looked for in JAVA_HOME, the running
	 * JVM, then /usr/lib/jvm. java is a version the JDK's must start with (e.g. "17"), minJava and
	 * maxJava bound it (inclusive, compared on as many parts as they give).
	 */
	public static JVM getJVM(JVMRequirement requirement) throws IOException {
		Set<File> homes = new LinkedHashSet<>();
		if (StringUtils.isNotBlank(System.getenv("JAVA_HOME")))
			homes.add(new File(System.getenv("JAVA_HOME")));
		homes.add(new File(System.getProperty("java.home")));
		File[] installed = new File("/usr/lib/jvm").listFiles();
		if (installed != null) {
			Arrays.sort(installed);
			homes.addAll(Arrays.asList(installed));
		}
		for (File home : homes) {
			File release = new File(home, "release");
			if (!release.isFile() || !new File(home, "bin/javac").exists())
				continue;
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(release)) {
				p.load(in);
			}
			JVM jvm = new JVM(home, StringUtils.strip(p.getProperty("JAVA_VERSION"), "\""),
					StringUtils.strip(p.getProperty("IMPLEMENTOR"), "\""));
			if (jvm.meets(requirement))
				return jvm;
		}
		throw new IOException(String.format(
				"No installed JDK meets the requirement (java %s, minJava %s, maxJava %s, javaVendor %s). Looked in %s",
				requirement.getJava(), requirement.getMinJava(), requirement.getMaxJava(), requirement.getJavaVendor(),
				homes));
	}

	private boolean meets(JVMRequirement requirement) {
		if (version == null)
			return false;
		if (StringUtils.isNotBlank(requirement.getJava()) && compare(version, requirement.getJava()) != 0)
			return false;
		if (StringUtils.isNotBlank(requirement.getMinJava()) && compare(version, requirement.getMinJava()) < 0)
			return false;
		if (StringUtils.isNotBlank(requirement.getMaxJava()) && compare(version, requirement.getMaxJava()) > 0)
			return false;
		return requirement.getJavaVendor() == null || requirement.getJavaVendor().matches(implementor);
	}

	/**
	 * Compares a JDK version with a required one on the parts the required one gives, so "17.0.15"
	 * equals "17". Old style "1.8" versions count as 8.
	 */
	static int compare(String version, String required) {
		List<Integer> v = parts(version);
		List<Integer> r = parts(required);
		for (int i = 0; i < r.size(); i++) {
			int c = Integer.compare(i < v.size() ? v.get(i) : 0, r.get(i));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static List<Integer> parts(String version) {
		List<Integer> l = new ArrayList<>();
		for (String s : version.split("[._+-]")) {
			if (!s.matches("\\d+"))
				break;
			l.add(Integer.parseInt(s));
		}
		if (l.size() > 1 && l.get(0) == 1)
			l.remove(0);
		return l;
	}
}
