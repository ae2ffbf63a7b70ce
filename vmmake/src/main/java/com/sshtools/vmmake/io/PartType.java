/*
 * Registerable part handler whose get resolves a part for the requested FileType and reports it to
 * a receiver.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractBuildContext;
import com.sshtools.vmmake.FileType;
import com.sshtools.vmmake.Registerable;

import java.io.IOException;

public interface PartType<T extends Part> extends Registerable<T> {

	public void get(AbstractBuildContext<?,?,?,?> ctx, T part, FileType fileType, PartFileReceiver receiver) throws IOException;
}
