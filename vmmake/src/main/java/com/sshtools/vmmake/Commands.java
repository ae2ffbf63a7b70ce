/*
 * Single access point for the elevated system command runner: syscmds() returns one installed via
 * syscmds(Elevator), or else a shared default built on first use whose password comes from the
 * vmmake.sudo system property.
 */
package com.sshtools.vmmake;

import com.sshtools.liftlib.Elevator;
import com.sshtools.liftlib.commands.ElevatableSystemCommands;

public class Commands {
	
	public final static class Default {
		static ElevatableSystemCommands elevatable = new ElevatableSystemCommands(new Elevator.ElevatorBuilder().
				withPasswordString(System.getProperty("vmmake.sudo")).
				withReauthorizationPolicy(Elevator.ReauthorizationPolicy.NEVER).build());
	}
	
	private static ElevatableSystemCommands custom;

	public static ElevatableSystemCommands syscmds() {
		if(custom == null)
			return Default.elevatable;
		return custom;
	}
	
	public static void syscmds(Elevator elev) {
		custom = new ElevatableSystemCommands(elev);
	}

}
