/*
 * Single-method hook that turns a stored value into its decrypted string.
 */
package com.sshtools.vmmake;

public interface Decrypter {
	
	String decrypt(String value);

	
}
