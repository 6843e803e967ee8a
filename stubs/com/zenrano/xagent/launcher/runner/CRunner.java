// Stand-in for the agent SDK's process runner: starts a command line in a folder, with its
// double-quoted parts kept whole. A timeout of -1 starts the process and returns at once, any other
// waits for its end.
package com.zenrano.xagent.launcher.runner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CRunner
{
	private final String name;
	private final ProcessBuilder builder;
	private Process process;

	public CRunner(String name, String commandLine, File workingDir)
	{
		this.name = name;
		List<String> command = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commandLine);
		while (m.find())
			command.add(m.group(1) != null ? m.group(1) : m.group(2));
		builder = new ProcessBuilder(command).directory(workingDir);
	}

	/** Starts the process with its output appended to traceFile. */
	public short requestAction(short action, short timeout, File traceFile)
	{
		builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(traceFile));
		return start(timeout);
	}

	/** Starts the process with its output on the agent's. */
	public short requestAction(short action, short timeout)
	{
		builder.inheritIO();
		return start(timeout);
	}

	/** 1 when started (timeout -1) or ended with exit code 0, 2 when it can't start or failed. */
	private short start(short timeout)
	{
		System.out.println(name + String.join(" ", builder.command()));
		try
		{
			process = builder.start();
			if (timeout == -1)
				return 1;
			return process.waitFor() == 0 ? (short) 1 : (short) 2;
		}
		catch (IOException | InterruptedException e)
		{
			System.out.println(name + "couldn't run: " + e);
			return 2;
		}
	}

	/** Ends the started process and waits until it is gone. */
	public void killProcess()
	{
		if (process == null)
			return;
		process.destroy();
		try
		{
			process.waitFor();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
