/*
 * Runs the vmmake command line: picocli fills the option fields, then call() applies system
 * properties and an optional property file, installs logging and expands the include and exclude
 * lists. It then builds the phase list and, for each phase in turn, runs every recipe through the
 * superclass's run with one shared ExecutionContext, then calls finish for the exit code. Property
 * lookups layer -P values over system properties over the superclass defaults. With no recipe
 * arguments, a single recipe is read from standard input.
 */
package com.sshtools.vmmake.app;

import com.sshtools.jini.config.INISet;
import com.sshtools.liftlib.OS;
import com.sshtools.vmmake.AbstractVMMake;
import com.sshtools.vmmake.Component;
import com.sshtools.vmmake.Decrypter;
import com.sshtools.vmmake.ExecutionContext;
import com.sshtools.vmmake.Phase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.slf4j.bridge.SLF4JBridgeHandler;
import org.slf4j.event.Level;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "vmmake", description = "Instruct the agent to perform  various setup and configuration actions.", mixinStandardHelpOptions = true, versionProvider = VMMake.class)
public class VMMake extends AbstractVMMake implements Callable<Integer>, IVersionProvider {

	@Option(names = { "-d", "--dry-run" }, description = "Do not actually perform any significant operations such as output.")
	private boolean dryRun;

	@Option(names = { "-O", "--optimise", "--optimize" }, description = "If a target type supports it, optimise the build as much as possible by re-using previously built files.")
	private boolean optimise;

	@Option(names = { "-P", "--property" }, description = "Set a build property.")
	private Map<String, String> properties = new HashMap<String, String>();

	@Option(names = { "-f", "--property-file" }, description = "Load build properties from a file.")
	private Optional<Path> propertyFile;

	@Option(names = { "-S", "--sysprop" }, description = "Set a system property.")
	private Map<String, String> sysprops = new HashMap<String, String>();

	@Option(names = { "-D", "--default-proxy" }, description = "Sets the default proxy.")
	private Optional<String> defaultProxy;

	@Option(names = { "-p", "--phase" }, description = "List of phases to run.")
	private Set<Phase> phases = new LinkedHashSet<>();

	@Option(names = { "-i", "--include" }, description = "List of types to include.")
	private Set<String> include = new LinkedHashSet<>();

	@Option(names = { "-x", "--exclude" }, description = "List of types to exclude.")
	private Set<String> exclude = new LinkedHashSet<>();

	@Option(names = { "-w", "--workspace" }, description = "Workspace directory (defaults to $TMP/vmmake).")
	private Optional<Path> workspace;

	@Option(names = { "-L", "--log-level" }, paramLabel = "LEVEL", description = "Logging level for trouble-shooting.")
	private Optional<Level> level;

	@Option(names = { "-A", "--artifacts" }, paramLabel = "PATH", description = "Base directory for final artifacts.")
	private Optional<File> artifacts;

	@Parameters(arity = "0..", description = "List of recipes.")
	private List<Path> recipes = new ArrayList<>();

	@Option(names = { "-X", "--verbose-exceptions" }, description = "Show verbose exception on failure.")
	private boolean verboseExceptions;
	/**
	 * INI configuration named vmmake with a bundled schema; its document supplies the fallback
	 * proxy and workspace.
	 */
	private final INISet set;
	/**
	 * Filled only by call() from the comma-separated -i and -x values, so isActive treats every
	 * key as active before call() runs.
	 */
	private final Set<String> allInclude = new LinkedHashSet<>();
	private final Set<String> allExclude = new LinkedHashSet<>();

	private final ThreadLocal<Path> cwd = new ThreadLocal<Path>();

	public static void main(String[] args) throws Exception {
		VMMake cmd = new VMMake();
		// The handler reads verboseExceptions through a supplier because picocli sets the field
		// only after parsing, which happens inside execute.
		System.exit(new CommandLine(cmd)
				.setExecutionExceptionHandler(new ExceptionHandler(() -> cmd.verboseExceptions, () -> "vmmake"))
				.execute(args));
	}

	public VMMake() throws Exception {
		set = new INISet.Builder("vmmake").
				withApp("vmmake").
				withSchema(VMMake.class, "VMMake.schema.ini").
				build();
	}

	@Override
	public String[] getVersion() {
		// The version the jar's manifest carries, none when run from classes.
		return new String[] { "vmmake " + Optional.ofNullable(VMMake.class.getPackage().getImplementationVersion()).orElse("(development)") };
	}

	public boolean isOptimised() {
		return optimise;
	}

	public String getDefaultProxy() {
		// The -D value wins; otherwise the "proxy" key of the INI document is used, and the result
		// is null when neither is present.
		return defaultProxy.orElseGet(() -> set.document().get("proxy", null));
	}

	/**
	 * Precedence is -P or property-file values, then JVM system properties (including any set with
	 * -S), then the superclass default.
	 */
	public Object getProperty(String key) {
		if (properties.containsKey(key))
			return properties.get(key);
		else {
			String val = System.getProperty(key);
			if (val == null) {
				val = getDefaultProperty(key);
			}
			return val;
		}
	}

	public boolean isDryRun() {
		return dryRun;
	}

	/**
	 * The component is ignored and only the key is tested; with include a,b and exclude b, a is
	 * active while b and c are not.
	 */
	public boolean isActive(String key, Component component) {
		return (allInclude.isEmpty() || allInclude.contains(key))
				&& (allExclude.isEmpty() || !allExclude.contains(key));
	}

	public Decrypter getDecrypter() {
		return new Decrypter() {
			@Override
			public String decrypt(String encrypted) {
				// Returns the input unchanged.
				return encrypted;
			}
		};
	}

