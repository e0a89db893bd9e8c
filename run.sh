#!/bin/sh
# Runs the runner on a call file: ./run.sh CALLS.json (Maven's colour resets are stripped from the output)
cd "$(dirname "$0")" && mvn -B -q compile exec:java -Dexec.args="$*" 2>&1 | sed 's/\x1b\[0m//g'
