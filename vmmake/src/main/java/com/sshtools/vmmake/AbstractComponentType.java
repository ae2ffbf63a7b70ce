/*
 * Base for component handlers: process reads the phase of the parent execution context and calls
 * the matching step, creating the workspace first for prepare, build and output. Init, prepare and
 * build must be overridden, and clean deletes the workspace with an elevated rm. Output runs the
 * output type for each enabled output and records each one in the context under CTX_OUTPUTS_DONE.
 * tearDown later replays that record so each output type can tear down.
 */
package com.sshtools.vmmake;

import com.sshtools.vmmake.service.OutputTypeRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@org.springframework.stereotype.Component
public abstract class AbstractComponentType<C extends Component> implements
		ComponentType<C> {

	final static Logger LOG = LoggerFactory.getLogger(AbstractComponentType.class.getName());
	
	protected String id;
	@Autowired
	protected OutputTypeRegistry outputTypeRegistry;
	
	protected AbstractComponentType(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void process(ComponentContext<C> ctx) throws IOException {
		switch (ctx.getParent().getPhase()) {
		case init:
			init(ctx);
			break;
		case clean:
			clean(ctx);
			break;
		case prepare:
			checkWorkspace(ctx);
			prepare(ctx);
			break;
		case build:
			checkWorkspace(ctx);
			build(ctx);
			break;
		case output:
			checkWorkspace(ctx);
			output(ctx);
			break;
		case tearDown:
			tearDown(ctx);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public void init(ComponentContext<C> ctx) {
		throw new UnsupportedOperationException();
	}

	public void prepare(ComponentContext<C> ctx) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void clean(ComponentContext<C> ctx) throws IOException {
		// Runs with elevation via Commands.syscmds(); with -f a missing workspace is not an error.
		Commands.syscmds().privileged()
				.run("rm", "-fr", ctx.getWorkspace().getAbsolutePath());
	}

	public void build(ComponentContext<C> ctx) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public static final String CTX_OUTPUTS_DONE = "outputs";


	@Override
	public void tearDown(ComponentContext<C> ctx) throws IOException {
		// Null when the output phase never ran in this context or the component had no outputs, in
		// which case nothing is torn down.
		Map<OutputType<Output>, Output> map = (Map<OutputType<Output>, Output>) ctx.get(CTX_OUTPUTS_DONE);
		if(map!=null) {
			for(Map.Entry<OutputType<Output>, Output> en : map.entrySet()) { 
				en.getKey().tearDown(en.getValue(), ctx);
			}
		}
	}
	
	public void output(ComponentContext<C> ctx) throws IOException {

		C component = ctx.getComponent();

		if (component.getOutputs() != null && !component.getOutputs().isEmpty()) {

			Map<OutputType<Output>, Output> map = (Map<OutputType<Output>, Output>) ctx.get(CTX_OUTPUTS_DONE);
			// The map lives in the context so it survives from the output phase to tearDown, which
			// runs in a later process call on the same context.
			if(map == null) { 
				map = new HashMap<>();
				ctx.put(CTX_OUTPUTS_DONE, map);
			}

			for (Output output : component.getOutputs()) {

				Class outputClass = output.getClass();
				OutputType<Output> outputType = (OutputType<Output>) outputTypeRegistry
						.getForClass(outputClass);

				if(output.isEnabled()) {
					// Only enabled outputs need a registered type; a disabled one with no type is
					// just logged by its class.
					if (outputType == null)
						throw new IOException(
								String.format(
										"Could not find output type %s for output configuration of %s",
										outputClass, component.getClass()));
	
					outputType.output(output, ctx);
					// Keyed by output type, so with two outputs of one type the later replaces the
					// earlier and only it is torn down.
					map.put(outputType, output);
				}
				else {
					LOG.info(String.format("Skipping output %s, it is not enabled",
							outputType == null ? outputClass : outputType.getId()));
				}
			}
		}
	}

	/**
	 * Create the workspace if it doesn't exist.
	 * 
	 * @param ctx
	 */
	protected void checkWorkspace(ComponentContext<C> ctx) {
		File workspace = ctx.getWorkspace();
		if (!workspace.exists()) {
			LOG.info(String.format("Creating workspace %s", workspace));
			if (!workspace.mkdirs())
				throw new RuntimeException(String.format(
						"Failed to create workspace %s", workspace));
		}
	}

	protected void checkCommand(String cmdName,
			List<String> requiredNativePackages, String... args) {
		try {
			Collection<String> version = Commands.syscmds().output(args);
			// The first line of the command's output is taken as the version; empty output counts
			// as a failure, and every failure becomes a RuntimeException naming the required
			// packages.
			if (version.size() < 1) {
				throw new IOException(String.format(
						"%s returned nothing.", Arrays.asList(args)));
			}
			String v = version.iterator().next();
			LOG.info(String.format("Using %s version %s", cmdName, v));
		} catch (IOException e) {
			throw new RuntimeException(String.format(
					"Failed to check %s version. Do you "
							+ " have the %s package(s) installed?", cmdName,
					requiredNativePackages), e);
		}
	}
}
