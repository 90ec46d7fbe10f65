#!/bin/bash
# assemble.sh [--with-tests] — builds the Eclipse 4.33 IDE runtime (Maven Central only), wraps its non-OSGi jars,
# builds the plug-in com.ca.endevor.ui and its test fragment (one reactor) and lays out runtime/target/eclipse
# (plugins/ + configuration/config.ini; the test fragment only with --with-tests).
set -e
cd "$(dirname "$0")"; R=$(pwd); ROOT=$(cd .. && pwd)
MVN="mvn -B -q ${MVN_EXTRA:-}"
rm -f "$ROOT"/target/*.jar "$ROOT"/src/test/target/*.jar                # the jar plugin misses MANIFEST.MF changes
$MVN -f "$R/pom.xml" package                                  # copies the runtime's jars to target/plugins
[ -f "$R/target/tools/biz.aQute.bnd-7.0.0.jar" ] || $MVN dependency:copy -Dartifact=biz.aQute.bnd:biz.aQute.bnd:7.0.0 -DoutputDirectory="$R/target/tools"
"$R/wrap-non-osgi.sh" "$R/target/plugins" "$R/target/tools/biz.aQute.bnd-7.0.0.jar"
H=$R/target/eclipse
rm -rf "$H/plugins"; mkdir -p "$H/plugins"
cp "$R"/target/plugins/*.jar "$H/plugins/"
cp "$ROOT"/target/com.ca.endevor.ui-*.jar "$H/plugins/com.ca.endevor.ui-1.0.0.jar"
[ "$1" = --with-tests ] && cp "$ROOT"/src/test/target/com.ca.endevor.ui.tests-*.jar "$H/plugins/com.ca.endevor.ui.tests-1.0.0.jar"
"$R/gen-config.sh" "$H"
