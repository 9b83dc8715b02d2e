"""Stand-in for the config service that ConfigFetcher calls through the SDK option
setConfigServiceProxyHost (URLMode.PROXY_HOST, base "https://<proxy host>"):
  GET /config/<appId>?device_type=<type>  the config JSON of stubs/config.json, with ${NAME}
                                          placeholders filled from --set NAME=VALUE
  GET /ipv4, GET /ipv6                    {"ip": the caller's address} (an IPv4 caller gets its
                                          IPv4-mapped IPv6 form from /ipv6)
Serves HTTPS with the stubs' certificate (tls.py) unless --plain. Python 3 standard library only.
  python3 stubs/config_stub.py --port 0 --tls-dir stubs/target/tls --set PUBNUB_ORIGIN=127.0.0.1:N
prints "READY config port=N proxy_host=127.0.0.1:N"."""
import argparse, ipaddress, json, os, re, ssl, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

sys.dont_write_bytecode = True  # keep stubs/ free of __pycache__
import tls  # noqa: E402

args = None


def load_config(app_id, device_type):
    with open(args.config, encoding="utf-8") as f:
        text = f.read()
    values = dict(args.set, APP_ID=app_id, DEVICE_TYPE=device_type)

    def fill(m):  # values are put in as JSON string content
        return json.dumps(values.get(m.group(1), ""))[1:-1]
    return json.loads(re.sub(r"\$\{(\w+)\}", fill, text))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def setup(self):
        if isinstance(self.request, ssl.SSLSocket):  # handshake here, in the worker thread
            self.request.settimeout(30)
            self.request.do_handshake()
        super().setup()

    def log_message(self, fmt, *a):
        print(time.strftime("%H:%M:%S"), self.client_address[0], fmt % a, flush=True)

    def reply(self, obj, code=200):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        caller = ipaddress.ip_address(self.client_address[0].split("%")[0])
        if url.path == "/ipv4":
            v4 = caller if caller.version == 4 else caller.ipv4_mapped
            return self.reply({"ip": str(v4)} if v4 else {"error": "caller has no IPv4 address"}, 200 if v4 else 404)
        if url.path == "/ipv6":
            return self.reply({"ip": str(caller) if caller.version == 6 else "::ffff:" + str(caller)})
        m = re.fullmatch(r"/config/([^/]+)", url.path)
        if m:
            q = dict(parse_qsl(url.query))
            try:
                return self.reply(load_config(unquote(m.group(1)), q.get("device_type", "")))
            except (OSError, ValueError) as e:
                return self.reply({"error": "bad config file: %s" % e}, 500)
        self.reply({"error": "not found"}, 404)


def main():
    global args
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--config", default=os.path.join(here, "config.json"))
    p.add_argument("--tls-dir", default=os.path.join(here, "target", "tls"))
    p.add_argument("--plain", action="store_true", help="serve HTTP; the proxy host then needs http://")
    p.add_argument("--set", action="append", default=[], metavar="NAME=VALUE")
    args = p.parse_args()
    args.set = dict(s.split("=", 1) for s in args.set)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    if not args.plain:
        ctx = tls.server_context(args.tls_dir)
        server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    port = server.server_address[1]
    print("READY config port=%d proxy_host=%s127.0.0.1:%d" % (port, "http://" if args.plain else "", port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
