// Stand-in for the agent SDK's test parameter, a type that the agent passes to run.
package com.zenrano.xcommon.type;

public class CParam
{
}
