/*
 * Declares no fields or methods.
 */
package com.sshtools.vmmake;

public class Users {
}
