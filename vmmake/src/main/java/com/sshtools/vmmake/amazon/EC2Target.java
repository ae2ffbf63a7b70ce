/*
 * Bootstrap-vz target preset named "ec2", with no other settings changed.
 */
package com.sshtools.vmmake.amazon;

import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

public class EC2Target extends BootstrapVZTarget {

	public EC2Target() {
		super("ec2");
	}
}
