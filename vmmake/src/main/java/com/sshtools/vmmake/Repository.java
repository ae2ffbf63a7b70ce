/*
 * Package repository with a name, spec, key and key URL. Preferences default to null unless
 * overridden.
 */
package com.sshtools.vmmake;

import java.util.List;
import java.util.Map;

public interface Repository {

	String getName();

	String getSpec();

	String getKey();

	String getKeyUrl();

	default List<Map<String, Object>> getPreferences() {return null;}

}
