// Stand-in for the agent SDK's custom attribute, a type that the agent passes to preRun.
package com.zenrano.xcommon;

public class CAttribute
{
}
