#!/usr/bin/env bash
# Starts WebPilot the way its users meet it: WebClient in MicroEmulator's window (under Xvfb when
# there is no display), with FileConnection turned on over target/phone and the JVM's HTTP proxy
# pointed at the stand-in servers of stubs/, so every server the program names is answered here.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
port=${STUB_PORT:-18080}
java -cp "target/test-classes:$cp" StubServer "$port" stubs/site &
stub=$!
trap 'kill $stub' EXIT
mkdir -p target/phone
emulator=(java -Duser.home="$PWD/target/phone" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port"
    -cp "$cp:target/classes" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem WebClient)
if [ -n "${DISPLAY:-}" ]; then
    "${emulator[@]}"
else
    xvfb-run -a -s "-screen 0 640x600x24" "${emulator[@]}"
fi
