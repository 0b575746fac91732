#!/bin/sh
# Starts the stub servers (stubs/) on this machine and the app's launcher activity in Robolectric
# through the host driver (src/test/java/host/Host.java). Commands come from the file given as the
# first argument, else from standard input; "help" lists them. Stub data goes to target/stub-data.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stubs.server.StubServers --data target/stub-data ${STUB_ARGS:-} > target/stub-servers.log 2>&1 &
SERVERS=$!
trap 'kill $SERVERS 2>/dev/null' EXIT
sleep 2
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Dhost.log="${HOST_LOG:-false}" -Dhost.script="${1:-}" -cp "$CP" host.Host
