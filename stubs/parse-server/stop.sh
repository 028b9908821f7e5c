#!/usr/bin/env bash
# stop.sh - stops the local stand-in backend (the real parse-server package on PostgreSQL 15) started by start.sh; keeps the data.
set -euo pipefail
RUN=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/run
if [ -f "$RUN/parse-server.pid" ]; then
  pid=$(cat "$RUN/parse-server.pid")
  if [ "$(ps -o comm= -p "$pid" || true)" = node ] && kill "$pid"; then while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done; fi
  rm -f "$RUN/parse-server.pid"
fi
PGCTL=(runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$RUN/pg/data")
if [ -f "$RUN/pg/data/PG_VERSION" ] && "${PGCTL[@]}" status >/dev/null 2>&1; then "${PGCTL[@]}" -m fast -w stop >/dev/null; fi
echo "stopped (data kept in $RUN)"
