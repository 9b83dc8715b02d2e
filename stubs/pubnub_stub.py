"""Stand-in for the PubNub service that carries the sync channel: a small HTTPS server speaking the
HTTP calls of the PubNub 3.7.10 Java client (time, v2 subscribe long-poll with timetokens, publish,
presence leave/heartbeat/here-now) and posting join/leave/timeout events with uuid and occupancy on
"<channel>-pnpres". It relays real messages between all subscribers (the publisher hears its own
messages too, as on PubNub). Python 3 standard library only.

  python3 stubs/pubnub_stub.py --port 0 --tls-dir stubs/target/tls
prints "READY pubnub port=N origin=127.0.0.1:N truststore=..."; the SDK's PubNub origin is then
"127.0.0.1:N" (config data.pubnub.origin). --pub-key/--sub-key, if given, are enforced."""
import argparse, json, os, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

sys.dont_write_bytecode = True  # keep stubs/ free of __pycache__
import tls  # noqa: E402

cond = threading.Condition()
store = {}      # (sub_key, channel) -> [(timetoken, envelope)], newest last
members = {}    # (sub_key, channel) -> {uuid: last_seen}
open_polls = {}  # id -> (sub_key, uuid, channels) of subscribe calls being held
last_tt = 0
KEEP = 500
args = None


def say(*parts):
    print(time.strftime("%H:%M:%S"), *parts, flush=True)


def next_tt():
    global last_tt
    last_tt = max(int(time.time() * 1e7), last_tt + 1)
    return last_tt


def post(sub, channel, payload, issuer):
    """Stores a message for channel's subscribers and wakes the held subscribe calls (lock held)."""
    tt = next_tt()
    log = store.setdefault((sub, channel), [])
    log.append((tt, {"a": "1", "f": 0, "i": issuer, "k": sub, "c": channel, "b": channel,
                     "p": {"t": str(tt), "r": 1}, "d": payload}))
    del log[:-KEEP]
    cond.notify_all()
    return tt


def presence(sub, channel, action, uuid, state=None):
    event = {"action": action, "uuid": uuid, "timestamp": int(time.time()),
             "occupancy": len(members.get((sub, channel), {}))}
    if state:
        event["data"] = state
    post(sub, channel + "-pnpres", event, uuid)
    say("PRESENCE", channel, action, uuid, "occupancy=%d" % event["occupancy"])


def join(sub, channels, uuid, state):
    for ch in channels:
        if ch.endswith("-pnpres"):
            continue
        here = members.setdefault((sub, ch), {})
        known = uuid in here
        here[uuid] = time.time()
        if not known:
            presence(sub, ch, "join", uuid, state.get(ch) if isinstance(state, dict) else None)


def leave(sub, channels, uuid, action="leave"):
    for ch in channels:
        if members.get((sub, ch), {}).pop(uuid, None) is not None:
            presence(sub, ch, action, uuid)


