/*
 * Binds IsoOutput settings to an output type whose output method does nothing, so this method
 * produces no files and no log lines.
 */
package com.sshtools.vmmake.files;

import com.sshtools.vmmake.AbstractOutputType;
import com.sshtools.vmmake.ComponentContext;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class IsoOutputType extends AbstractOutputType<IsoOutput> {
	
	public IsoOutputType() {
		super(IsoOutput.class);
	}

	@Override
	public void output(IsoOutput output, ComponentContext<? extends com.sshtools.vmmake.Component> ctx) throws IOException {
	}
}
