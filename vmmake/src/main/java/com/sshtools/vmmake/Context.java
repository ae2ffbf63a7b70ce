/*
 * A chain of nested contexts in which the working directory and workspace default to the parent's
 * values. The chain ends at a RootContext, found by walking upward.
 */
package com.sshtools.vmmake;

import com.sshtools.liftlib.Elevator;

import java.io.File;
import java.util.Map;

public interface Context<P extends Context<?>> {

	default String getName() {
		return getClass().getSimpleName();
	}

	default File getCwd() {
		var parent = getParent();
		// With no parent and no override, this returns null, as getWorkspace does.
		return parent == null ? null : parent.getCwd();
	}

	default File getWorkspace() {
		var parent = getParent();
		return parent == null ? null : parent.getWorkspace();
	}

	default P getParent() {
		return null;
	}

	Object getProperty(String name);

	Map<String, Object> getProperties();

	default RootContext getRootContext() {
		// The walk starts at this context, so a RootContext returns itself. It throws if no
		// context in the chain is one.
		Context<?> ctx = this;
		while (ctx != null) {
			if(ctx instanceof RootContext) {
				return (RootContext)ctx;
			}
			else {
				ctx = ctx.getParent();
			}
		}
		throw new IllegalStateException("No root context.");
	}

	static void syscmds(Elevator elev) {

	}
}
