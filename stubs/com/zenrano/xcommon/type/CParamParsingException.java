// Stand-in for the agent SDK's exception for a configuration parameter that is absent or malformed.
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception
{
	public CParamParsingException(String message)
	{
		super(message);
	}
}
