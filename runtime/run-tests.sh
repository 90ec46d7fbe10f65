#!/bin/bash
# run-tests.sh — builds everything (runtime, plug-in, test fragment, stand-in server), starts the stand-in server on a
# free port and Xvfb if DISPLAY is unset, runs the JUnit tests of src/test inside the IDE workbench.
# Last line of output: "N passed, N failed"; exit 0 only when all passed.
# Env: SKIP_ASSEMBLE=1 (reuse target/eclipse), UITEST_CLASSES=a.B,c.D, UITEST_TIMEOUT=900 (watchdog, s).
set -u
cd "$(dirname "$0")"; R=$(pwd); ROOT=$(cd .. && pwd); OUT=$R/target/uitest; H=$OUT/eclipse
say() { echo "run-tests: $*" >&2; }
fail_build() { say "$1"; echo "0 passed, 1 failed"; exit 2; }
mkdir -p "$R/target"; B=$R/target/build.log; : > "$B"
if [ "${SKIP_ASSEMBLE:-0}" != 1 ]; then "$R/assemble.sh" --with-tests >>"$B" 2>&1 || { cat "$B"; fail_build "build failed"; }; fi
rm -rf "$OUT"; mkdir -p "$H"
cp -r "$R/target/eclipse/plugins" "$H/"
"$R/gen-config.sh" "$H" >/dev/null || fail_build "gen-config.sh failed"

# the stand-in server, on a free port
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1",0)); print(s.getsockname()[1])')
STUB_PORT=$PORT "$ROOT/stubs/run.sh" > "$OUT/stub.log" 2>&1 &
STUB_PID=$!
XVFB_PID=
cleanup() { kill $STUB_PID 2>/dev/null; pkill -f "com.ca.endevor.stub.StubServer.*$PORT" 2>/dev/null; [ -n "$XVFB_PID" ] && kill "$XVFB_PID" 2>/dev/null; }
trap cleanup EXIT
for i in $(seq 300); do grep -q "listening" "$OUT/stub.log" 2>/dev/null && break; sleep 0.5; done
grep -q "listening" "$OUT/stub.log" || { cat "$OUT/stub.log"; fail_build "stand-in server did not start"; }

if [ -z "${DISPLAY:-}" ]; then
  Xvfb -displayfd 3 -screen 0 1400x900x24 -nolisten tcp 3>"$OUT/xvfb.display" >"$OUT/xvfb.log" 2>&1 &
  XVFB_PID=$!
  for i in $(seq 100); do [ -s "$OUT/xvfb.display" ] && break; sleep 0.1; done
  [ -s "$OUT/xvfb.display" ] || fail_build "Xvfb did not start: $(cat "$OUT/xvfb.log")"
  export DISPLAY=:$(head -1 "$OUT/xvfb.display")
fi
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
T=${UITEST_TIMEOUT:-900}
timeout -k 10 $(( T + 120 )) \
java -Xmx1g ${JAVA_OPTS:-} -Duitest.timeout="$T" -Dendevor.stub.port="$PORT" ${UITEST_CLASSES:+-Duitest.classes=$UITEST_CLASSES} \
  -jar "$(ls "$H"/plugins/org.eclipse.equinox.launcher-*.jar)" -install "$H" -configuration "$H/configuration" \
  -application com.ca.endevor.ui.tests.app -clean -consoleLog -data "$OUT/ws" 2>&1 | tee "$OUT/eclipse.log"
rc=${PIPESTATUS[0]}
# the plug-in's stop (after the report) may still log, e.g. the workspace warning about the temporary links it removes
REPORT=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$OUT/eclipse.log" | tail -1)
if [ -z "$REPORT" ]; then
  say "no test report (JVM exit status $rc); see $OUT/eclipse.log"
  echo "0 passed, 1 failed"; [ "$rc" = 0 ] && rc=3
elif ! tail -1 "$OUT/eclipse.log" | grep -Eq '^[0-9]+ passed, [0-9]+ failed$'; then
  echo "$REPORT"
fi
exit "$rc"