	/**
	 * Later putAll calls overwrite earlier ones, giving the same precedence as getProperty:
	 * defaults, then system properties, then -P values.
	 */
	public Map<String, Object> getProperties() {
		Map<String, Object> p = new HashMap<>();
		p.putAll(getDefaultProperties());
		for (Map.Entry<Object, Object> en : System.getProperties().entrySet()) {
			p.put((String) en.getKey(), en.getValue());
		}
		p.putAll(properties);
		return p;
	}

	@Override
	public File getCwd() {
		File cwd = super.getCwd();
		// Falls back to the JVM's user.dir when the superclass has no working directory.
		return cwd == null ? new File(System.getProperty("user.dir")) : cwd;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Integer call() throws Exception {

		if (OS.isElevated()) {
			throw new Exception(
					"This application should not be run via elevation, e.g. sudo. Either run as root directly, or elevation will be requested when required.");
		}

		// Applied before anything reads properties, so -S values are visible to getProperty and to
		// logging setup.
		sysprops.forEach((k, v) -> System.setProperty(k, v));
		propertyFile.ifPresent(path -> {
			Properties p = new Properties();
			try (BufferedReader in = Files.newBufferedReader(path)) {
				p.load(in);
			} catch (IOException ioe) {
				// The lambda cannot throw a checked exception, so a read failure escapes call()
				// unchecked.
				throw new UncheckedIOException(ioe);
			}
			p.forEach((k, v) -> {
				// File entries are put after the -P entries and replace them, so -P a=1 with a=2
				// in the file leaves a=2.
				properties.put((String) k, (String) v);
			});
		});

		initLogging();

		// Each option value may hold several names: -i a,b -i c yields a, b, c. Entries are not
		// trimmed, so "a, b" gives "a" and " b".
		allInclude.addAll(include.stream().flatMap(this::expandCommaList).toList());
		allExclude.addAll(exclude.stream().flatMap(this::expandCommaList).toList());

		LOG().info("Including: {}", String.join(", ", allInclude));
		LOG().info("Excluding: {}", String.join(", ", allExclude));

		long now = System.currentTimeMillis();

		// Phases run in the order given. With no -p the run is prepare, build, output. init is
		// always first and tearDown always last, so "-p tearDown -p build" becomes init, build,
		// tearDown.
		ArrayList<Phase> phases = new ArrayList<Phase>(this.phases);
		if (phases.isEmpty()) {
			phases.add(Phase.prepare);
			phases.add(Phase.build);
			phases.add(Phase.output);
		}
		phases.remove(Phase.init);
		phases.add(0, Phase.init);
		phases.remove(Phase.tearDown);
		phases.add(Phase.tearDown);

		// -A sets the artifact output directory; without it, the superclass keeps its own setting.
		artifacts.ifPresent(this::setOutput);

		// -w wins; otherwise the INI "workspace" key is used if present, else the superclass
		// default applies.
		workspace.ifPresentOrElse(ws -> setWorkspace(ws.toFile()),
				() -> set.document().getOr("workspace").ifPresent(ws -> setWorkspace(new File(ws))));

		ExecutionContext ctx = new ExecutionContext(this);
		init(ctx);

		ArrayList<Path> allRecipes = new ArrayList<Path>(recipes());
		// With several recipes, one failure is logged and the rest continue; with one recipe, the
		// exception propagates.
		boolean singleRecipe = allRecipes.size() == 1;

		for (Phase phase : phases) {
			ctx.setPhase(phase);

			// With a single recipe given, an exception is not caught here and ends the whole run.
			if (singleRecipe) {
				run(ctx, allRecipes.get(0).toFile());
			} else {
				// Iterates over a copy because failed recipes are removed from allRecipes inside
				// the loop.
				Iterator<Path> recipeIt = new ArrayList<>(allRecipes).iterator();
				while (recipeIt.hasNext()) {
					Path recipe = recipeIt.next();
					try {
						run(ctx, recipe.toFile());
					} catch (Exception e) {
						LOG().error(String.format("Recipe %s failed during phase %s.", recipe, phase), e);
						// A recipe that fails in one phase is skipped in all later phases,
						// including tearDown.
						allRecipes.remove(recipe);
					}
				}
			}
		}

		int ret = finish();
		long taken = System.currentTimeMillis() - now;
		// Integer division truncates, so 1999 ms is reported as 1 second.
		LOG().info(String.format("Completed in %d seconds", taken / 1000));
		return ret;
	}

	private Stream<String> expandCommaList(String str) {
		str = str.trim();
		// A blank value contributes nothing, so -i "" leaves the include list empty.
		if (str.equals(""))
			return Stream.empty();
		return Arrays.asList(str.split(",")).stream();
	}

	private void initLogging() {
		// Removing the root handlers before installing the bridge routes java.util.logging records
		// to SLF4J once, without a second console copy.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
		level.ifPresent(lvl -> {
			// Sets the SLF4J simple logger default level by enum name, for example DEBUG.
			System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", lvl.name());
		});
	}

	private List<Path> recipes() throws IOException {
		if (recipes.isEmpty()) {
			// With no recipe arguments, the recipe is read from standard input into a temporary
			// file, named so that the YAML project type claims it.
			Path outf = Files.createTempFile("vmmake-recipe", ".yml");
			// The temporary file is deleted when the JVM exits, not when the run ends.
			outf.toFile().deleteOnExit();
			try (OutputStream out = Files.newOutputStream(outf)) {
				// Blocks until standard input reaches end of stream.
				System.in.transferTo(out);
			}
			return Arrays.asList(outf);
		} else
			return recipes;
	}

}
