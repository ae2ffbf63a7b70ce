/*
 * Stand-in for the maker's com.sshtools.liftlib.commands.SystemCommands, written from its callers
 * in vmmake. It really runs processes. dir, stdout and stderr return a configured copy, so a
 * shared instance is never changed by its users.
 */
package com.sshtools.liftlib.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class SystemCommands implements Cloneable {

	/**
	 * PIPE hands a stream's lines to the caller's consumer. An unset stream goes to this
	 * process's own.
	 */
	public enum ProcessRedirect {
		PIPE
	}

	protected File dir;
	protected ProcessRedirect stdout;
	protected ProcessRedirect stderr;

	/**
	 * A copy with every setting of this one, of the same class.
	 */
	protected SystemCommands copy() {
		try {
			return (SystemCommands) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Commands that run as root: directly when this process is already root.
	 */
	public SystemCommands privileged() {
		return copy();
	}

	public SystemCommands dir(File dir) {
		var c = copy();
		c.dir = dir;
		return c;
	}

	public SystemCommands stdout(ProcessRedirect stdout) {
		var c = copy();
		c.stdout = stdout;
		return c;
	}

	public SystemCommands stderr(ProcessRedirect stderr) {
		var c = copy();
		c.stderr = stderr;
		return c;
	}

	/**
	 * Runs the command, failing with an IOException on a non-zero exit.
	 */
	public void run(String... args) throws IOException {
		check(args, result(args));
	}

	/**
	 * Runs the command and returns its exit code.
	 */
	public int result(String... args) throws IOException {
		return exec(null, null, args);
	}

	/**
	 * Runs the command and returns the lines it wrote, to standard output and standard error (gpg,
	 * for one, reports on standard error).
	 */
	public List<String> output(String... args) throws IOException {
		var lines = new ArrayList<String>();
		Consumer<String> both = lines::add;
		check(args, exec(both, both, args));
		return lines;
	}

	/**
	 * Runs the command, handing each line of standard output to out and, when stderr is piped, of
	 * standard error to err.
	 */
	public void consume(Consumer<String> out, Consumer<String> err, String... args) throws IOException {
		check(args, exec(out, stderr == ProcessRedirect.PIPE ? err : null, args));
	}

	/**
	 * The command line that is really started. Privileged commands put sudo in front.
	 */
	protected List<String> commandLine(String... args) {
		return Arrays.asList(args);
	}

	/**
	 * Text written to the process's standard input before it is closed.
	 */
	protected String input() {
		return null;
	}

	private void check(String[] args, int ret) throws IOException {
		if (ret != 0)
			throw new IOException(String.format("Command %s exited with code %d.", String.join(" ", args), ret));
	}

	private int exec(Consumer<String> out, Consumer<String> err, String... args) throws IOException {
		var pb = new ProcessBuilder(commandLine(args));
		if (dir != null)
			pb.directory(dir);
		if (out == null)
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		if (err == null)
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		/* One consumer for both streams takes them merged, in the order written */
		pb.redirectErrorStream(err != null && err == out);
		var p = pb.start();
		try (OutputStream in = p.getOutputStream()) {
			var text = input();
			if (text != null)
				in.write((text + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException ioe) {
			/* The process may not read its input */
		}
		Thread errThread = null;
		if (err != null && err != out) {
			errThread = new Thread(() -> lines(p.getErrorStream(), err));
			errThread.start();
		}
		if (out != null)
			lines(p.getInputStream(), out);
		try {
			int ret = p.waitFor();
			if (errThread != null)
				errThread.join();
			return ret;
		} catch (InterruptedException e) {
			p.destroy();
			throw new IOException("Interrupted.", e);
		}
	}

	private static void lines(InputStream in, Consumer<String> consumer) {
		try (var r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null)
				consumer.accept(line);
		} catch (IOException ioe) {
			/* Stream closed with the process */
		}
	}
}
