/*
 * Turns a YAML project file into a Project in two passes. The file is first loaded as plain nested
 * maps so that $name$ variables can be looked up. Each raw line then has its variables and
 * @kind:spec@ expressions replaced, and if any remain unresolved, a ParseException lists them all.
 * The rewritten text is parsed again with a Constructor bound to Project, in which every type from
 * the six registries is tagged "!" plus its id. The patterns are compiled in postConstruct, so
 * process depends on the bean having been initialised.
 */
package com.sshtools.vmmake.projects;

import com.sshtools.vmmake.MetaDataProjectType;
import com.sshtools.vmmake.Project;
import com.sshtools.vmmake.Registerable;
import com.sshtools.vmmake.Registry;
import com.sshtools.vmmake.RootContext;
import com.sshtools.vmmake.service.BootstrapVZTargetTypeRegistry;
import com.sshtools.vmmake.service.ComponentTypeRegistry;
import com.sshtools.vmmake.service.MetaDataProjectTypeRegistry;
import com.sshtools.vmmake.service.OutputTypeRegistry;
import com.sshtools.vmmake.service.PartTypeRegistry;
import com.sshtools.vmmake.service.RepositoryTypeRegistry;
import com.sshtools.vmmake.service.SourceBuildStepTypeRegistry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Node;

/**
 * Project type that reads YAML project files, resolving variables and
 * expressions before parsing them into a {@link Project}.
 */
@Component
public class YAMLProjectType implements MetaDataProjectType {
	final static Logger LOG = LoggerFactory.getLogger(YAMLProjectType.class.getName());

	@Autowired
	MetaDataProjectTypeRegistry metaDataProjectTypeRegistry;

	@Autowired
	RepositoryTypeRegistry repositoryTypeRegistry;

	@Autowired
	ComponentTypeRegistry componentTypeRegistry;

	@Autowired
	OutputTypeRegistry outputTypeRegistry;

	@Autowired
	BootstrapVZTargetTypeRegistry bootstrapVZTargetTypeRegistry;

	@Autowired
	SourceBuildStepTypeRegistry sourceBuildStepTypeRegistry;

	@Autowired
	PartTypeRegistry partTypeRegistry;

	/**
	 * Both patterns are null until postConstruct compiles them.
	 */
	private Pattern varPattern;
	private Pattern exprPattern;

	@Override
	public Project process(RootContext ctx, File file) throws IOException, ParseException {
		String content = FileUtils.readFileToString(file);
		LoaderOptions loaderOptions = new LoaderOptions();
		// Forcing every node to LinkedHashMap lets tagged nodes such as !kvm load as maps without
		// registered classes, so the raw document can serve as a lookup source.
		Constructor constructor = new Constructor(loaderOptions) {
			@Override
			protected Class<?> getClassForNode(Node node) {
				return LinkedHashMap.class;
			}
		};
		Yaml yaml = new Yaml(constructor);
		Map<String, Object> doc = yaml.load(new StringReader(content));

		List<String> unresolvedVariables = new ArrayList<>();
		StringWriter parsedContent = new StringWriter();
		PrintWriter pw = new PrintWriter(parsedContent, true);
		// Substitution works on raw text, so a resolved value becomes YAML source and may itself
		// carry YAML structure.
		for (String line : IOUtils.readLines(new StringReader(content))) {
			// Counts leading spaces only, so a tab ends the count. Multi-line values are aligned
			// to this indent.
			int indent = 0;
			for (char c : line.toCharArray()) {
				if(c != ' ') {
					break;
				}
				indent++;
			}
			pw.println(replaceVariables(ctx, line, unresolvedVariables, 0, doc, indent));
		}

		if (!unresolvedVariables.isEmpty()) {
			StringWriter sw = new StringWriter();
			pw = new PrintWriter(sw, true);
			pw.println(
					String.format("There are %d unresolved variables in the project %s", unresolvedVariables.size(), file));
			for (String var : unresolvedVariables) {
				pw.println("\t" + var);
			}
			// The offset is 0 because the message covers every unresolved name rather than one
			// position.
			throw new ParseException(sw.toString(), 0);
		}

		if (LOG.isDebugEnabled()) {
			int lineNo = 0;
			for (String line : IOUtils.readLines(new StringReader(parsedContent.toString())))
				LOG.debug(String.format("%3d %s", ++lineNo, line));
		}

		// Second pass: the document root maps to Project, and tagged nodes map to the classes
		// registered below.
		constructor = new Constructor(Project.class, loaderOptions);
		registerTypes(constructor);
		yaml = new Yaml(constructor);
		return yaml.load(new StringReader(parsedContent.toString()));
	}

	protected void registerTypes(Constructor constructor) {
		// Each type gets the tag "!" plus its id; for example, a type with id "string" and
		// instance class StringPart makes !string build a StringPart.
		for (Registry<? extends Registerable<? extends Object>> r : Arrays.asList(componentTypeRegistry,
				outputTypeRegistry, bootstrapVZTargetTypeRegistry, repositoryTypeRegistry,
				sourceBuildStepTypeRegistry, partTypeRegistry)) {
			for (Registerable<?> type : r.getTypes()) {
				Class<?> clazz = type.getInstanceClass();
				String id = type.getId();
				LOG.debug(String.format("Registering %s type %s to class %s", r, id, clazz));
				constructor.addTypeDescription(new TypeDescription(clazz, "!" + id));
			}
		}
	}

