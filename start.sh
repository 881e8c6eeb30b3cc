#!/usr/bin/env bash
# Starts the local news server (stubs/news) and the MIDlet deit.Main in MicroEmulator's window.
#   bash start.sh            240x320 screen
#   bash start.sh 176 220    small screen (Main switches Skin to its small values)
# Without a display it starts Xvfb on :42 first. NEWS_PORT sets the server's port (default 8765).
set -eu
cd "$(dirname "$0")"
width=${1:-240}
height=${2:-320}
port=${NEWS_PORT:-8765}

for f in target/deit.jar target/deit.jad target/lib/microemulator.jar target/lib/microemu-jsr-75.jar; do
  [ -f "$f" ] || { mvn -B -q package -DskipTests; break; }
done

java stubs/news/newsstub/NewsServer.java "$port" stubs/news/data &
server=$!
xvfb=
trap 'kill $server $xvfb 2>/dev/null || true' EXIT

if [ -z "${DISPLAY:-}" ]; then
  Xvfb :42 -screen 0 800x600x24 >/dev/null 2>&1 &
  xvfb=$!
  export DISPLAY=:42
  sleep 1
fi

# The program's news hosts (*.example) are reached through the local server as an HTTP proxy.
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
  -cp target/lib/microemulator.jar:target/lib/microemu-jsr-75.jar org.microemu.app.Main \
  --resizableDevice "$width" "$height" --appclasspath target/deit.jar deit.Main --propertiesjad target/deit.jad
