#!/usr/bin/env bash
# Starts the stub directory server, then the app under Robolectric (its host here); prints what the screen shows and ends.
# Usage: bash stubs/start.sh [port]   (port 0 or none: any free port)
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.useRealSpinnerSelection=true --add-opens java.base/java.lang=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
	stubhost.StartApp "${1:-0}" stubs/server/stations.json
