/*
 * Root of a build: init loads the Spring application context and its registries, then run finds
 * and caches a project for a file and runs build for the execution context. build walks the
 * project's components and skips disabled or inactive ones. It looks up each remaining component's
 * type by class and hands it a per-component context that persists across runs. Failures are
 * recorded in those contexts, and finish logs them and yields the exit status; expr evaluates SpEL
 * against the properties.
 */
package com.sshtools.vmmake;

import com.sshtools.vmmake.service.ComponentTypeRegistry;
import com.sshtools.vmmake.service.MetaDataProjectTypeRegistry;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public abstract class AbstractVMMake implements RootContext {

	/**
	 * Root object for expr; $ returns a property's string form, or null when it is unset.
	 */
	public class Api {
		public String $(String name) {
			Object v = getProperty(name);
			return v == null ? null : v.toString();
		}

	}

	/**
	 * Holder class, so the logger is created on first use of LOG() rather than when AbstractVMMake
	 * loads.
	 */
	private final static class LazyLog {
		protected static Logger LOG = LoggerFactory
				.getLogger(AbstractVMMake.class.getName());
	}

	/**
	 * Defaults to vmmake under the JVM temp directory; output defaults to artifacts, relative to
	 * the process working directory.
	 */
	private File workspace = new File(new File(
			System.getProperty("java.io.tmpdir")), "vmmake");
	private File cwd;
	private File output = new File("artifacts");
	private MetaDataProjectTypeRegistry metaDataProjectTypeRegistry;
	private ClassPathXmlApplicationContext context;
	private ComponentTypeRegistry componentTypeRegistry;
	private Map<String, String> defaultProperties = new HashMap<String, String>();
	/**
	 * Parsed projects are cached by file, so repeat runs on the same file reuse the parsed
	 * project.
	 */
	private Map<File, Project> projects = new HashMap<File, Project>();
	/**
	 * One context per component key, kept across runs so recorded outputs and errors carry from
	 * phase to phase.
	 */
	private Map<String, ComponentContext<Component>> componentContexts = new HashMap<String, ComponentContext<Component>>();
	private File temp;
	private FileOps fileOps;

	@Override
	public FileOps getFileOps() {
		return fileOps;
	}

	@Override
	public File getTemp() {
		// Derived on each call, so it follows a later setWorkspace unless an explicit temp was
		// set.
		return temp == null ? new File(workspace, "tmp") : temp;
	}

	public void setTemp(File temp) {
		this.temp = temp;
	}

	public ApplicationContext getContext() {
		return context;
	}

	@Override
	public File getOutput() {
		return output;
	}

	public void setOutput(File output) {
		this.output = output;
	}

	@Override
	public File getWorkspace() {
		return workspace;
	}

	public void setWorkspace(File workspace) {
		this.workspace = workspace;
	}

	public List<BuildError> run(ExecutionContext context, File file)
			throws Exception {
		// cwd is the project file's directory only while run executes; the finally block clears
		// it.
		cwd = file.getParentFile();
		try {
			/* Process the file */
			Project project = projects.get(file);
			if (project == null) {
				project = metaProject(file);
				if (project == null)
					throw new IOException(String.format("Nothing was willing to handle the file %s as a VMMake project.", file));
				projects.put(file, project);
			}

			context.setProject(project);

			/* Run the phase */
			List<BuildError> errors = new ArrayList<BuildError>();
			build(context, errors);
			return errors;
		} finally {
			/* Clean up */
			cwd = null;
		}
	}

	/**
	 * Must precede run: it loads every applicationContext.xml on the classpath and fetches the
	 * registries that run and build rely on.
	 */
	public void init(ExecutionContext context) {
		if (context.getRootContext().isDryRun()) {
			LOG().info("########################################################");
			LOG().info("NOTICE: This is a dry-run, no artifacts will be deployed");
			LOG().info("########################################################");
		}
		this.context = new ClassPathXmlApplicationContext(
				"classpath*:/applicationContext.xml");
		metaDataProjectTypeRegistry = this.context
				.getBean(MetaDataProjectTypeRegistry.class);
		componentTypeRegistry = this.context.getBean(ComponentTypeRegistry.class);
		fileOps = new DefaultFileOps(this);
		setupDefaultProperties();
	}

	protected Logger LOG() {
		return LazyLog.LOG;
	}

	/**
	 * Calculate an expression.
	 * 
	 * @param expression
	 *            expression
	 * @return value
	 */
	@Override
	public String expr(String expression) {
		// The text after the first ':' is SpEL with an Api as the root object. A non-String
		// result fails the cast.
		ExpressionParser expressionParser = new SpelExpressionParser();
		Expression expressionObj = expressionParser.parseExpression(expression.substring(expression.indexOf(':') + 1));
		return (String) expressionObj.getValue(new Api());
	}

	@Override
	public File getCwd() {
		return cwd;
	}

	/**
	 * Gathers the artifacts of every component context in HashMap order, so the ordering is not
	 * stable.
	 */
	public List<File> getArtifacts() {
		List<File> l = new ArrayList<File>();
		for (Map.Entry<String, ComponentContext<Component>> en : componentContexts
				.entrySet()) {
			l.addAll(en.getValue().getResults().getArtifacts());
		}
		return l;
	}

	/**
	 * Returns 1 if any component context holds an error, else 0; each error is logged numbered
	 * from 1, with the index width 3 and the name padded to 15.
	 */
	public int finish() {
		int ret = 0;
		for (Map.Entry<String, ComponentContext<Component>> en : componentContexts
				.entrySet()) {
			List<BuildError> errors = en.getValue().getResults().getErrors();
            if(!errors.isEmpty()) {
                LOG().error("This build contained errors :-");
                for(int i =0;i<errors.size();i++) {
                    BuildError err = errors.get(i);
                    LOG().error(String.format("%3d: %15s %s", i + 1, err.getComponent().getName(), err.getError().getMessage()), err.getError());
                }
                ret = 1;
            }
		}
		return ret;
	}

	protected void setupDefaultProperties() {
		// One instant for all six fields keeps them consistent, e.g. a run near midnight cannot
		// mix two days.
		Date timestamp = new Date();
		defaultProperties.put("timestamp.yyyy", new SimpleDateFormat("yyyy")
				.format(timestamp));
		defaultProperties.put("timestamp.MM", new SimpleDateFormat("MM")
				.format(timestamp));
		defaultProperties.put("timestamp.dd", new SimpleDateFormat("dd")
				.format(timestamp));
		defaultProperties.put("timestamp.HH", new SimpleDateFormat("HH")
				.format(timestamp));
		defaultProperties.put("timestamp.mm", new SimpleDateFormat("mm")
				.format(timestamp));
		defaultProperties.put("timestamp.ss", new SimpleDateFormat("ss")
				.format(timestamp));

	}

	/**
	 * Errors are added both to the component context's results, which finish reads, and to the
	 * list returned from run.
	 */
	protected void build(ExecutionContext context, List<BuildError> errors)
			throws Exception {

		/* Process each component */
		for (Map.Entry<String, ? extends Component> component : context
				.getProject().getComponents().entrySet()) {
			Component componentObj = component.getValue();
			componentObj.setParent(context.getProject());

			ComponentContext<Component> ctx = null;
			try {
				if (componentObj.isEnabled()) {
					if (isActive(component.getKey(), componentObj)) {
						Class componentClass = componentObj.getClass();
						ComponentType<Component> type = (ComponentType) componentTypeRegistry
								.getForClass(componentClass);
						if (type == null)
							throw new IOException(String.format(
									"No component type for class %s", component
											.getValue().getClass()));
						LOG().info(
								String.format("Phase %s for %s [%s]",
										context.getPhase(), component
										.getValue().getName(), component.getKey()));
						// Reused if an earlier run created it, so every phase sees the same
						// context map.
						ctx = componentContexts.get(component.getKey());
						if (ctx == null) {
							ctx = new ComponentContext<Component>(
									component.getKey(), context,
									component.getValue(), type);
							componentContexts.put(component.getKey(), ctx);
						}
						
						type.process(ctx);
					}
					else {
						LOG().debug(String.format(
								"Skipping component %s as this execution did not specify it in the list of components to build.",
								component.getKey()));
					}
				} else {
					LOG().debug(String.format(
							"Skipping component %s as it is not enabled.",
							component.getKey()));
				}
			} catch (Exception e) {
				// Failures before a context exists, such as a missing type, get a context of their
				// own, so finish() reports them too.
				if(ctx == null) {
					ctx = componentContexts.computeIfAbsent(component.getKey(),
							k -> new ComponentContext<Component>(k, context, componentObj, null));
				}
				BuildError error = new BuildError(e, component.getValue());
				ctx.getResults().getErrors().add(error);
				errors.add(error);
				// Disabling the component makes later phases skip it at the enabled check;
				// failOnError rethrows and stops the remaining components.
				componentObj.setEnabled(false);
				if (componentObj.isFailOnError()) {
					throw e;
				} else {
					LOG().debug(
							String.format(
									"Build phase of Component %s failed, subsequent phases will be skipped.",
									component.getKey()), e);
				}
			}
		}

	}

	protected Project metaProject(File file) throws IOException, ParseException {
		for (MetaDataProjectType mdpt : metaDataProjectTypeRegistry.getTypes()) {
			// The file name is lower-cased but the id is not, so only lower-case ids match; the
			// first matching type wins, e.g. id xyz takes Build.XYZ.
			if (file.getName().toLowerCase().endsWith("." + mdpt.getId())) {
				try {
					return mdpt.process(this, file);
				} catch (ParseException e) {
					// Rewrapped to add the file name while keeping the error offset and the
					// original exception as cause.
					ParseException pe = new ParseException(String.format(
							"Failed to parse project file %s. %s", file,
							e.getMessage()), e.getErrorOffset());
					pe.initCause(e);
					throw pe;
				}
			}
		}
		// Null means no type claimed the extension; run turns that into an IOException.
		return null;
	}

	protected Map<String, String> getDefaultProperties() {
		return defaultProperties;
	}

	protected String getDefaultProperty(String key) {
		return defaultProperties.get(key);
	}

}
