/*
 * Buildable type for components, built within a ComponentContext of the same component class.
 */
package com.sshtools.vmmake;

public interface ComponentType<T extends Component> extends Buildable<T, ComponentContext<T>> {
}
