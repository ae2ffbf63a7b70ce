/*
 * Registered handler that produces an output for a component context and later tears it down.
 */
package com.sshtools.vmmake;

import java.io.IOException;

public interface OutputType<T extends Output> extends Registerable<T>  {
	void output(T output, ComponentContext<? extends Component>  ctx) throws IOException;
	
	void tearDown(T output, ComponentContext<? extends Component>  context);
}
