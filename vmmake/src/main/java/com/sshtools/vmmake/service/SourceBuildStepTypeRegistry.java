/*
 * Spring bean collecting source build step types; each AbstractBuildStepType bean adds itself here
 * after injection.
 */
package com.sshtools.vmmake.service;

import com.sshtools.vmmake.AbstractRegistry;
import com.sshtools.vmmake.source.SourceBuildStep;
import com.sshtools.vmmake.source.SourceBuildStepType;

import org.springframework.stereotype.Component;

@Component
public class SourceBuildStepTypeRegistry extends AbstractRegistry<SourceBuildStepType<? extends SourceBuildStep>> {
}
