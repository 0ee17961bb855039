#!/usr/bin/env bash
# Starts a throwaway PostgreSQL 15 (127.0.0.1:PGPORT, default 55432, database cocbmap) and the
# local Parse Server (http://localhost:PORT/parse, default 1337) in the background, in a temp dir.
# By hand: bash stubs/parse-server/start.sh  -- prints the PIDs and the command that stops them.
# Sourced (as .ci/run does): sets PARSE_TMP, PG_PID, PARSE_PID and stops all on the caller's EXIT.
# Needs `npm ci` done in stubs/parse-server (.ci/run does it).
set -euo pipefail
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=${PGPORT:-55432} PORT=${PORT:-1337}
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
PARSE_TMP=$(mktemp -d) PG_PID= PARSE_PID= pg_job=
export PARSE_TMP PG_PID PARSE_PID

as_pg() { if ((EUID == 0)); then (cd / && runuser -u postgres -- "$@"); else "$@"; fi; }
health() { node -e "fetch('http://localhost:$PORT/parse/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"; }
parse_stop() {
  set +e
  echo "== stopping Parse Server (${PARSE_PID:-none}) and PostgreSQL (${PG_PID:-none})"
  [[ -n $PARSE_PID ]] && { kill "$PARSE_PID"; wait "$PARSE_PID"; } 2>/dev/null
  [[ -n $pg_job ]] && { kill -INT "${PG_PID:-$pg_job}"; wait "$pg_job"; } 2>/dev/null # INT: fast shutdown
  rm -rf "$PARSE_TMP"
}
trap parse_stop EXIT

echo "== PostgreSQL on 127.0.0.1:$PGPORT (data in $PARSE_TMP)"
((EUID == 0)) && chown postgres: "$PARSE_TMP"
as_pg "$PGBIN/initdb" -D "$PARSE_TMP/data" -A trust -U postgres >/dev/null
as_pg "$PGBIN/postgres" -D "$PARSE_TMP/data" -p "$PGPORT" -c listen_addresses=127.0.0.1 -k "$PARSE_TMP" \
  >"$PARSE_TMP/pg.log" 2>&1 & # a child of this shell, so that it is reaped when it stops
pg_job=$!
# Asked through its own socket in PARSE_TMP, so that no other server on PGPORT can answer.
deadline=$((SECONDS + 30))
until "$PGBIN/pg_isready" -q -h "$PARSE_TMP" -p "$PGPORT"; do
  kill -0 "$pg_job" 2>/dev/null && ((SECONDS < deadline)) || { echo "PostgreSQL did not start:"; cat "$PARSE_TMP/pg.log"; exit 1; }
  sleep 0.5
done
PG_PID=$(head -n 1 "$PARSE_TMP/data/postmaster.pid")
"$PGBIN/createdb" -h "$PARSE_TMP" -p "$PGPORT" -U postgres cocbmap

echo "== Parse Server on http://localhost:$PORT/parse (log $PARSE_TMP/parse.log)"
health && { echo "something already answers on port $PORT"; exit 1; }
PORT=$PORT DATABASE_URI="postgres://postgres@127.0.0.1:$PGPORT/cocbmap" FILES_DIR=$PARSE_TMP \
  node "$here/index.js" >"$PARSE_TMP/parse.log" 2>&1 &
PARSE_PID=$!
deadline=$((SECONDS + 60))
until health; do
  kill -0 "$PARSE_PID" 2>/dev/null && ((SECONDS < deadline)) || { echo "Parse Server did not start:"; cat "$PARSE_TMP/parse.log"; exit 1; }
  sleep 1
done
echo "== up: PostgreSQL PID $PG_PID, Parse Server PID $PARSE_PID"

if [[ ${BASH_SOURCE[0]} == "$0" ]]; then # run by hand: leave them running
  trap - EXIT
  echo "stop with: kill $PARSE_PID; $( ((EUID == 0)) && echo 'runuser -u postgres -- ')$PGBIN/pg_ctl -D $PARSE_TMP/data -m fast stop; rm -rf $PARSE_TMP"
fi
