// Stand-in for the agent SDK's result constants; the launcher implements it and uses none of them.
package com.zenrano.xcommon;

public interface IConstantsResults
{
}
