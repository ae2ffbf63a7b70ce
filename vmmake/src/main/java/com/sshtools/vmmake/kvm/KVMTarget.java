/*
 * KVM target whose constructors each forward to the bootstrap-vz base and then set bzip2
 * compression, so bzip2 replaces whatever compression the base constructor set.
 */
package com.sshtools.vmmake.kvm;

import com.sshtools.vmmake.Compression;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class KVMTarget extends BootstrapVZTarget {
	public KVMTarget() {
		super("kvm");
		setCompress(Compression.bzip2);
	}

	/**
	 * The recipe-map constructors pass on the reflection exceptions thrown by the base
	 * constructor.
	 */
	public KVMTarget(Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(recipe);
		setCompress(Compression.bzip2);
	}

	public KVMTarget(String name, Map<String, Object> recipe) throws IllegalAccessException, InvocationTargetException {
		super(name, recipe);
		setCompress(Compression.bzip2);
	}

	public KVMTarget(String name) {
		super(name);
		setCompress(Compression.bzip2);
	}
}
