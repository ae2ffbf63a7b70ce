/*
 * Supplies a string part's text as a file by writing the part's source to a new temporary file and
 * handing that file to the receiver; requests for any file type other than FILE or FILE_OR_FOLDER
 * are rejected.
 */
package com.sshtools.vmmake.io;

import com.sshtools.vmmake.AbstractBuildContext;
import com.sshtools.vmmake.Commands;
import com.sshtools.vmmake.FileType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StringPartType extends AbstractPartType<StringPart> {

	final static Logger LOG = LoggerFactory.getLogger(StringPartType.class.getName());

	public StringPartType() {
		super("string");
	}

	@Override
	public Class<StringPart> getInstanceClass() {
		return StringPart.class;
	}

	@Override
	public void get(AbstractBuildContext<?, ?, ?, ?> ctx, StringPart part, FileType fileType,
			PartFileReceiver receiver) throws IOException {
		// A folder-only request falls through to the UnsupportedOperationException below.
		if (fileType == FileType.FILE || fileType == FileType.FILE_OR_FOLDER) {
			/* Create one of our own */
			File tmp = ctx.getRootContext().getFileOps().createTempFile(Commands.syscmds(), "cnt", "bvz");
			FileOutputStream fos = new FileOutputStream(tmp);
			try {
				fos.write(part.getSource().getBytes());
				fos.flush();
			} finally {
				// Closing in finally releases the stream even when the write fails, and the
				// receiver is called only after the file is fully written and closed.
				fos.close();
			}
			receiver.file(ctx, part, tmp);
			return;
		}
		throw new UnsupportedOperationException();
	}
}
