package com.sshtools.vmmake.app;

import java.util.function.Supplier;

import picocli.CommandLine;
import picocli.CommandLine.IExecutionExceptionHandler;
import picocli.CommandLine.ParseResult;

/**
 * Reports a failed run on standard error as "NAME: message", with the stack trace only when
 * verbose, and exits with 1.
 */
public class ExceptionHandler implements IExecutionExceptionHandler {

	private final Supplier<Boolean> verbose;
	private final Supplier<String> name;

	public ExceptionHandler(Supplier<Boolean> verbose, Supplier<String> name) {
		this.verbose = verbose;
		this.name = name;
	}

	@Override
	public int handleExecutionException(Exception ex, CommandLine commandLine, ParseResult parseResult) {
		var err = commandLine.getErr();
		if (verbose.get())
			ex.printStackTrace(err);
		else
			err.println(String.format("%s: %s", name.get(), ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
		err.flush();
		return 1;
	}
}
