/*
 * List-backed registry: lookups scan the live list in insertion order and return the first match
 * by id or instance class, or null when nothing matches.
 */
package com.sshtools.vmmake;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRegistry<R extends Registerable<?>> implements
		Registry<R> {

	private List<R> types = new ArrayList<R>();

	@Override
	public List<R> getTypes() {
		return types;
	}

	@Override
	public R get(String id) {
		for (R r : types)
			if (r.getId().equals(id))
				return r;
		return null;
	}

	@Override
	public R getForClass(Class<R> clazz) {
		for (R r : types)
			if (r.getInstanceClass().equals(clazz))
				return r;
		return null;
	}
}
