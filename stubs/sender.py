"""Stand-in for the phone app (the sender): publishes valid sync messages
{h:{id,tx,ss,nm,ty,st}, b:{vers:1, cmd:{ns,name,type,param}, ..., remoteinfo}} to the TV's channel on
the PubNub stand-in (pubnub_stub.py) and prints what comes back (messages and presence events).
Python 3 standard library only. Commands (several may be joined with "+", sent in one session):
  hello [int|req]        start_video '{"vinfo":{"id":..,"url":..,"islive":false},"vinfoext":{..}}' [POS]
  play | pause | stop [REASON] | seek POS_MS | vol_up | vol_down | mute | unmute | status
  event TYPE [DATA_JSON] | x NAMESPACE PAYLOAD_JSON | raw BODY_JSON | listen [SECONDS] (default: till Ctrl-C)
  python3 stubs/sender.py --origin 127.0.0.1:N --channel CH hello + start_video '{...}'
The channel may be derived as the TV does: --app-id A --device-id ID [--device-type atv] gives
md5("A:atv:ID") (ID = the DIAL stub's sdk_device_id, or "EXT_IP:INT_IP" with device-IP channels)."""
import argparse, hashlib, json, os, ssl, sys, threading, time
import urllib.request
from urllib.parse import quote

HERE = os.path.dirname(os.path.abspath(__file__))
a = None


def call(path, timeout=10):
    url = "https://%s%s%suuid=%s&pnsdk=belsario-sender-stub" % (a.origin, path, "&" if "?" in path else "?", quote(a.id))
    with urllib.request.urlopen(url, context=a.ctx, timeout=timeout) as r:
        return json.loads(r.read())


def body_for(cmd, rest):
    def js(i, default=None):
        return json.loads(rest[i]) if len(rest) > i else default
    body = {"vers": 1, "cmd": {"ns": "video", "name": cmd, "type": "req", "param": "NONE"}}
    c = body["cmd"]
    if cmd == "hello":
        c.update(type=rest[0] if rest else "int", param=a.id)
        body["hstatus"] = {"id": a.id, "type": a.type, "vip": "false"}
    elif cmd == "start_video":
        body.update(js(0, {}))
        if "vinfo" not in body:
            sys.exit("start_video needs a JSON object with vinfo")
        c["param"] = rest[1] if len(rest) > 1 else "NONE"
    elif cmd == "stop":
        c["param"] = rest[0] if rest else "stop_by_user"
    elif cmd == "seek":
        c["param"] = rest[0]
    elif cmd == "event":
        body["einfo"] = {"type": rest[0], "data": js(1, {})}
    elif cmd == "x":
        c.update(ns=rest[0], name="x")
        body["payload"] = js(1, {})
    elif cmd == "raw":
        body = js(0)
        body.setdefault("vers", 1)
    elif cmd not in ("play", "pause", "vol_up", "vol_down", "mute", "unmute", "status"):
        sys.exit("unknown command " + cmd)
    body.setdefault("remoteinfo", a.info)
    return body


def show(env):
    ch, d = env.get("c", ""), env.get("d")
    if ch.endswith("-pnpres"):
        print("PRESENCE %s %s occupancy=%s" % (d.get("action"), d.get("uuid"), d.get("occupancy")), flush=True)
        return
    h = d.get("h", {}) if isinstance(d, dict) else {}
    if h.get("id") == a.id and not a.echo:
        return
    c = d.get("b", {}).get("cmd", {}) if isinstance(d, dict) else {}
    print("<- %s/%s/%s from %s: %s" % (c.get("ns"), c.get("name"), c.get("type"), h.get("id"),
                                       json.dumps(d, ensure_ascii=False)), flush=True)


def subscribe(tt, timeout=10):
    return call("/v2/subscribe/%s/%s,%s/0?tt=%s&state=%s" % (
        quote(a.sub_key, safe=""), quote(a.channel, safe=""), quote(a.channel + "-pnpres", safe=""), tt,
        quote(json.dumps({a.channel: a.info}), safe="")), timeout)


