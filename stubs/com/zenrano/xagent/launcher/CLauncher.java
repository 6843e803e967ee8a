// Stand-in for the agent SDK's launcher base class. The agent drives every launcher through the
// five actions declared here, hands it a configuration file and collects its traces and attachments.
package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public abstract class CLauncher
{
	private final String traceHeader;
	private final Properties parameters = new Properties();
	private final Vector<File> attachments = new Vector<File>();
	private int agentPid;
	private String operatingSystem, machineDescription;

	public CLauncher(String traceHeader)
	{
		this.traceHeader = traceHeader;
	}

	/**
	 * Loads the configuration that the agent hands to the launcher: a java.util.Properties XML
	 * file whose keys are "<category>/<parameter name>", e.g. "General/Nb simulated users".
	 */
	public void loadConfiguration(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			parameters.loadFromXML(in);
		}
	}

	public abstract CReturnStatus initialize(int callingAgentPid, String operatingSystem, String machineDescription);

	public abstract CReturnStatus preRun(int testId, String testPath, String testName,
			Vector<CAttribute> customAttributes, String userName);

	public abstract CReturnStatus run(int testCaseId, String testCategoryName, String testName, int unknown,
			int testCaseIndex, String unknown2, Vector<CParam> params, String unknown3);

	public abstract CReturnStatus postRun(int testId, String testPath, String testName);

	public abstract CReturnStatus terminate();

	public void setSutDetails(int agentPid, String operatingSystem, String machineDescription)
	{
		this.agentPid = agentPid;
		this.operatingSystem = operatingSystem;
		this.machineDescription = machineDescription;
	}

	/** Traces the SUT details and the parameters, with the password masked. */
	public void printConfiguration()
	{
		traceln((short) 3, "agent " + agentPid + " on " + operatingSystem + " (" + machineDescription + ")");
		for (String key : new TreeSet<String>(parameters.stringPropertyNames()))
			traceln((short) 3, key + " = " + (key.endsWith("/Password") ? "****" : parameters.getProperty(key)));
	}

	public String getStringParamValue(String category, String name) throws CParamParsingException
	{
		String value = parameters.getProperty(category + "/" + name);
		if (value == null)
			throw new CParamParsingException("missing parameter " + category + "/" + name);
		return value;
	}

	public int getIntegerParamValue(String category, String name) throws CParamParsingException
	{
		String value = getStringParamValue(category, name);
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new CParamParsingException(category + "/" + name + " is not a number: " + value);
		}
	}

	public void traceln(short level, String text)
	{
		System.out.println(traceHeader + text);
	}

	public void addAttachment(File file)
	{
		attachments.add(file);
	}

	/** Every file attached so far, for the agent to report. */
	public Vector<File> getAttachments()
	{
		return attachments;
	}
}
