/*
 * Runs the vmmake command in-process and captures what it writes to standard error. Standard error
 * and standard input are swapped for in-memory streams, and the command runs through picocli. The
 * exit code and the captured text are returned together. Both streams are put back in a finally
 * block, so a failing run does not leave them redirected.
 */
package com.sshtools.vmmake.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import picocli.CommandLine;

/**
 * Runs vmmake as its main method does, capturing what it writes to standard error (its log).
 */
public final class VMMakeRun {

	public final int exit;
	public final String log;

	private VMMakeRun(int exit, String log) {
		this.exit = exit;
		this.log = log;
	}

	public static VMMakeRun vmmake(String... args) throws Exception {
		return vmmakeStdin("", args);
	}

	public static VMMakeRun vmmakeStdin(String stdin, String... args) throws Exception {
		var err = new ByteArrayOutputStream();
		var oldErr = System.err;
		InputStream oldIn = System.in;
		// Autoflush is on, so every line written is already in the buffer when the log is read
		// after execute returns.
		System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
		System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
		try {
			var cmd = new VMMake();
			// picocli's execute returns the exit code instead of throwing, and exceptions from the
			// command go to ExceptionHandler.
			int exit = new CommandLine(cmd)
					.setExecutionExceptionHandler(new ExceptionHandler(() -> false, () -> "vmmake"))
					.execute(args);
			return new VMMakeRun(exit, err.toString(StandardCharsets.UTF_8));
		} finally {
			System.setErr(oldErr);
			System.setIn(oldIn);
			// The captured log is echoed to the real standard error so it still shows up in the
			// test output.
			oldErr.print(err.toString(StandardCharsets.UTF_8));
		}
	}
}
