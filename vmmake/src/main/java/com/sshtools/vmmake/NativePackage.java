/*
 * Named native package of a component, whose source defaults to a repository. setSource returns
 * this so calls can be chained.
 */
package com.sshtools.vmmake;

public class NativePackage<P extends AbstractArtifact<?>> extends AbstractArtifact<Component> {

	private Source source = Source.REPOSITORY;

	public NativePackage(String name) {
		this(name, Source.REPOSITORY);
	}

	public NativePackage(String name, Source source) {
		super(name);
		this.source = source;
	}

	public Source getSource() {
		return source;
	}

	public NativePackage<P> setSource(Source source) {
		this.source = source;
		return this;
	}

	@Override
	public String toString() {
		return "NativePackage [source=" + source + ", toString()=" + super.toString() + "]";
	}
}
