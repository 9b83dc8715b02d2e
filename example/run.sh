#!/usr/bin/env bash
# Starts the stand-ins (stubs/run.sh) and runs the example app under Robolectric for SECONDS
# (default 20) of real time, printing the SDK's log (the TV's channel is in its "channel =" line);
# saves the app's screen to example/target/example.png and stops the stand-ins at the end.
# Usage: example/run.sh [SECONDS] [mvn options, e.g. -o]
set -euo pipefail
cd "$(dirname "$0")/.."
stubs/run.sh
trap 'stubs/run.sh stop' EXIT
. stubs/target/stubs.env
mvn -B -q "${@:2}" test -pl example -am -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Drun.args="$JVM_FLAGS -Dbelsario.example.configHost=$CONFIG_PROXY_HOST -Dexample.seconds=${1:-20} -Drobolectric.logging=stdout"
echo "screenshot: example/target/example.png"
