// Stand-in for the agent SDK's return status: the status of an action (1 passed, 2 failed, 6 error)
// and its steps, which the agent reads.
package com.zenrano.xagent.launcher;

import java.util.Vector;

public class CReturnStatus
{
	private final short status;
	private final Vector<CExecutionStep> steps;

	public CReturnStatus(short status, Vector<CExecutionStep> steps)
	{
		this.status = status;
		this.steps = steps;
	}

	public short getStatus() { return status; }

	public Vector<CExecutionStep> getSteps() { return steps; }
}
