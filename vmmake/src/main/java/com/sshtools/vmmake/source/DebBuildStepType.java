/*
 * Builds a Debian package with jdeb from a DebBuildStep. process first builds a variable resolver,
 * substitutes it into every configured path, and fills any missing signing key, keyring or
 * passphrase from context properties. It then turns each enabled part into a jdeb DataProducer and
 * configures and runs a DebMaker that writes under the workspace's "debs" directory. Each producer
 * asks the part's registered PartType to report links, files and directories, and maps them into
 * archive entries with the part's ownership and modes. A jdeb PackagingException is rethrown as
 * IOException.
 */
package com.sshtools.vmmake.source;

import com.sshtools.vmmake.AbstractBuildContext;
import com.sshtools.vmmake.Context;
import com.sshtools.vmmake.FileType;
import com.sshtools.vmmake.io.Part;
import com.sshtools.vmmake.io.PartFileReceiver;
import com.sshtools.vmmake.io.PartType;
import com.sshtools.vmmake.service.PartTypeRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.vafer.jdeb.Console;
import org.vafer.jdeb.DataConsumer;
import org.vafer.jdeb.DataProducer;
import org.vafer.jdeb.DebMaker;
import org.vafer.jdeb.PackagingException;
import org.vafer.jdeb.mapping.Mapper;
import org.vafer.jdeb.mapping.PermMapper;
import org.vafer.jdeb.producers.DataProducerDirectory;
import org.vafer.jdeb.producers.DataProducerFile;
import org.vafer.jdeb.producers.DataProducerLink;
import org.vafer.jdeb.utils.MapVariableResolver;
import org.vafer.jdeb.utils.Utils;
import org.vafer.jdeb.utils.VariableResolver;

@Component
public class DebBuildStepType extends AbstractBuildStepType<DebBuildStep> {

	final static Logger LOG = LoggerFactory.getLogger(DebBuildStepType.class.getName());
	/**
	 * Unprefixed property names: lookInContext prepends the signing config prefix when reading,
	 * but stores each found value under these plain names, so the lookups below use the same
	 * constants.
	 */
	private static final String KEY = "key";
	private static final String KEYRING = "keyring";
	private static final String PASSPHRASE = "passphrase";

	/**
	 * Placeholder delimiters for variable substitution, so a path such as
	 * "[[packageName]]_[[version]].deb" is filled from the resolver; DebMaker gets the same pair
	 * for its own substitution.
	 */
	private String openReplaceToken = "[[";
	private String closeReplaceToken = "]]";

	/**
	 * Maps a part's name to the PartType that supplies its content; toDataProducer fails if a name
	 * has no entry.
	 */
	@Autowired
	private PartTypeRegistry partTypeRegistry;

	public DebBuildStepType() {
		super("deb");
	}

	@Override
	public Class<DebBuildStep> getInstanceClass() {
		return DebBuildStep.class;
	}

