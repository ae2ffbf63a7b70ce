/*
 * Context that doubles as its own property map, so getProperty and getProperties read and write
 * the same HashMap entries. Name and parent are fixed links, and the workspace can be made private
 * to this context.
 */
package com.sshtools.vmmake;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractContext<P extends Context<?>> extends
		HashMap<String, Object> implements Context<P> {

	private String name;
	private boolean privateWorkspace;
	private P parent;

	protected AbstractContext(P parent) {
		this.parent = parent;
	}

	protected AbstractContext(P parent, String name) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public final File getWorkspace() {
		// A private workspace nests under the parent's, e.g. a subclass Foo named web gives
		// parent-workspace/Foo-web.tmp.
		if (isPrivateWorkspace()) {
			return new File(getParent().getWorkspace(), getClass()
					.getSimpleName() + "-" + getName() + ".tmp");
		}
		return Context.super.getWorkspace();
	}

	public boolean isPrivateWorkspace() {
		return privateWorkspace;
	}

	public void setPrivateWorkspace(boolean privateWorkspace) {
		this.privateWorkspace = privateWorkspace;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public final P getParent() {
		return parent;
	}

	@Override
	public Object getProperty(String key) {
		return get(key);
	}

	@Override
	public Map<String, Object> getProperties() {
		return this;
	}
}