def listen(tt, stop):
    while not stop.is_set():
        try:
            r = subscribe(tt, 60)
        except OSError as e:
            print("subscribe failed: %s" % e, file=sys.stderr)
            time.sleep(1)
            continue
        tt = r["t"]["t"]
        for env in r["m"]:
            show(env)


def main():
    global a
    p = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    p.add_argument("--origin", required=True, help="PubNub stand-in host:port, e.g. 127.0.0.1:8443")
    p.add_argument("--cafile", default=os.path.join(HERE, "target", "tls", "cert.pem"))
    p.add_argument("--pub-key", default="stub-pub-key")
    p.add_argument("--sub-key", default="stub-sub-key")
    p.add_argument("--channel")
    p.add_argument("--app-id")
    p.add_argument("--device-type", default="atv")
    p.add_argument("--device-id")
    p.add_argument("--id", default="stub-sender-1", help="sender id (header id and PubNub uuid)")
    p.add_argument("--type", default="ANDROID_MOBILE", help="sender device type (hstatus and remoteinfo)")
    p.add_argument("--name", default="Stub Phone")
    p.add_argument("--wait", type=float, default=5, help="seconds to print replies after the last send")
    p.add_argument("--gap", type=float, default=0.5, help="seconds between commands")
    p.add_argument("--echo", action="store_true", help="print own messages too")
    p.add_argument("--no-leave", action="store_true", help="exit without a presence leave")
    p.add_argument("command", nargs="+")
    a = p.parse_args()
    if not a.channel:
        if not (a.app_id and a.device_id):
            p.error("give --channel, or --app-id and --device-id")
        a.channel = hashlib.md5(("%s:%s:%s" % (a.app_id, a.device_type, a.device_id)).encode()).hexdigest()
    a.ctx = ssl.create_default_context(cafile=a.cafile)
    a.ss = time.strftime("%Y:%m:%d:%H:%M:%S", time.gmtime())
    a.info = {"REMOTE_FRIENDLY_NAME": a.name, "REMOTE_DEVICE_ID": a.id, "REMOTE_DEVICE_TYPE": a.type,
              "REMOTE_NETWORK_SESSION_ID": a.ss, "REMOTE_MODEL_NAME": "stub", "REMOTE_MANUFACTURER": "stub"}
    cmds = [[]]
    for w in a.command:
        cmds.append([]) if w == "+" else cmds[-1].append(w)
    cmds = [c for c in cmds if c]
    print("channel %s as %s" % (a.channel, a.id), flush=True)
    stop = threading.Event()
    threading.Thread(target=listen, args=(subscribe(0)["t"]["t"], stop), daemon=True).start()
    time.sleep(0.3)
    tx, wait = 0, a.wait
    for cmd, *rest in cmds:
        if cmd == "listen":
            wait = float(rest[0]) if rest else 1e9
            continue
        msg = {"h": {"id": a.id, "tx": tx, "ss": a.ss, "nm": a.name, "ty": a.type, "st": "stub"},
               "b": body_for(cmd, rest)}
        tx += 1
        r = call("/publish/%s/%s/0/%s/0/%s" % (quote(a.pub_key, safe=""), quote(a.sub_key, safe=""),
                                               quote(a.channel, safe=""), quote(json.dumps(msg), safe="")))
        print("-> %s %s" % (json.dumps(msg, ensure_ascii=False), r), flush=True)
        time.sleep(a.gap)
    try:
        time.sleep(wait)
    except KeyboardInterrupt:
        pass
    stop.set()
    if not a.no_leave:
        call("/v2/presence/sub_key/%s/channel/%s/leave" % (quote(a.sub_key, safe=""), quote(a.channel, safe="")))


if __name__ == "__main__":
    main()
