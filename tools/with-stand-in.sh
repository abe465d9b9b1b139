#!/bin/bash
# Runs a command with the stand-in servers of stubs/server up, serving web/public/content as the content host:
# starts them unless something answers on 127.0.0.1:443 already, and stops them afterwards. Needs a build
# (target/stand-in holds their certificate) and root (port 443).
set -e
cd "$(dirname "$0")/.."
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! up; then
  java stubs/server/YouTubeStandIn.java stubs/server/data.tsv web/public/content target/stand-in/keystore.p12 \
    > target/stand-in/server.log 2>&1 &
  SERVER=$!
  trap 'kill $SERVER' EXIT
  for i in $(seq 150); do up && break; sleep 0.2; done
fi
"$@"
