// Stand-in for the agent SDK's general helpers. The agent shows error messages in a dialog; this
// stand-in prints them.
package com.zenrano.xcommon.utils;

import java.awt.Component;

public class CUtils
{
	/** The file name of the executable on this system. */
	public static String getExecutableName(String name)
	{
		return System.getProperty("os.name").startsWith("Windows") ? name + ".exe" : name;
	}

	public static void showErrorMessage(Component parent, String title, String message, String hint, int type)
	{
		System.err.println((title + "\n" + message + "\n" + hint).replaceAll("<br/>", "\n").replaceAll("<[^>]*>", ""));
	}

	public static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
