/*
 * Type registered under a string id, naming the class of instance it handles.
 */
package com.sshtools.vmmake;

public interface Registerable<T> {

	String getId();

	Class<T> getInstanceClass();

}
