/*
 * Spring output handler for AmazonOutput settings that uploads nothing and only logs a message.
 * The build stage does the Amazon work instead: the EC2 target type reads the same AmazonOutput
 * and writes its credentials, bucket and region into the bootstrap manifest, so the upload happens
 * there.
 */
package com.sshtools.vmmake.amazon;

import com.sshtools.vmmake.AbstractOutputType;
import com.sshtools.vmmake.ComponentContext;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AmazonOutputType extends AbstractOutputType<AmazonOutput> {

	static final Logger LOG = LoggerFactory.getLogger(AmazonOutputType.class.getName());

	public AmazonOutputType() {
		super(AmazonOutput.class);
	}

	@Override
	public void output(AmazonOutput output, ComponentContext<? extends com.sshtools.vmmake.Component> ctx)
			throws IOException {
		LOG.info("No output will occur in Output, as the build stage handles this");
		if (output.isShare()) {

		}

	}
}