def reaper():
    """Members not seen in a subscribe or heartbeat for --presence-timeout seconds time out."""
    while True:
        time.sleep(2)
        with cond:
            now = time.time()
            for sub, uuid, chans in open_polls.values():
                for ch in chans:
                    if uuid in members.get((sub, ch), {}):
                        members[(sub, ch)][uuid] = now
            for (sub, ch), here in list(members.items()):
                for uuid, seen in list(here.items()):
                    if now - seen > args.presence_timeout:
                        leave(sub, [ch], uuid, "timeout")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 300

    def log_message(self, *a):
        pass

    def reply(self, obj, code=200):
        body = json.dumps(obj, separators=(",", ":")).encode()
        try:
            self.send_response(code)
            self.send_header("Content-Type", "text/javascript; charset=UTF-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        except OSError:
            pass  # the client gave up on this call (e.g. it changed its subscription)

    def do_GET(self):
        url = urlsplit(self.path)
        seg = [unquote(s) for s in url.path.split("/")[1:]]
        q = dict(parse_qsl(url.query))
        uuid = q.get("uuid", "")
        if seg[:1] == ["time"]:
            with cond:
                return self.reply([next_tt()])
        if seg[:1] == ["publish"] and len(seg) >= 7:
            pub, sub, ch, raw = seg[1], seg[2], seg[4], "/".join(seg[6:])
            if not self.keys_ok(sub, pub):
                return
            try:
                msg = json.loads(raw)
            except ValueError:
                return self.reply([0, "Invalid JSON", str(last_tt)], 400)
            with cond:
                tt = post(sub, ch, msg, uuid)
            say("PUBLISH", ch, uuid, raw[:300])
            return self.reply([1, "Sent", str(tt)])
        if seg[:2] == ["v2", "subscribe"] and len(seg) >= 4:
            if self.keys_ok(seg[2]):
                self.subscribe(seg[2], [c for c in seg[3].split(",") if c], uuid, q)
            return
        if seg[:3] == ["v2", "presence", "sub_key"] and len(seg) >= 6 and seg[4] == "channel":
            sub, chans = seg[3], [c for c in seg[5].split(",") if c]
            if not self.keys_ok(sub):
                return
            op = seg[6] if len(seg) > 6 else ""
            with cond:
                if op == "leave":
                    leave(sub, chans, uuid)
                    return self.reply({"status": 200, "message": "OK", "action": "leave", "service": "Presence"})
                if op == "heartbeat":
                    join(sub, chans, uuid, json.loads(q.get("state") or "{}"))
                    return self.reply({"status": 200, "message": "OK", "service": "Presence"})
                if op == "":
                    here = sorted(members.get((sub, chans[0]), {}))
                    return self.reply({"status": 200, "message": "OK", "service": "Presence",
                                       "occupancy": len(here), "uuids": here})
        self.reply({"status": 404, "error": True, "message": "Not Found"}, 404)

    def keys_ok(self, sub, pub=None):
        if (args.sub_key and sub != args.sub_key) or (args.pub_key and pub is not None and pub != args.pub_key):
            self.reply({"status": 400, "error": True, "message": "Invalid Key", "service": "Access Manager"}, 400)
            return False
        return True

    def subscribe(self, sub, chans, uuid, q):
        tt = int(q.get("tt") or 0)
        with cond:
            join(sub, chans, uuid, json.loads(q.get("state") or "{}"))
            if tt == 0:  # first call: only hands out the current timetoken
                return self.reply({"t": {"t": str(next_tt()), "r": 1}, "m": []})
            key = object()
            open_polls[key] = (sub, uuid, chans)
            deadline = time.time() + args.hold
            try:
                while True:
                    found = [(t, env) for ch in chans for t, env in store.get((sub, ch), []) if t > tt]
                    left = deadline - time.time()
                    if found or left <= 0:
                        break
                    cond.wait(left)
            finally:
                del open_polls[key]
            found.sort(key=lambda te: te[0])
            out_tt = found[-1][0] if found else max(tt, last_tt)
        self.reply({"t": {"t": str(out_tt), "r": 1}, "m": [env for _, env in found]})


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        request.settimeout(30)
        request.do_handshake()  # in the worker thread, so a slow client never blocks accept()
        super().finish_request(request, client_address)

    def handle_error(self, request, client_address):
        pass


def main():
    global args
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--tls-dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "target", "tls"))
    p.add_argument("--hold", type=float, default=15, help="seconds a subscribe call waits for messages")
    p.add_argument("--presence-timeout", type=float, default=45)
    p.add_argument("--pub-key")
    p.add_argument("--sub-key")
    args = p.parse_args()
    server = Server(("127.0.0.1", args.port), Handler)
    ctx = tls.server_context(args.tls_dir)
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    port = server.server_address[1]
    threading.Thread(target=reaper, daemon=True).start()
    say("READY pubnub port=%d origin=127.0.0.1:%d truststore=%s" % (port, port, tls.ensure(args.tls_dir)[2]))
    server.serve_forever()


if __name__ == "__main__":
    main()
