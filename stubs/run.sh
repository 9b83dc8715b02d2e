#!/usr/bin/env bash
# Stand-ins launcher: starts the PubNub stand-in, the TV's DIAL service, the metrics collector, the
# config service and the QR image service (QrService.java, with the zxing jars that Maven fetches once
# into stubs/target/qr) on free 127.0.0.1 ports in the background, writes the settings an SDK run needs to
# stubs/target/stubs.env (shell variables) and prints them. "stubs/run.sh stop" ends them again.
# Ports can be fixed with PUBNUB_PORT, CONFIG_PORT, SSDP_PORT, DIAL_HTTP_PORT, METRICS_PORT, QR_PORT; METRICS_URL
# (default: the collector's; it lists its events at $METRICS_ORIGIN/events) and MOBILE_APP_URL go into
# the served config; APP_ID, if set, is used to print the TV's channel.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
T="$HERE/target"
mkdir -p "$T/logs"

stop() {
  for f in "$T"/*.pid; do
    [ -e "$f" ] || continue
    kill "$(cat "$f")" 2>/dev/null || true
    rm -f "$f"
  done
}
if [ "${1:-}" = stop ]; then stop; exit 0; fi
stop

start() {  # name, args...: starts a stub (NAME.py, or QrService.java), waits for its READY line and prints it
  local name=$1; shift
  : >"$T/logs/$name.log"  # emptied here, not by the child's redirect, so no old READY line is read
  local cmd=(python3 -u "$HERE/$name.py")
  [ "$name" != QrService ] || cmd=(java -cp "$T/qr/core-$ZXING.jar:$T/qr/javase-$ZXING.jar" "$HERE/$name.java")
  "${cmd[@]}" "$@" >"$T/logs/$name.log" 2>&1 &
  echo $! >"$T/$name.pid"
  for _ in $(seq 100); do
    if grep -q READY "$T/logs/$name.log"; then grep -m1 READY "$T/logs/$name.log"; return; fi
    kill -0 "$(cat "$T/$name.pid")" 2>/dev/null || break
    sleep 0.2
  done
  cat "$T/logs/$name.log" >&2; echo "$name did not start" >&2; exit 1
}
field() { sed -n "s/.* $1=\([^ ]*\).*/\1/p" <<<"$2"; }

TRUSTSTORE=$(python3 "$HERE/tls.py" "$T/tls")
PN=$(start pubnub_stub --port "${PUBNUB_PORT:-0}" --tls-dir "$T/tls" --pub-key stub-pub-key --sub-key stub-sub-key)
ORIGIN=$(field origin "$PN")
DIAL=$(start dial_stub --ssdp-port "${SSDP_PORT:-0}" --http-port "${DIAL_HTTP_PORT:-0}")
SSDP=$(field ssdp "$DIAL")
METRICS=$(start metrics_stub --port "${METRICS_PORT:-0}")
CFG=$(start config_stub --port "${CONFIG_PORT:-0}" --tls-dir "$T/tls" --set "PUBNUB_ORIGIN=$ORIGIN" \
  --set PUBNUB_PUB_KEY=stub-pub-key --set PUBNUB_SUB_KEY=stub-sub-key \
  --set "METRICS_URL=${METRICS_URL:-$(field url "$METRICS")}" --set "MOBILE_APP_URL=${MOBILE_APP_URL:-https://m.belsario.example/app}")
ZXING=3.5.3
for a in core javase; do
  [ -e "$T/qr/$a-$ZXING.jar" ] || (cd "$T" && mvn -q -B dependency:copy -Dartifact=com.google.zxing:$a:$ZXING -DoutputDirectory="$T/qr" >&2)
done
QR=$(start QrService "${QR_PORT:-0}")

cat >"$T/stubs.env" <<EOF
CONFIG_PROXY_HOST=$(field proxy_host "$CFG")
PUBNUB_ORIGIN=$ORIGIN
METRICS_ORIGIN=http://127.0.0.1:$(field port "$METRICS")
SSDP_ADDRESS=${SSDP%:*}
SSDP_PORT=${SSDP#*:}
DIAL_DEVICE_ID=$(field sdk_device_id "$DIAL")
QR_SERVICE_URL=$(field url "$QR")
TRUSTSTORE=$TRUSTSTORE
JVM_FLAGS="-Djavax.net.ssl.trustStore=$TRUSTSTORE -Djavax.net.ssl.trustStorePassword=changeit -Dtv.belsario.ssdp.address=${SSDP%:*} -Dtv.belsario.ssdp.port=${SSDP#*:} -Dtv.belsario.qr.serviceUrl=$(field url "$QR")"
EOF
cat "$T/stubs.env"
if [ -n "${APP_ID:-}" ]; then
  CH=$(python3 -c 'import hashlib,sys; print(hashlib.md5(sys.argv[1].encode()).hexdigest())' "$APP_ID:atv:$(field sdk_device_id "$DIAL")")
  echo "TV_CHANNEL=$CH"
  echo "sender: python3 $HERE/sender.py --origin $ORIGIN --channel $CH hello"
fi
