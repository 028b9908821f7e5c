#!/usr/bin/env bash
# start.sh - local stand-in backend for the app: the real parse-server package on PostgreSQL 15 (127.0.0.1:1337/parse). Idempotent.
set -euo pipefail
DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd); RUN=$DIR/run
APP_ID=$(sed -n 's:.*<string name="parse_app_id"[^>]*>\([^<]*\)</string>.*:\1:p' "$DIR/../../src/main/res/values/settings.xml" 2>/dev/null || true)
APP_ID=${APP_ID:-cymeriaLocalApp}                     # single source: the app's settings.xml
MASTER_KEY=${PARSE_MASTER_KEY:-localMasterKey}
PG_PORT=${PG_PORT:-55432}; PORT=1337
PGBIN=/usr/lib/postgresql/15/bin; PGDATA=$RUN/pg/data
health() { curl -fsS --max-time 2 "http://127.0.0.1:$PORT/parse/health" >/dev/null 2>&1; }

command -v curl >/dev/null && health && { echo "parse-server already up: http://127.0.0.1:$PORT/parse (app id $APP_ID)"; exit 0; }
command -v node >/dev/null || { echo "node (20+) is required" >&2; exit 1; }

# 1. packages: Debian's PostgreSQL 15, curl; node_modules exactly from package-lock.json
need=()
[ -x $PGBIN/initdb ] || need+=(postgresql-15)
command -v curl >/dev/null || need+=(curl)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${need[@]}"
fi
if ! cmp -s "$DIR/package-lock.json" "$DIR/node_modules/.ci-stamp"; then
  (cd "$DIR" && npm ci --no-audit --no-fund --loglevel=error && cp package-lock.json node_modules/.ci-stamp)
fi

# 2. own PostgreSQL cluster under run/pg, as user postgres, 127.0.0.1:$PG_PORT, trust auth
mkdir -p "$RUN/files"
IFS=/ read -ra parts <<< "${RUN#/}"; p=
for c in "${parts[@]}"; do p=$p/$c; runuser -u postgres -- test -x "$p" || chmod o+x "$p"; done   # postgres must traverse
install -d -o postgres -g postgres -m 755 "$RUN/pg" "$RUN/pg/sock"
install -d -o postgres -g postgres -m 700 "$PGDATA"
[ -f "$PGDATA/PG_VERSION" ] || runuser -u postgres -- $PGBIN/initdb -D "$PGDATA" -U postgres -A trust -E UTF8 --no-locale >/dev/null
if ! runuser -u postgres -- $PGBIN/pg_ctl -D "$PGDATA" status >/dev/null 2>&1; then
  runuser -u postgres -- $PGBIN/pg_ctl -D "$PGDATA" -l "$RUN/pg/postgres.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $RUN/pg/sock" start >/dev/null
fi
PSQL="$PGBIN/psql -h 127.0.0.1 -p $PG_PORT -U postgres -v ON_ERROR_STOP=1 -qtA"
[ "$($PSQL -c "select 1 from pg_database where datname='parse'")" = 1 ] || $PSQL -c "create database parse"

# 3. parse-server in the background (cwd run/, so the fs files adapter stores under run/files)
cat > "$RUN/config.json" <<JSON
{
  "appId": "$APP_ID",
  "masterKey": "$MASTER_KEY",
  "databaseURI": "postgres://postgres@127.0.0.1:$PG_PORT/parse",
  "serverURL": "http://127.0.0.1:$PORT/parse",
  "publicServerURL": "http://127.0.0.1:$PORT/parse",
  "host": "127.0.0.1",
  "port": $PORT,
  "mountPath": "/parse",
  "masterKeyIps": ["127.0.0.1", "::1"],
  "filesAdapter": { "module": "@parse/fs-files-adapter" },
  "logLevel": "warn"
}
JSON
pid=$(cat "$RUN/parse-server.pid" 2>/dev/null || true)   # an old, unhealthy server of ours: stop it first
if [ -n "$pid" ] && [ "$(ps -o comm= -p "$pid" || true)" = node ]; then kill "$pid"; sleep 1; fi
cd "$RUN"
setsid nohup node "$DIR/node_modules/parse-server/bin/parse-server" config.json > parse-server.log 2>&1 < /dev/null &
echo $! > parse-server.pid
for _ in $(seq 1 120); do
  health && { echo "parse-server up: http://127.0.0.1:$PORT/parse (app id $APP_ID, pid $(cat parse-server.pid), postgres 127.0.0.1:$PG_PORT)"; exit 0; }
  kill -0 "$(cat parse-server.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "parse-server did not become healthy; log:" >&2; tail -40 parse-server.log >&2; exit 1
