/*
 * Recipe-driven component holding build settings; its constructors only pass name and recipe on to
 * Component. The commands map pairs each Command key with a string; bootCommands and commands
 * start empty and the other fields start null.
 */
package com.sshtools.vmmake;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildComponent extends Component {
	protected String hostname = null;
	protected List<String> bootCommands = new ArrayList<String>();
	protected Map<Command, String> commands = new HashMap<Command, String>();
	protected Packages packages;
	protected Installers installers;
	protected NetType net;
	protected String distribution = null;
	protected Files files = null;

	public BuildComponent() {
	}

	public BuildComponent(Map<String, Object> recipe)
			throws IllegalAccessException, InvocationTargetException {
		super(recipe);
	}

	public BuildComponent(String name, Map<String, Object> recipe)
			throws IllegalAccessException, InvocationTargetException {
		super(name, recipe);
	}

	public BuildComponent(String name) {
		super(name);
	}

}