	@Override
	public void process(SourceBuildStepContext<DebBuildStep> ctx) throws IOException {

		// The resolver must exist before the paths below, since each one is run through
		// Utils.replaceVariables with it.
		VariableResolver resolver = initializeVariableResolver(ctx, new HashMap<String, String>());

		DebBuildStep step = ctx.getComponent();
		String deb = step.getDeb();
		String controlDir = step.getControlDir();
		String installDir = step.getInstallDir();
		String changesIn = step.getChangesIn();
		String changesOut = step.getChangesOut();
		String changesSave = step.getChangesSave();
		String keyring = step.getKeyring();
		String key = step.getKey();
		String passphrase = step.getPassphrase();

		// The package file always lands in workspace/debs, and that directory is published as the
		// step's artifacts once makeDeb returns.
		File artifacts = new File(ctx.getWorkspace(), "debs");

		File debFile = new File(artifacts, Utils.replaceVariables(resolver, deb, openReplaceToken, closeReplaceToken));
		File controlDirFile = ctx
				.resolveCwd(Utils.replaceVariables(resolver, controlDir, openReplaceToken, closeReplaceToken));
		File installDirFile = ctx
				.resolveCwd(Utils.replaceVariables(resolver, installDir, openReplaceToken, closeReplaceToken));
		File changesInFile = ctx
				.resolveCwd(Utils.replaceVariables(resolver, changesIn, openReplaceToken, closeReplaceToken));
		// Unlike the other paths, the changes output is resolved against the workspace rather than
		// the current directory.
		File changesOutFile = ctx
				.resolveWorkspace(Utils.replaceVariables(resolver, changesOut, openReplaceToken, closeReplaceToken));
		File changesSaveFile = ctx
				.resolveCwd(Utils.replaceVariables(resolver, changesSave, openReplaceToken, closeReplaceToken));

		// Read core properties if password, keyring and key are not set
		if ((step.isSignPackage() || step.isSignChanges()) && (step.getKey() == null || step.getKeyring() == null
				|| step.getPassphrase() == null)) {
			// Properties are read only when signing is on and at least one of the three values is
			// null; lookupIfEmpty keeps a value already set on the step and otherwise takes the
			// property. The passphrase is then passed through decrypt, whether it came from the
			// step or from properties.
			Map<String, String> properties = readPropertiesFromActiveProfiles(ctx, step.getSignCfgPrefix(), KEY,
					KEYRING, PASSPHRASE);
			key = Utils.lookupIfEmpty(key, properties, KEY);
			keyring = Utils.lookupIfEmpty(keyring, properties, KEYRING);
			passphrase = decrypt(ctx, Utils.lookupIfEmpty(passphrase, properties, PASSPHRASE));

			// With no keyring from the step or properties, jdeb's default keyring location is
			// tried; if it is absent only a warning is logged and keyring stays null.
			if (keyring == null) {
				try {
					keyring = Utils.guessKeyRingFile().getAbsolutePath();
					LOG.info("Located keyring at " + keyring);
				} catch (FileNotFoundException e) {
					LOG.warn(e.getMessage());
				}
			}
		}

		// A null keyring is passed on as a null file rather than resolved against the current
		// directory.
		File keyringFile = keyring == null ? null
				: ctx.resolveCwd(Utils.replaceVariables(resolver, keyring, openReplaceToken, closeReplaceToken));

		DebMaker debMaker;
		try {
			// Adapts jdeb's console output to this class's logger. The data producers are built as
			// a constructor argument, so an unknown part type fails here before any package
			// setting is applied.
			debMaker = new DebMaker(new Console() {

				@Override
				public void warn(String message) {
					LOG.warn(message);
				}

				@Override
				public void info(String message) {
					LOG.info(message);
				}

				@Override
				public void debug(String message) {
					LOG.debug(message);
				}
			}, toDataProducers(installDirFile, ctx, step.getParts()), null);
			debMaker.setDeb(debFile);
			debMaker.setControl(controlDirFile);
			debMaker.setPackage(getName(ctx, step));
			debMaker.setDescription(getDescription(ctx, step));
			debMaker.setHomepage(getUrl(ctx, step));
			debMaker.setChangesIn(changesInFile);
			debMaker.setChangesOut(changesOutFile);
			debMaker.setChangesSave(changesSaveFile);
			// jdeb's own default; without it no changes file is made, signed or not.
			debMaker.setChangesEnabled(true);
			debMaker.setCompression(step.getCompression());
			debMaker.setKeyring(keyringFile);
			debMaker.setKey(key);
			debMaker.setPassphrase(passphrase);
			debMaker.setSignPackage(step.isSignPackage());
			debMaker.setSignChanges(step.isSignChanges());
			debMaker.setSignMethod(step.getSignMethod());
			debMaker.setSignRole(step.getSignRole());
			debMaker.setResolver(resolver);
			debMaker.setOpenReplaceToken(openReplaceToken);
			debMaker.setCloseReplaceToken(closeReplaceToken);
			debMaker.setDigest(step.getDigest());
			debMaker.setTarBigNumberMode(step.getTarBigNumberMode());
			debMaker.setTarLongFileMode(step.getTarLongFileMode());
			// validate reports a bad configuration as PackagingException; that, like a failure in
			// makeDeb, reaches the catch below and is rethrown as IOException.
			debMaker.validate();
			debMaker.makeDeb();

			// Set the artifacts
			ctx.setArtifacts(artifacts);

		} catch (PackagingException e) {
			LOG.error("Failed to create debian package " + debFile, e);
			throw new IOException(String.format("Failed to create debian package %s", debFile), e);
		}
	}

