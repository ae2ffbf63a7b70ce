/*
 * Base for named recipe items that can be switched off and linked to a parent of the same family.
 * A recipe map fills bean properties by reflection, and a blank name falls back to the parent's
 * name.
 */
package com.sshtools.vmmake;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractArtifact<P extends AbstractArtifact<?>> {
	private String name;
	private String description;
	private P parent;
	private boolean enabled = true;

	public AbstractArtifact() {
	}

	public AbstractArtifact(String name) {
		this.name = name;
	}

	public AbstractArtifact(Map<String, Object> recipe)
			throws IllegalAccessException, InvocationTargetException {
		// The recipe's "id" entry becomes the name; a missing entry leaves it null.
		this((String) recipe.get("id"), recipe);
	}

	public AbstractArtifact(String name, Map<String, Object> recipe)
			throws IllegalAccessException, InvocationTargetException {
		this.name = name;
		if (recipe != null)
			BeanUtils.populate(this, recipe);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public P getParent() {
		return parent;
	}

	public void setParent(P parent) {
		this.parent = parent;
	}

	public String getName() {
		// Blank covers null, empty and whitespace; the lookup recurses, so a chain of blank names
		// resolves to the first ancestor that has one.
		if (StringUtils.isBlank(name) && parent != null)
			return parent.getName();
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "AbstractArtifact [name=" + name + ", description=" + description
				+ "]";
	}
}
