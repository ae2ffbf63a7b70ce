/*
 * Registered type for a kind of repository, adding no members.
 */
package com.sshtools.vmmake;

public interface RepositoryType<T extends Repository> extends Registerable<T>  {
}
