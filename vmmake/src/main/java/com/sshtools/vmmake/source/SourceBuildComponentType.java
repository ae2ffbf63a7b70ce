/*
 * Builds a component from source by running its list of build steps and collecting their output
 * files. process sets the component's artifacts folder and then hands over to the inherited
 * process. prepare creates the workspace and fetches each enabled part through the part type found
 * under the part's name. build runs each enabled step's type in two passes: process in the first,
 * then tearDown in the second. After tearDown, each step's output files are symlinked into the
 * shared artifacts folder. After injection, postConstruct adds this type to the component type
 * registry.
 */
package com.sshtools.vmmake.source;

import com.sshtools.vmmake.AbstractBuildContext;
import com.sshtools.vmmake.AbstractComponentType;
import com.sshtools.vmmake.ComponentContext;
import com.sshtools.vmmake.FileType;
import com.sshtools.vmmake.io.DefaultPartFileReceiver;
import com.sshtools.vmmake.io.Part;
import com.sshtools.vmmake.io.PartFileReceiver;
import com.sshtools.vmmake.io.PartType;
import com.sshtools.vmmake.service.ComponentTypeRegistry;
import com.sshtools.vmmake.service.PartTypeRegistry;
import com.sshtools.vmmake.service.SourceBuildStepTypeRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SourceBuildComponentType extends AbstractComponentType<SourceBuildComponent> {

	final static Logger LOG = LoggerFactory.getLogger(SourceBuildComponentType.class.getName());

	@Autowired
	private ComponentTypeRegistry componentTypeRegistry;

	@Autowired
	private SourceBuildStepTypeRegistry sourceBuildStepTypeRegistry;

	@Autowired
	private PartTypeRegistry partTypeRegistry;

	public SourceBuildComponentType() {
		// The component type is registered under the name "source".
		super("source");
	}

	@Override
	public void process(ComponentContext<SourceBuildComponent> ctx) throws IOException {
		// Step results are linked into source-built-artifacts. This is set for every phase, so an
		// output-only run sees what an earlier build left there.
		ctx.setArtifacts(new File(ctx.getWorkspace(), "source-built-artifacts"));
		super.process(ctx);
	}

	@Override
	public void init(ComponentContext<SourceBuildComponent> ctx) {
		LOG.info(String.format("Initialising Source build for %s in %s", ctx.getName(), ctx.getWorkspace()));
	}

	@Override
	public void prepare(ComponentContext<SourceBuildComponent> ctx) throws IOException {

		List<SourceBuildStep> target = ctx.getComponent().getSteps();
		if (target == null || target.isEmpty()) {
			LOG.info(String.format("Component %s has no steps, will do no preparation", ctx.getName()));
			return;
		}

		/* Ensure the temp dir exists */
		if (!ctx.getWorkspace().exists()) {
			// mkdirs returns false if any folder on the path cannot be made, and that failure is
			// raised as an unchecked exception.
			if (!ctx.getWorkspace().mkdirs())
				throw new RuntimeException("Could not create temporary directory " + ctx.getWorkspace());
		}

		/* Prepare the component */
		List<? extends Part> parts = ctx.getComponent().getParts();
		if (parts == null || parts.isEmpty()) {
			LOG.info(String.format("Component %s has no content, will do no preparation", ctx.getName()));
		} else {

			// This receiver's add only logs which file provides each part.
			PartFileReceiver receiver = new DefaultPartFileReceiver() {
				@Override
				protected void add(AbstractBuildContext<?, ?, ?, ?> ctx, Part part, File file) {
					LOG.info(String.format("Part %s is provided by %s", part.getName(), file));
				}
			};

			for (Part part : parts) {
				// The parent is set before the enabled check, so skipped parts still point at
				// their component.
				part.setParent(ctx.getComponent());
				if (!part.isEnabled()) {
					LOG.info(String.format("Part %s is not enabled, skipping", part.getName()));
				} else {
					@SuppressWarnings("unchecked")
					PartType<Part> pt = (PartType<Part>) partTypeRegistry.get(part.getName());
					if (pt == null) {
						throw new IllegalArgumentException(String.format("No part type %s", part.getName()));
					}
					pt.get(ctx, part, FileType.FILE_OR_FOLDER, receiver);
				}
			}
		}

	}

	@Override
	public void build(ComponentContext<SourceBuildComponent> ctx) throws IOException {
		List<SourceBuildStep> target = ctx.getComponent().getSteps();
		if (target == null || target.isEmpty()) {
			LOG.info(String.format("Component %s has no steps, will do no build", ctx.getName()));
			return;
		}

		/* Build each step */
		Map<SourceBuildStep, SourceBuildStepContext<SourceBuildStep>> stepContexts = new LinkedHashMap<>();
		File sourceBuiltArtifacts = ctx.getArtifacts();
		// Links left by an earlier run are removed and the folder made afresh.
		FileUtils.deleteDirectory(sourceBuiltArtifacts);
		// The folder was just deleted, so false here means it could not be created.
		if (!sourceBuiltArtifacts.mkdirs())
			throw new IOException(String.format("Could not create %s", sourceBuiltArtifacts));
		for (SourceBuildStep step : target) {
			step.setParent(ctx.getComponent());
			if (!step.isEnabled()) {
				LOG.info(String.format("Skipping step %s because it is not enabled.", step.getName()));
			} else {
				LOG.info(String.format("Building Java target %s", step.getClass().getName()));
				@SuppressWarnings("unchecked")
				SourceBuildStepType<SourceBuildStep> targetType = (SourceBuildStepType<SourceBuildStep>) sourceBuildStepTypeRegistry
						.get(step.getName());
				SourceBuildStepContext<SourceBuildStep> bctx = new SourceBuildStepContext<SourceBuildStep>(step.getName(), ctx,
						step, targetType);
				targetType.process(bctx);
				// Only steps that reached this line are torn down and linked in the second pass.
				stepContexts.put(step, bctx);
			}
		}

		/* Post prep */
		for (SourceBuildStep step : stepContexts.keySet()) {
			LOG.info(String.format("Post-Process Java target %s", step.getClass().getName()));
			@SuppressWarnings("unchecked")
			SourceBuildStepType<SourceBuildStep> targetType = (SourceBuildStepType<SourceBuildStep>) sourceBuildStepTypeRegistry
					.get(step.getName());
			
			SourceBuildStepContext<SourceBuildStep> sctx = stepContexts.get(step);
			// tearDown runs before the step's artifacts are read, so they are collected after it
			// has run.
			targetType.tearDown(sctx);

			/* Attempt to detect the output artifacts of Java target types that support it */
			File artifacts = sctx.getArtifacts();
			File[] outputFiles = null;
			// The step's artifact folder must exist before its files are listed.
			if (artifacts != null && artifacts.exists())
				outputFiles = sctx.getArtifacts(null, null);

			if (outputFiles != null && outputFiles.length != 0) {
				for (File file : outputFiles) {
					// Links are named by file name alone, so two steps yielding the same name make
					// the second link throw FileAlreadyExistsException.
					File targetFile = new File(sourceBuiltArtifacts, file.getName());
					LOG.info(String.format("Linking %s to %s as a source built artifact.", targetFile, file));
					Files.createSymbolicLink(targetFile.toPath(), file.toPath());
				}
			} else {
				LOG.info(String.format("Skipping output, no artifacts in %s to output to %s.", step.getName(),
						sourceBuiltArtifacts));
			}
		}
	}

	@Override
	public void output(ComponentContext<SourceBuildComponent> ctx) throws IOException {
		List<SourceBuildStep> target = ctx.getComponent().getSteps();
		if (target == null || target.isEmpty()) {
			LOG.info(String.format("Component %s has no steps, will do no output", ctx.getName()));
		} else {
			super.output(ctx);
		}
	}

	@Override
	public Class<SourceBuildComponent> getInstanceClass() {
		return SourceBuildComponent.class;
	}

	@PostConstruct
	private void postConstruct() {
		componentTypeRegistry.getTypes().add(this);
	}
}