	/**
	 * Variables are replaced first and expressions are then evaluated on the result, so a variable
	 * can expand into an expression. Depth grows by one per nested resolution, and past 10 the
	 * method throws, which stops cycles such as $a$ defined as $a$. Only calls at depth 0 add to
	 * unresolvedVariables.
	 */
	protected String replaceVariables(RootContext ctx, String line, List<String> unresolvedVariables, int depth,
			Map<String, Object> doc, int indent) {
		if (depth > 10) {
			throw new IllegalArgumentException(
					String.format("Variable resolution too deep. Check for recursive variables around '%s'", line));
		}

		Matcher m = varPattern.matcher(line);
		StringBuffer sb = new StringBuffer(line.length());
		while (m.find()) {
			String var = m.group(0);
			String val = resolveProperty(ctx, varPattern, var, unresolvedVariables, depth, doc, indent);
			// A variable counts as unresolved when resolution returns the match itself; each name
			// is listed once.
			if (var.equals(val) && depth == 0) {
				if (!unresolvedVariables.contains(var)) {
					unresolvedVariables.add(var);
				}
			}
			// quoteReplacement keeps $ and backslash in values from being read as group
			// references, which matters because values may still contain $ text.
			m.appendReplacement(sb, Matcher.quoteReplacement(val));
		}
		m.appendTail(sb);

		m = exprPattern.matcher(sb.toString());
		sb = new StringBuffer(line.length());
		while (m.find()) {
			String var = m.group(0);
			// Strips the outer @, e.g. "@env:HOME@" becomes "env:HOME". The match ends at the
			// next @ on the line.
			String spec = var.substring(1, var.length() - 1);
			String val = ctx.expr(spec);
			// An expression is recorded as unresolved only when the evaluated value equals the
			// whole match, @ signs included.
			if (var.equals(val) && depth == 0) {
				if (!unresolvedVariables.contains(var)) {
					unresolvedVariables.add(var);
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(val));
		}
		m.appendTail(sb);

		return sb.toString();
	}

	protected Pattern variablePattern() {
		// Matches a name of letters, digits, dots, underscores or hyphens between dollar signs,
		// for example $build.name$.
		return Pattern.compile("\\$[a-zA-Z\\d._-]+\\$", Pattern.COMMENTS);
	}

	protected Pattern expressionPattern() {
		return Pattern.compile("@[a-zA-Z]+:.*?\\@", Pattern.COMMENTS);
	}

	/**
	 * Looks the name up first in the context properties, then in the document's top-level
	 * properties map, and then as a dotted path through the document maps. A found value is
	 * expanded one level deeper. An unfound name returns the original $name$ text, which the
	 * caller treats as unresolved.
	 */
	protected String resolveProperty(RootContext ctx, Pattern varPattern, String property,
			List<String> unresolvedVariables, int depth, Map<String, Object> doc, int indent) {
		if (depth == 0)
			LOG.debug(String.format("Resolving %s", property));
		String var = property;

		String name = property.substring(1, property.length() - 1);
		Object val = ctx.getProperty(name);
		if (val != null)
			var = val.toString();
		else {
			@SuppressWarnings("unchecked")
			Map<String, Object> props = (Map<String, Object>) doc.get("properties");
			Object obj = props == null ? null : props.get(name);
			if (obj == null) {
				// Try and find the property
				Map<String, Object> varObj = doc;
				Object varProp = null;
				// The walk stops at the first missing key or non-map value. A scalar reached early
				// is used even if path segments remain, and a path ending on a map leaves varProp
				// null.
				for (String varEl : name.split("\\.")) {
					Object varVal = varObj.get(varEl);
					if (varVal == null)
						break;
					if (!(varVal instanceof Map)) {
						varProp = varVal;
						break;
					} else
						varObj = (Map<String, Object>) varVal;
				}
				if (varProp == null) {
					return property;
				} else if (varProp instanceof List) {
					// List values are joined with ", "; for example, [a, b] gives "a, b".
					StringBuilder b = new StringBuilder();
					for (Object o : ((List<?>) varProp)) {
						if (b.length() > 0)
							b.append(", ");
						b.append(String.valueOf(o));
					}
					var = b.toString();
				} else {
					var = String.valueOf(varProp);
				}
			} else {
				var = String.valueOf(obj);
			}
		}

		String resolved = replaceVariables(ctx, var, unresolvedVariables, depth + 1, doc, indent);

		// At the top level, each line after the first of a multi-line value is prefixed with
		// indent spaces, keeping a block aligned under its referencing line. For example, indent 4
		// and "a\nb" give "a" and "    b", and println leaves a trailing line separator.
		if (depth == 0) {
			LOG.debug(String.format("Resolved %s as %s", property, resolved));
			Collection<String> lines = IOUtils.readLines(new StringReader(resolved));
			if (lines.size() > 1) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				for (String l : lines) {
					if (sw.toString().length() > 0) {
						for (int i = 0; i < indent; i++) {
							pw.print(" ");
						}
					}
					pw.println(l);
				}
				resolved = sw.toString();
			}
		}

		return resolved;
	}

	@PostConstruct
	private void postConstruct() {
		// Adds this type to the metadata project type registry and compiles both patterns before
		// any process call needs them.
		metaDataProjectTypeRegistry.getTypes().add(this);
		varPattern = variablePattern();
		exprPattern = expressionPattern();
	}

	@Override
	public String getId() {
		return "yml";
	}

	@Override
	public Class<Project> getInstanceClass() {
		return Project.class;
	}
}
