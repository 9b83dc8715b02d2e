"""Stand-in for the metrics collector that the SDK sends its events to (the config's
data.metrics.mixpanel_url, filled from METRICS_URL by stubs/run.sh):
  GET /track?data=<URL-encoded Base64 of {"event": NAME, "properties": {...}}>   records the event, answers 1
  GET /events[?event=NAME]   lists the recorded events (JSON array, oldest first), optionally of one name
Each recorded event is also printed to its log. Plain HTTP on 127.0.0.1. Python 3 standard library only.
  python3 stubs/metrics_stub.py --port 0
prints "READY metrics port=N url=http://127.0.0.1:N/track"."""
import argparse, base64, json, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

events = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *a):
        pass

    def reply(self, body, code=200, ctype="text/plain"):
        body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        q = parse_qs(url.query)
        if url.path == "/track":
            try:  # a "+" of Base64 sent without URL-encoding arrives as a space
                event = json.loads(base64.b64decode(q["data"][0].replace(" ", "+")))
                name = event["event"]
            except (KeyError, ValueError) as e:
                print(time.strftime("%H:%M:%S"), "BAD", self.path, e, flush=True)
                return self.reply("0", 400)
            with lock:
                events.append(event)
            print(time.strftime("%H:%M:%S"), "EVENT", name, json.dumps(event.get("properties"), sort_keys=True), flush=True)
            return self.reply("1")
        if url.path == "/events":
            with lock:
                listed = [e for e in events if e["event"] in q.get("event", [e["event"]])]
            return self.reply(json.dumps(listed, indent=1), ctype="application/json")
        self.reply("not found", 404)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=0)
    args = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    port = server.server_address[1]
    print("READY metrics port=%d url=http://127.0.0.1:%d/track" % (port, port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
