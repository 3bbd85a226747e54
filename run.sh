#!/bin/sh
# Builds the game, starts the score server stand-in, then the game in a MicroEmulator window.
# PORT (default 8089) is the score server's port; LeadXPlayerURL in the JAD is pointed at it.
# Without a display: xvfb-run -a -s "-screen 0 640x480x24" ./run.sh
set -e
cd "$(dirname "$0")"
PORT="${PORT:-8089}"
mvn -q -DskipTests package
sed "s|localhost:[0-9]*|localhost:$PORT|" game.jad > target/run.jad
java -cp target/classes ScoreServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
trap 'exit 130' INT TERM
mvn -q exec:exec -Djad="$PWD/target/run.jad"
