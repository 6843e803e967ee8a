#!/bin/sh
# Stand-in for JMeter's Windows client script jmeter-n-r.cmd (the build copies it into the JMeter
# bin/): runs the plan given as $1 without GUI on the remote server, writes the results to
# <plan name>.jtl and JMeter's log to <plan name>.log beside the plan, and exits with JMeter's code.
plan="${1%.jmx}"
exec java -jar "$(dirname "$0")/ApacheJMeter.jar" -n -r -t "$1" -l "$plan.jtl" -j "$plan.log"
