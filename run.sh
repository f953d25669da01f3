#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator. An optional folder of maps, texts and images
# (laid out like src/main/resources: text/, images/, sound/) goes ahead of the shipped ones.
set -e
cd "$(dirname "$0")"
extra=""
if [ -n "$1" ]; then extra="$(cd "$1" && pwd):"; fi
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "${extra}target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --appclassloader system current.RPGMIDlet
