// Stand-in for the agent SDK's file helpers.
package com.zenrano.xcommon.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CFileUtils
{
	/** The path between double quotes, so that a command line keeps it whole. */
	public static String quoteFilePath(String path)
	{
		return "\"" + path + "\"";
	}

	/** The whole content of the file, or null when it can't be read. */
	public static String FileToString(File file)
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath()));
		}
		catch (IOException e)
		{
			System.err.println("Couldn't read " + file + ": " + e);
			return null;
		}
	}
}
