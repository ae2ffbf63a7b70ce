/*
 * Step types are Buildables over a source step and its step context.
 */
package com.sshtools.vmmake.source;

import com.sshtools.vmmake.Buildable;

public interface SourceBuildStepType<T extends SourceBuildStep>
		extends Buildable<T, SourceBuildStepContext<T>> {

}
