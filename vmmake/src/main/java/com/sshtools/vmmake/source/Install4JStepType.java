/*
 * Registers an "install4j" step type bound to Install4JStep. process and tearDown are both empty,
 * so such a step runs without doing any work.
 */
package com.sshtools.vmmake.source;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Install4JStepType extends AbstractBuildStepType<Install4JStep> {

	final static Logger LOG = LoggerFactory.getLogger(Install4JStepType.class.getName());

	public Install4JStepType() {
		super("install4j");
	}

	@Override
	public Class<Install4JStep> getInstanceClass() {
		return Install4JStep.class;
	}

	@Override
	public void process(SourceBuildStepContext<Install4JStep> ctx) throws IOException {
	}

	@Override
	public void tearDown(SourceBuildStepContext<Install4JStep> ctx) throws IOException {
	}

}