	/**
	 * Every part gets the step as its parent, even a disabled one, before the enabled check;
	 * disabled parts are logged and skipped, and list order is kept.
	 */
	protected Collection<DataProducer> toDataProducers(final File installDir,
			final SourceBuildStepContext<DebBuildStep> ctx, final List<Part> parts) throws IOException {
		List<DataProducer> producers = new ArrayList<>();
		for (Part part : parts) {
			part.setParent(ctx.getComponent());
			if (part.isEnabled()) {
				producers.add(toDataProducer(installDir, ctx, part));
			} else
				LOG.info(String.format("Part %s is not enabled, skipping", part.getName()));
		}
		return producers;
	}

	/**
	 * An absolute path is used as given and a relative one is joined to base: with base /opt/app,
	 * "bin/run" becomes /opt/app/bin/run while "/etc/app.conf" stays /etc/app.conf.
	 */
	protected File resolveDestination(File base, String path) {
		File target = new File(path);
		if (target.isAbsolute())
			return target;
		else
			return new File(base, path);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected DataProducer toDataProducer(final File installDir, final SourceBuildStepContext<DebBuildStep> ctx,
			final Part part) throws IOException {
		// The part type is looked up when the producer is built, so a missing one throws
		// IllegalArgumentException, which the PackagingException handler in process does not
		// catch.
		final PartType<Part> pt = (PartType) partTypeRegistry.get(part.getName());
		if (pt == null)
			throw new IllegalArgumentException(String.format("No part type for %s", part.getName()));
		// Nothing is fetched here: the part type is called only when jdeb asks this producer for
		// data while building the package.
		return new DataProducer() {

			@Override
			public void produce(final DataConsumer receiver) throws IOException {
				// The part type reports each item through these callbacks, and each callback at
				// once writes the item to the same jdeb receiver.
				pt.get(ctx, part, FileType.FILE_OR_FOLDER, new PartFileReceiver() {

					@Override
					public void link(AbstractBuildContext<?, ?, ?, ?> ctx, Part part, String source, String destination,
							boolean symlink) throws IOException {
						LOG.info(String.format("Link %s to %s (symlink: %s)",
								resolveDestination(installDir, source),
								resolveDestination(installDir, destination), symlink));
						// Both ends of the link are resolved against the install directory, so
						// relative names land inside it.
						new DataProducerLink(resolveDestination(installDir, source).getPath(),
								resolveDestination(installDir, destination).getPath(), symlink, null, null,
								createMapper(installDir, part)).produce(receiver);
					}

					@Override
					public void file(AbstractBuildContext<?, ?, ?, ?> ctx, Part part, File file) throws IOException {
						LOG.info(String.format("File %s", file));
						// A single file is placed at the part's destination, resolved against the
						// install directory, so its mapper adds no prefix.
						new DataProducerFile(file,
								resolveDestination(installDir, part.getDestination()).getPath(), null,
								null, createMapper(null, part)).produce(receiver);
					}

					@Override
					public void dir(AbstractBuildContext<?, ?, ?, ?> ctx, Part part, File file) throws IOException {
						LOG.info(String.format("Directory %s", file));
						// Include and exclude lists are handed to jdeb as arrays, or as null when
						// the part has none.
						new DataProducerDirectory(file, toArray(part.getIncludes()), toArray(part.getExcludes()), 
								createMapper(installDir, part)).produce(receiver);
					}

					protected String[] toArray(List<String> patterns) {
						return patterns == null ? null : patterns.toArray(new String[] {});
					}

					// Owner, group, modes and strip come from the part. The resolved destination
					// is the prefix the entries are placed under, none without an install directory.
					protected Mapper[] createMapper(File installDir, Part part) {
						// The prefix is the part's destination resolved against installDir; for
						// example installDir /opt/app and destination lib give entries under
						// /opt/app/lib.
						return new Mapper[] { new PermMapper(part.getUid(), part.getGid(), part.getUser(),
								part.getGroup(), part.getMode(), part.getDirmode(), part.getStrip(),
								installDir == null ? null : resolveDestination(installDir, part.getDestination()).getPath()) };
					}

				});
			}
		};
	}

	@Override
	public void tearDown(SourceBuildStepContext<DebBuildStep> ctx) throws IOException {
	}

	/**
	 * Later puts overwrite earlier ones: a system property replaces a project property with the
	 * same key, and the fixed keys set below replace both.
	 */
	protected VariableResolver initializeVariableResolver(final SourceBuildStepContext<DebBuildStep> ctx,
			final Map<String, String> variables) {
		DebBuildStep step = ctx.getComponent();
		Map<String, String> projectProperties = ctx.getParent().getParent().getProject().getProperties();
		Map<String, String> systemProperties = Map.class.cast(System.getProperties());

		variables.putAll(projectProperties);
		variables.putAll(systemProperties);

		variables.put("packageName", getName(ctx, step));

		String version = step.getVersion();
		// The version falls back from the step to the project and then to "0.0.0";
		// "project.version" below is still the raw project version, which may be blank.
		if (StringUtils.isBlank(version)) {
			version = ctx.getParent().getParent().getProject().getVersion();
		}
		if (StringUtils.isBlank(version)) {
			version = "0.0.0";
		}
		variables.put("version", version);
		variables.put("description", getDescription(ctx, step));
		variables.put("extension", "deb");

		variables.put("baseDir", ctx.getRootContext().getCwd().getAbsolutePath());
		variables.put("buildDir", ctx.getWorkspace().getAbsolutePath());
		variables.put("project.version", ctx.getParent().getParent().getProject().getVersion());
		variables.put("url", getUrl(ctx, step));
		variables.put("publisher", getPublisher(ctx, step));

		return new MapVariableResolver(variables);
	}

	/**
	 * This getter and the next two return the step's value when it is not blank and the project's
	 * otherwise.
	 */
	protected String getPublisher(final SourceBuildStepContext<DebBuildStep> ctx, DebBuildStep step) {
		return StringUtils.isNotBlank(step.getPublisher()) ? step.getPublisher()
				: ctx.getParent().getParent().getProject().getPublisher();
	}

	protected String getUrl(final SourceBuildStepContext<DebBuildStep> ctx, DebBuildStep step) {
		return StringUtils.isNotBlank(step.getUrl()) ? step.getUrl()
				: ctx.getParent().getParent().getProject().getUrl();
	}

	protected String getDescription(final SourceBuildStepContext<DebBuildStep> ctx, DebBuildStep step) {
		return StringUtils.isNotBlank(step.getDescription()) ? step.getDescription()
				: ctx.getParent().getParent().getProject().getDescription();
	}

	/**
	 * The package name falls back to the step's own name when packageName is blank.
	 */
	protected String getName(final SourceBuildStepContext<DebBuildStep> ctx, DebBuildStep step) {
		return StringUtils.isNotBlank(step.getPackageName()) ? step.getPackageName() : step.getName();
	}

	/**
	 * Null stays null. If decryption returns the input unchanged, a warning says the passphrase
	 * was not encrypted; if it throws, the input is returned as is, so signing goes ahead with the
	 * raw value.
	 */
	protected String decrypt(SourceBuildStepContext<DebBuildStep> ctx, String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			String decrypted = ctx.getRootContext().getDecrypter().decrypt(encrypted);
			if (encrypted.equals(decrypted)) {
				LOG.warn("Passphrase was not encrypted");
			}
			return decrypted;
		} catch (Exception e) {
			LOG.warn(String.format("Unable to decrypt passphrase. "), e);
			return encrypted;
		}
	}

	/**
	 * Read the properties {@code properties} from the step context and the root
	 * context.
	 * 
	 * @param properties
	 *            properties to look for
	 * @return the found properties
	 */
	protected Map<String, String> readPropertiesFromActiveProfiles(SourceBuildStepContext<DebBuildStep> ctx,
			String prefix, String... properties) {
		Map<String, String> map = new HashMap<>();
		lookInContext(ctx, prefix, map, properties);
		lookInContext(ctx.getRootContext(), prefix, map, properties);
		return map;
	}

	/**
	 * Each name is read as prefix plus name, e.g. prefix "deb." and "key" read "deb.key", but
	 * stored under "key". Since the step context is read before the root context, a value from the
	 * root context replaces one from the step context.
	 */
	protected void lookInContext(Context<?> ctx, String prefix, Map<String, String> map, String... properties) {
		for (String property : properties) {
			String propKey = prefix == null ? property : prefix + property;
			Object value = ctx.getProperty(propKey);
			if (value != null) {
				map.put(property, value.toString());
			}
		}
	}

}
