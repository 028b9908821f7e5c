#!/usr/bin/env bash
# run-app.sh - host stand-in, not part of the app: runs the app from its launcher activity under
# Robolectric (the served host) on standin.Phone (stubs/host), with the robot stand-in
# (stubs/robot) advertising and the local Parse backend (stubs/parse-server) behind it, and reads a
# user's commands from standard input, one a line (type them, or pipe them in):
#   screen | tap <text or id> | type <id> <text> | drag <id> <dx> <dy> | release | tilt <x> <y> <z> |
#   back | wait <seconds> | robot <command> | launch | help | quit
# Example: printf 'wait 20\nscreen\ntap Accept\nquit\n' | stubs/run-app.sh
# Standard output carries only what the host prints; the app's log (android.util.Log, System.out/err,
# Robolectric's notices) goes to $APP_LOG, build and backend messages to standard error.
# Environment: BUILD_DIR (default <repo>/target; passed to Maven as -Dbuild.dir), APP_LOG (default
# $BUILD_DIR/run-app.log), MAVEN_REPO (local Maven repository; default: the one Maven uses),
# MVN_OFFLINE=1 (build with -o), SEED=1 (seed the backend even when it is up and seeded),
# PHONE_LOCALE (the phone's language, e.g. fr_FR, handed to Robolectric as the device's locale
# qualifiers, fr-rFR; unset, the phone keeps Robolectric's default).
set -euo pipefail
exec 3<&0 </dev/null   # the commands (fd 3) are for the host only: nothing before it may read them
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
BUILD=${BUILD_DIR:-$ROOT/target}
LOG=${APP_LOG:-$BUILD/run-app.log}
SERVER=http://127.0.0.1:1337/parse/
say() { echo "run-app: $*" >&2; }

# 1. the local Parse backend: started and seeded when it is not up. A server that is up keeps its
#    data (users registered in earlier runs) unless it holds no translations (or SEED=1): then seed.
APP_ID=$(sed -n 's:.*<string name="parse_app_id"[^>]*>\([^<]*\)</string>.*:\1:p' "$ROOT/src/main/res/values/settings.xml" 2>/dev/null || true)
APP_ID=${APP_ID:-cymeriaLocalApp}
if curl -fsS --max-time 2 "${SERVER}health" >/dev/null 2>&1; then
  count=$(curl -fsS --max-time 5 -H "X-Parse-Application-Id: $APP_ID" \
    "${SERVER}classes/Translations?limit=0&count=1" 2>/dev/null | sed -n 's/.*"count":\([0-9]*\).*/\1/p' || true)
  if [ "${count:-0}" = 0 ] || [ "${SEED:-0}" = 1 ]; then
    say "seeding the Parse server"
    "$ROOT/stubs/parse-server/seed.sh" >&2
  fi
else
  say "starting and seeding the Parse server"
  "$ROOT/stubs/parse-server/start.sh" >&2
  "$ROOT/stubs/parse-server/seed.sh" >&2
fi

# 2. build: classes and test classes (stubs/robot and stubs/host are test sources) and the test
#    class path; skipped when nothing changed since the last build of this script
MVN=(mvn -B -q -Dbuild.dir="$BUILD")
[ -z "${MAVEN_REPO:-}" ] || MVN+=(-Dmaven.repo.local="$MAVEN_REPO")
[ "${MVN_OFFLINE:-0}" = 1 ] && MVN+=(-o)
CP_FILE=$BUILD/run-app.classpath
STAMP=$BUILD/run-app.stamp
cd "$ROOT"
if [ -s "$CP_FILE" ] && [ -f "$STAMP" ] && [ -d "$BUILD/test-classes/standin" ] && [ -z "$(find pom.xml src \
    stubs/analytics stubs/robot stubs/host -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  say "build is up to date"
else
  say "building (mvn test-compile)"
  mkdir -p "$BUILD"; touch "$STAMP.new"
  "${MVN[@]}" -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile="$CP_FILE" >&2
  mv "$STAMP.new" "$STAMP"
fi
CP=$(cat "$CP_FILE")
# Robolectric takes android-all from the local repository Maven filled (no download at run time)
REPO=${MAVEN_REPO:-$(tr ':' '\n' <<< "$CP" | sed -n 's:/junit/junit/[^/]*/junit-[^/]*\.jar$::p' | head -n1)}

# 3. the host, with the commands as its standard input; the phone's language as qualifiers (fr_FR: fr-rFR)
LOCALE_QUALIFIERS=$(sed -E 's/^([a-z]+)_([A-Za-z]+)$/\1-r\2/' <<< "${PHONE_LOCALE:-}")
mkdir -p "$(dirname "$LOG")"
: > "$LOG"
say "app log: $LOG"
exec java -cp "$BUILD/test-classes:$BUILD/classes:$CP" \
  -Dparse.server="$SERVER" \
  -Drobolectric.bindRealServices=true \
  -Drobolectric.usePreinstrumentedJars=false \
  -Dmaven.repo.local="$REPO" \
  -Dapp.log="$LOG" \
  -Dphone.locale="$LOCALE_QUALIFIERS" \
  standin.AppHost <&3 3<&-
