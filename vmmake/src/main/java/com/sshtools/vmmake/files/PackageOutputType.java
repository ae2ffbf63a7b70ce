/*
 * Copies PackageOutput artifacts with the inherited directory logic. Its output override only
 * delegates to the parent, so by default the files land in the packages folder under the root
 * output directory, with the same renaming, overwrite and dry-run rules.
 */
package com.sshtools.vmmake.files;

import com.sshtools.vmmake.ComponentContext;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PackageOutputType extends AbstractDirectoryOutputType<PackageOutput> {
	
	final static Logger LOG = LoggerFactory.getLogger(PackageOutputType.class.getName());
	
	public PackageOutputType() {
		super(PackageOutput.class);
	}

	@Override
	public void output(PackageOutput output, ComponentContext<? extends com.sshtools.vmmake.Component> ctx) throws IOException {
		super.output(output, ctx);
	}
}
