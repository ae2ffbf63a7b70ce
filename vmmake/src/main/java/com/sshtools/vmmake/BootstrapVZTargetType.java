/*
 * Registerable handler for one kind of BootstrapVZ target: init prepares the component context,
 * writeManifest writes into a supplied writer, and postProcess receives the typed target.
 */
package com.sshtools.vmmake;

import com.sshtools.vmmake.bootstrapvz.BootstrapVZComponent;
import com.sshtools.vmmake.bootstrapvz.BootstrapVZTarget;

import java.io.IOException;
import java.io.PrintWriter;

public interface BootstrapVZTargetType<T extends BootstrapVZTarget> extends Registerable<T> {
	void init(ComponentContext<BootstrapVZComponent> ctx) throws IOException;
	
	void writeManifest(ComponentContext<BootstrapVZComponent> ctx, PrintWriter writer) throws IOException;

	void postProcess(ComponentContext<BootstrapVZComponent> ctx, T target) throws IOException;

}
