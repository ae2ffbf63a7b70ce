/*
 * Lookup of registered types: all of them, by id, or by instance class.
 */
package com.sshtools.vmmake;

import java.util.List;

@SuppressWarnings("unchecked")
public interface Registry<R extends Registerable<?>> {
	List<R> getTypes();

	<P extends R> P get(String id);

	R getForClass(Class<R> type);
}
