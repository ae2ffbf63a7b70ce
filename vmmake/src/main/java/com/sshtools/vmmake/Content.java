package com.sshtools.vmmake;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file placed in the image at its destination, either written from inline content or taken
 * from a source file.
 */
public class Content {
	private String destination;
	private String content;
	private String source;
	private String mode = "644";

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * A file holding this content. Inline content is written to a new temporary file, otherwise
	 * the source file is used.
	 */
	public File getAsFile(FileOps fileOps) throws IOException {
		if (content == null)
			return new File(source);
		var tmp = fileOps.createTempFile(Commands.syscmds(), "cnt", ".tmp");
		Files.writeString(tmp.toPath(), content);
		return tmp;
	}
}
