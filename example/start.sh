#!/usr/bin/env bash
# Builds the library, the stand-ins and the example, then starts the example under Robolectric;
# it reads actions from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -pl example -am package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "example/target/classes:$(cat example/target/classpath.txt)" com.tecnaviaapplication.start.Start
