/*
 * Contract for types that process a build context and later tear it down.
 */
package com.sshtools.vmmake;

import java.io.IOException;

public interface Buildable<T extends AbstractArtifact<?>, C extends AbstractBuildContext<?, ?, T, ?>>
		extends Registerable<T> {
	void process(C ctx) throws IOException;
	void tearDown(C ctx) throws IOException;

}
