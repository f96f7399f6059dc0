#!/usr/bin/env bash
# Starts the app in the MicroEmulator window (needs DISPLAY) against the stand-in server.
#   ./run.sh [runfolder]      runfolder defaults to run/default (relative paths: to this folder)
# Each run folder is one phone/user: its own RMS, app.jad, files/ (memory card), phonebook.txt
# and camera.png. Run a second folder at the same time for a second user on the same server.
# PORT (default 6557): the stand-in server's port on 127.0.0.1; it is started unless one listens.
# Headless machine: Xvfb :99 & DISPLAY=:99 ./run.sh
set -euo pipefail

ROOT=$(cd "$(dirname "$0")" && pwd)
RUN=${1:-run/default}
case "$RUN" in /*) ;; *) RUN="$ROOT/$RUN" ;; esac
PORT=${PORT:-6557}
SAMPLE="$ROOT/stubs/javax/microedition/media/sample-photo.png"

# build when the classes or the class path are missing or older than any source
cd "$ROOT"
if [ ! -f target/cp.txt ] || [ ! -d target/classes ] \
   || [ -n "$(find pom.xml src stubs -newer target/cp.txt -print -quit)" ]; then
    echo "building..."
    rm -f target/cp.txt
    mvn -q -DskipTests test-compile dependency:build-classpath \
        -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
fi
CP="$ROOT/target/classes:$(cat target/cp.txt)"

# the stand-in server, left running for later runs
mkdir -p "$RUN"
if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    echo "server: already listening on 127.0.0.1:$PORT"
else
    LOG="$(dirname "$RUN")/server.log"
    setsid nohup java -cp "$ROOT/target/classes" server.StubServer "$PORT" > "$LOG" 2>&1 &
    SERVER_PID=$!
    for _ in $(seq 100); do
        (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
        kill -0 "$SERVER_PID" 2>/dev/null || { echo "server failed to start, see $LOG" >&2; cat "$LOG" >&2; exit 1; }
        sleep 0.1
    done
    echo "server: started on 127.0.0.1:$PORT (pid $SERVER_PID, stop with: kill $SERVER_PID)"
    echo "server: log (SMS codes, PINs) in $LOG"
fi

# the phone: jad, emulator config with the memory card root, phone book, camera picture
mkdir -p "$RUN/.microemulator" "$RUN/files/c" "$RUN/files/e"
cat > "$RUN/app.jad" <<EOF
MIDlet-Name: Phone
MIDlet-Vendor: Local
MIDlet-Version: 1.0.0
MIDlet-1: Phone,,Main
MicroEdition-Profile: MIDP-2.0
MicroEdition-Configuration: CLDC-1.1
u: local
b: emulator
server: 127.0.0.1:$PORT
EOF
if [ ! -f "$RUN/.microemulator/config2.xml" ]; then
    cat > "$RUN/.microemulator/config2.xml" <<EOF
<config>
  <extensions>
    <extension>
      <className>org.microemu.cldc.file.FileSystem</className>
      <properties>
        <property name="fsRoot" value="$RUN/files"/>
      </properties>
    </extension>
  </extensions>
</config>
EOF
fi
[ -f "$RUN/files/e/photo.png" ] || cp "$SAMPLE" "$RUN/files/e/photo.png"
[ -f "$RUN/camera.png" ] || cp "$SAMPLE" "$RUN/camera.png"
[ -f "$RUN/phonebook.txt" ] || : > "$RUN/phonebook.txt"

if [ -z "${DISPLAY:-}" ]; then
    echo "DISPLAY is not set; on a headless machine: Xvfb :99 & DISPLAY=:99 $0 ${1:-}" >&2
    exit 1
fi
echo "phone: $RUN (keys: F1/F2 soft keys, arrows, Return, 0-9, *, #)"
exec java -Duser.home="$RUN" -Dphonebook="$RUN/phonebook.txt" -Dcamera="$RUN/camera.png" -cp "$CP" \
    org.microemu.app.Main --logCallLocation false --appclassloader system \
    -d org/microemu/device/large/device.xml --rms file Main --propertiesjad "$RUN/app.jad"
