/*
 * The access levels an uploaded jets3t object can be given; AbstractJetS3tOutput holds one.
 */
package com.sshtools.vmmake;

public enum JetS3tACL {
	publicRead, privateAll, publicReadWrite, authenticatedRead;
}
