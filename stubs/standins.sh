#!/usr/bin/env bash
# Starts and stops the local stand-in servers of stubs/server/ (app API, resource server, log
# server, OCR service, H5 pages; see stubs/server/Standins.java) on 127.0.0.1:443 (HTTPS) and :80.
#   bash stubs/standins.sh start    once: self-signed cert (SAN = every host name), trust store,
#                                   hosts file; then compiles and starts the servers in the
#                                   background (pid in .standins/pid) and waits until they answer
#   bash stubs/standins.sh stop     stops them by that pid
#   bash stubs/standins.sh status
#   bash stubs/standins.sh run CMD...  start, run CMD, stop (if this call started them); CMD's exit status
# Files (under the project root): .standins/hosts, .standins/truststore.jks (JKS, password
# changeit), .standins/cert.pem, .standins/server.p12, .standins/server.log, .standins/state/
# A JVM reaches the stand-ins with
#   -Djdk.net.hosts.file=<root>/.standins/hosts -Djavax.net.ssl.trustStore=<root>/.standins/truststore.jks
#   -Djavax.net.ssl.trustStorePassword=changeit
# Needs: JDK 17+ (java, javac, keytool), Maven (for Apache POI), tesseract-ocr; root for ports 80/443.
# STANDINS_KEEP_STATE=1 keeps the report and device-data logs of an earlier run.
set -euo pipefail

ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
SRC="$ROOT/stubs/server"
DIR="$ROOT/.standins"
STATE="$DIR/state"
PIDFILE="$DIR/pid"
PASS=changeit
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javac" ]; then BIN="$JAVA_HOME/bin/"; else BIN=""; fi

