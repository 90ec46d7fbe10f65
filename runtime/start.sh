#!/bin/bash
# start.sh [workspace-dir] [extra eclipse args] — starts the Eclipse IDE workbench with the plug-in on $DISPLAY
# (default :77; start Xvfb first when there is no display). Workspace: the given folder, else a fresh runtime/target/ws.
# Run runtime/assemble.sh once before. Output goes to runtime/target/eclipse.log; the pid to runtime/target/eclipse.pid.
cd "$(dirname "$0")"; R=$(pwd); H=$R/target/eclipse
if [ -n "$1" ]; then WS=$1; shift; else WS=$R/target/ws; rm -rf "$WS"; fi
export DISPLAY=${DISPLAY:-:77} GDK_BACKEND=x11 NO_AT_BRIDGE=1
java -Xmx1g ${JAVA_OPTS:-} -jar "$(ls "$H"/plugins/org.eclipse.equinox.launcher-*.jar)" -install "$H" -configuration "$H/configuration" \
  -application org.eclipse.ui.ide.workbench -clean -consoleLog -data "$WS" "$@" > "$R/target/eclipse.log" 2>&1 &
echo $! > "$R/target/eclipse.pid"
echo "workbench started (pid $!), workspace $WS, log $R/target/eclipse.log"
