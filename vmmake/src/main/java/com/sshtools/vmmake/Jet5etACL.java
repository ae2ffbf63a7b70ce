package com.sshtools.vmmake;

public enum Jet5etACL {
	publicRead, privateAll, publicReadWrite, authenticatedRead;
}
