/*
 * Java version bounds, vendor and version a JVM must match.
 */
package com.sshtools.vmmake;

import com.sshtools.vmmake.source.JVM;

public interface JVMRequirement {

	String getMinJava();

	String getMaxJava();

	JVM.Vendor getJavaVendor();

	String getJava();

	
}
