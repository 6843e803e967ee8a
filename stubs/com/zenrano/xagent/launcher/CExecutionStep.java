// Stand-in for the agent SDK's execution step: a status and a comment that the agent reports.
package com.zenrano.xagent.launcher;

public class CExecutionStep
{
	private final short status;
	private final String comment;

	public CExecutionStep(short status, String comment)
	{
		this.status = status;
		this.comment = comment;
	}

	public short getStatus() { return status; }

	public String getComment() { return comment; }
}