running() {
  [ -f "$PIDFILE" ] || return 1
  local pid
  pid=$(cat "$PIDFILE")
  [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && grep -q Standins "/proc/$pid/cmdline" 2>/dev/null
}

classpath() {
  local cp="$DIR/poi.classpath" stale=0 jar
  if [ ! -s "$cp" ] || [ "$SRC/pom.xml" -nt "$cp" ]; then
    stale=1
  else
    # a cleaned local repository: resolve again
    IFS=: read -r -a jars < "$cp" || true
    for jar in "${jars[@]}"; do [ -f "$jar" ] || stale=1; done
  fi
  if [ "$stale" = 1 ]; then
    echo "standins: resolving Apache POI (Maven)" >&2
    if ! mvn -q -B -Dstyle.color=never -f "$SRC/pom.xml" dependency:build-classpath \
        -Dmdep.outputFile="$cp" > "$DIR/mvn.log" 2>&1; then
      cat "$DIR/mvn.log" >&2
      rm -f "$cp"
      return 1
    fi
  fi
  cat "$cp"
}

compile() {
  local cp=$1 stamp="$DIR/classes/.stamp" f stale=0
  [ -f "$stamp" ] || stale=1
  for f in "$SRC"/*.java; do [ "$f" -nt "$stamp" ] && stale=1; done
  if [ "$stale" = 1 ]; then
    rm -rf "$DIR/classes"
    mkdir -p "$DIR/classes"
    "${BIN}javac" -encoding UTF-8 -nowarn -d "$DIR/classes" -cp "$cp" "$SRC"/*.java
    touch "$stamp"
  fi
}

certs() {
  local hosts=$1 san="" h
  for h in $hosts; do san="${san}dns:$h,"; done
  san="${san}ip:127.0.0.1"
  if [ -f "$DIR/server.p12" ] && [ -f "$DIR/truststore.jks" ] && [ "$(cat "$DIR/cert.san" 2>/dev/null)" = "$san" ]; then
    return
  fi
  echo "standins: making the self-signed certificate and trust store" >&2
  rm -f "$DIR/server.p12" "$DIR/truststore.jks" "$DIR/cert.pem"
  "${BIN}keytool" -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Local stand-in servers" -ext "SAN=$san" -ext "EKU=serverAuth" \
    -keystore "$DIR/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
  "${BIN}keytool" -exportcert -rfc -alias standins -keystore "$DIR/server.p12" -storepass "$PASS" \
    -file "$DIR/cert.pem" >/dev/null 2>&1
  "${BIN}keytool" -importcert -noprompt -alias standins -file "$DIR/cert.pem" \
    -keystore "$DIR/truststore.jks" -storetype JKS -storepass "$PASS" >/dev/null 2>&1
  echo "$san" > "$DIR/cert.san"
}

start() {
  mkdir -p "$DIR" "$STATE"
  if running; then
    echo "standins: already running (pid $(cat "$PIDFILE"))"
    return 0
  fi
  local cp hosts pid i
  cp=$(classpath) || return 1
  compile "$cp"
  hosts=$("${BIN}java" -cp "$DIR/classes" Standins --hosts)
  # localhost too: with a hosts file the JVM looks up no name elsewhere
  echo "127.0.0.1 $hosts localhost" > "$DIR/hosts"
  certs "$hosts"
  if [ "${STANDINS_KEEP_STATE:-0}" != 1 ]; then
    rm -f "$STATE/reports.jsonl" "$STATE/device_data.jsonl"
    rm -rf "$STATE/ocr_files"
  fi
  rm -f "$STATE/ready"
  nohup "${BIN}java" -Djava.awt.headless=true -Dfile.encoding=UTF-8 \
    -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory -cp "$DIR/classes:$cp" Standins \
    --state "$STATE" --keystore "$DIR/server.p12" --storepass "$PASS" \
    > "$DIR/server.log" 2>&1 < /dev/null &
  pid=$!
  echo "$pid" > "$PIDFILE"
  for i in $(seq 1 300); do
    if ! kill -0 "$pid" 2>/dev/null; then
      echo "standins: the server exited; its log:" >&2
      tail -n 30 "$DIR/server.log" >&2
      rm -f "$PIDFILE"
      return 1
    fi
    [ -f "$STATE/ready" ] && break
    sleep 0.2
  done
  if [ ! -f "$STATE/ready" ]; then
    echo "standins: no answer after 60 s; log in $DIR/server.log" >&2
    kill "$pid" 2>/dev/null || true
    rm -f "$PIDFILE"
    return 1
  fi
  if command -v curl >/dev/null 2>&1; then
    curl -sS -o /dev/null --max-time 10 --cacert "$DIR/cert.pem" \
      --resolve api.master.service.example:443:127.0.0.1 https://api.master.service.example/__standin/state \
      || { echo "standins: HTTPS check failed; log in $DIR/server.log" >&2; stop; return 1; }
  fi
  echo "standins: running (pid $pid); hosts file $DIR/hosts, trust store $DIR/truststore.jks"
}

stop() {
  if [ ! -f "$PIDFILE" ]; then
    echo "standins: not running"
    return 0
  fi
  local pid i
  pid=$(cat "$PIDFILE")
  if running; then
    kill "$pid" 2>/dev/null || true
    for i in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null || true
    echo "standins: stopped (pid $pid)"
  else
    echo "standins: pid $pid was not running"
  fi
  rm -f "$PIDFILE"
}

# run CMD...: start, run CMD, stop again (only if this call started them); exits with CMD's status
run_with() {
  local started=0 rc=0
  running || started=1
  start
  if [ "$started" = 1 ]; then trap 'stop >&2' EXIT; fi
  "$@" || rc=$?
  return "$rc"
}

case "${1:-}" in
  start) start ;;
  run) shift; [ $# -gt 0 ] || { echo "usage: bash stubs/standins.sh run CMD..." >&2; exit 2; }; run_with "$@" ;;
  stop) stop ;;
  restart) stop; start ;;
  status) if running; then echo "standins: running (pid $(cat "$PIDFILE"))"; else echo "standins: not running"; exit 1; fi ;;
  *) echo "usage: bash stubs/standins.sh start|stop|restart|status|run CMD..." >&2; exit 2 ;;
esac
