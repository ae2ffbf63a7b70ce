/*
 * Stand-in for the maker's com.sshtools.liftlib.commands.ElevatableSystemCommands, written from
 * its callers in vmmake. Privileged commands run directly when this process is root, otherwise
 * through sudo, given the elevator's password on standard input.
 */
package com.sshtools.liftlib.commands;

import com.sshtools.liftlib.Elevator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ElevatableSystemCommands extends SystemCommands {

	private final Elevator elevator;
	private boolean elevated;

	public ElevatableSystemCommands(Elevator elevator) {
		this.elevator = elevator;
	}

	@Override
	public SystemCommands privileged() {
		var c = (ElevatableSystemCommands) copy();
		c.elevated = !"root".equals(System.getProperty("user.name"));
		return c;
	}

	@Override
	protected List<String> commandLine(String... args) {
		if (!elevated)
			return super.commandLine(args);
		var l = new ArrayList<String>();
		l.add("sudo");
		l.add(elevator.getPassword() == null ? "-n" : "-S");
		l.add("--");
		l.addAll(Arrays.asList(args));
		return l;
	}

	@Override
	protected String input() {
		return elevated ? elevator.getPassword() : null;
	}
}
