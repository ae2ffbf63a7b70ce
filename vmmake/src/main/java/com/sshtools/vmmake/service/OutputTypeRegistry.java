/*
 * Spring singleton bean holding output types bounded to Output subtypes; adds nothing to
 * AbstractRegistry.
 */
package com.sshtools.vmmake.service;

import com.sshtools.vmmake.AbstractRegistry;
import com.sshtools.vmmake.Output;
import com.sshtools.vmmake.OutputType;

import org.springframework.stereotype.Component;

@Component
public class OutputTypeRegistry extends AbstractRegistry<OutputType<? extends Output>> {
}
