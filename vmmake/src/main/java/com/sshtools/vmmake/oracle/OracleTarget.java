/*
 * Bootstrap-vz target preset with the name "oracle" and no other settings.
 */
package com.sshtools.vmmake.oracle;

import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

public class OracleTarget extends BootstrapVZTarget {
	public OracleTarget() {
		super("oracle");
	}

}
