#!/bin/sh
# Starts the stand-in for the mainframe source-control REST server (in-memory, seeded from repository.json).
# Usage: stubs/run.sh [port] [data-file]   (port also from $STUB_PORT, default 9080)
DIR=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$DIR/target/endevor-stub-1.0.0-SNAPSHOT.jar" ] || [ ! -d "$DIR/target/lib" ] \
   || [ -n "$(find "$DIR/src" "$DIR/pom.xml" -newer "$DIR/target/endevor-stub-1.0.0-SNAPSHOT.jar" 2>/dev/null)" ]; then
  OUT=$(mvn -q -B -f "$DIR/pom.xml" package 2>&1) || { echo "$OUT"; exit 1; }
fi
PORT=${1:-${STUB_PORT:-9080}}
DATA=${2:-${STUB_DATA:-$DIR/repository.json}}
exec java -cp "$DIR/target/endevor-stub-1.0.0-SNAPSHOT.jar:$DIR/target/lib/*" com.ca.endevor.stub.StubServer "$PORT" "$DATA"
