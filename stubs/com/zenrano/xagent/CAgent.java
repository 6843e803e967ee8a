// Host example: plays the test-management agent that loads the launcher. Arguments: the
// configuration file, then each test as <path>/<name>, run with test ids 1, 2, ...
package com.zenrano.xagent;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xlauncher.jmeter_sql.CLauncherImpl;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class CAgent
{
	public static void main(String[] args) throws Exception
	{
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.loadConfiguration(new File(args[0]));
		CReturnStatus status = launcher.initialize((int) ProcessHandle.current().pid(), System.getProperty("os.name"),
				System.getProperty("os.arch") + ", " + Runtime.getRuntime().availableProcessors() + " cores");
		print("initialize", status);
		if (status.getStatus() != 1)
			return;
		for (int testId = 1; testId < args.length; testId++)
		{
			File test = new File(args[testId]);
			String path = test.getParent(), name = test.getName();
			status = launcher.preRun(testId, path, name, new Vector<CAttribute>(), System.getProperty("user.name"));
			print("preRun " + test, status);
			if (status.getStatus() == 1)
			{
				List<File> attachments = launcher.getAttachments();
				int before = attachments.size();
				print("run " + test, launcher.run(testId, path, name, 0, 0, "", new Vector<CParam>(), ""));
				for (File file : attachments.subList(before, attachments.size()))
					System.out.println("  attached " + file);
			}
			print("postRun " + test, launcher.postRun(testId, path, name));
		}
		print("terminate", launcher.terminate());
	}

	private static void print(String action, CReturnStatus status)
	{
		System.out.println(action + ": status " + status.getStatus());
		for (CExecutionStep step : status.getSteps())
			System.out.println("  step " + step.getStatus() + ": " + step.getComment());
	}
}
