/*
 * Registers the KVM target type under the id "kvm" as a Spring component.
 */
package com.sshtools.vmmake.kvm;

import org.springframework.stereotype.Component;

@Component
public class KVMTargetType extends AbstractKVMTargetType<KVMTarget> {
	public KVMTargetType() {
		super("kvm", KVMTarget.class);
	}

}
