#!/usr/bin/env bash
# Starts the web stand-in and the stand-in server in run/, with the built MrLibCore jar in
# run/plugins/ and the plugin's remote addresses pointed at the web stand-in. Extra arguments are
# passed to java (e.g. -Dstandin.mc-version=1.20.4 -Dstandin.plugins=Vault,CMI).
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${WEB_PORT:-8765}
CP="$PWD/stubs/target/mrlibcore-stubs-1.0.jar:$(cat stubs/target/classpath.txt)"
JAR=$(ls target/MrLibCore-*.jar | head -1)
mkdir -p run/plugins run/web/modrinth/mrlibcore
cp "$JAR" run/plugins/
cp "$JAR" run/web/modrinth/mrlibcore/
java -cp "$CP" standin.web.WebStandIn "$PORT" run/web > run/web.log 2>&1 &
trap 'kill $!' EXIT
URL=http://127.0.0.1:$PORT
cd run
java -Dmrlibcore.configs-url=$URL/configs/ -Dmrlibcore.modrinth-url=$URL/modrinth \
    -Dmrlibcore.updates-url=$URL/updates/ -Dmrlibcore.telemetry-url=$URL/telemetry \
    "$@" -cp "$CP" standin.server.StandInServer
