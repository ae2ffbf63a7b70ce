package com.sshtools.vmmake;

import com.esotericsoftware.wildcard.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBuildContext<P extends AbstractArtifact<?>, PC extends AbstractContext<?>, T extends AbstractArtifact<?>, I extends Buildable<T, ? extends AbstractBuildContext<P, PC, T, I>>>
		extends AbstractContext<PC> {

	final static Logger LOG = LoggerFactory
			.getLogger(AbstractBuildContext.class.getName());

	private T component;
	private I componentType;
	private File artifacts;
	private BuildResults results;
	private File cwd;

	public AbstractBuildContext(String name, PC parentContext, T component,
			I componentType) {
		super(parentContext, name);
		this.component = component;
		this.componentType = componentType;
		// Results are created once per context, so errors and artifacts pile up across every phase
		// that reuses this context.
		this.results = new BuildResults();
	}

	/**
	 * Working directory to execute commands within. This defaults to the
	 * working directory of the parent context, but will be different if we are
	 * building a component from a different natural working directory, such as
	 * for sub-project builds.
	 * 
	 * @param cwd
	 */
	public void setCwd(File cwd) {
		this.cwd = cwd;
	}

	@Override
	public File getCwd() {
		if (cwd == null)
			return super.getCwd();
		return cwd;
	}

	public BuildResults getResults() {
		return results;
	}

	public File getArtifacts() {
		return artifacts;
	}

	public File[] getArtifacts(List<String> include, List<String> exclude) {

		// With no include and no exclude patterns, every entry of the artifacts directory is
		// returned. listFiles gives null if that path is not an existing directory.
		if ((include != null && !include.isEmpty())
				|| (exclude != null && !exclude.isEmpty())) {

			/* Add the exclude list as negative patterns to the include list */
			List<String> patterns = include == null ? new ArrayList<>()
					: new ArrayList<>(include);
			// Excludes become negated patterns: include ["*.img"] and exclude ["tmp*"] give
			// ["*.img", "!tmp*"]. An exclude-only call starts from an empty include list.
			if (exclude != null)
				for (String ex : exclude)
					patterns.add("!" + ex);

			// Patterns are matched under the artifacts directory, which must have been set.
			Paths paths = new Paths(getArtifacts().getAbsolutePath(), patterns);
			List<File> artifacts = new ArrayList<>();
			Iterator<File> fit = paths.fileIterator();
			while (fit.hasNext())
				artifacts.add(fit.next());
			return artifacts.toArray(new File[0]);
		}

		return getArtifacts().listFiles();
	}

	public void setArtifacts(File artifacts) {
		this.artifacts = artifacts;
	}

	public File resolveWorkspace(String path) {
		return resolveFrom(getWorkspace(), path);
	}

	public File resolveCwd(String path) {
		return resolveFrom(getCwd(), path);
	}

	public File resolveFrom(File base, String path) {
		File f = new File(path);
		// An absolute path ignores the base directory.
		if (f.isAbsolute())
			return f;
		return new File(base, path);
	}

	public T getComponent() {
		return component;
	}

	public I getType() {
		return componentType;
	}
}
