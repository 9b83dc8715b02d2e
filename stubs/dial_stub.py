"""Stand-in for the TV's DIAL service (a device) on its SSDP side: answers SSDP M-SEARCH (UDP) for
the DIAL search target (or ssdp:all) sent to 127.0.0.1:<ssdp port> with a unicast reply whose
LOCATION points at its own HTTP device description (UPnP XML with deviceType, friendlyName,
manufacturer, modelName, modelNumber, modelDescription, serialNumber, UDN) served with an
Application-URL header. Loopback only, so no multicast leaves the machine. Python 3 stdlib only.
  python3 stubs/dial_stub.py --ssdp-port 0 --http-port 0
prints "READY dial ssdp=127.0.0.1:N location=... usn=... sdk_device_id=..."; the SDK run sets
-Dtv.belsario.ssdp.address=127.0.0.1 -Dtv.belsario.ssdp.port=N (SsdpSocket)."""
import argparse, socket, threading, time, uuid
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

ST_DIAL = "urn:dial-multiscreen-org:service:dial:1"
args = None


def description():
    fields = [("deviceType", "urn:dial-multiscreen-org:device:dial:1"), ("friendlyName", args.friendly_name),
              ("manufacturer", args.manufacturer), ("modelName", args.model_name),
              ("modelNumber", args.model_number), ("modelDescription", "DIAL stand-in device"),
              ("serialNumber", args.serial), ("UDN", "uuid:" + args.uuid)]
    inner = "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in fields)
    return ('<?xml version="1.0"?>\n<root xmlns="urn:schemas-upnp-org:device-1-0">'
            "<specVersion><major>1</major><minor>0</minor></specVersion><device>%s<serviceList><service>"
            "<serviceType>%s</serviceType><serviceId>urn:dial-multiscreen-org:serviceId:dial</serviceId>"
            "<controlURL>/none</controlURL><eventSubURL>/none</eventSubURL><SCPDURL>/none</SCPDURL>"
            "</service></serviceList></device></root>\n" % (inner, ST_DIAL)).encode()


class Http(BaseHTTPRequestHandler):
    def log_message(self, fmt, *a):
        print(time.strftime("%H:%M:%S"), "HTTP", fmt % a, flush=True)

    def do_GET(self):
        if self.path != "/dd.xml":
            self.send_error(404)
            return
        body = description()
        self.send_response(200)
        self.send_header("Content-Type", 'text/xml; charset="utf-8"')
        self.send_header("Application-URL", "http://127.0.0.1:%d/apps/" % args.http_port)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def ssdp_loop(sock, location, usn):
    while True:
        data, peer = sock.recvfrom(4096)
        lines = data.decode("utf-8", "replace").split("\r\n")
        headers = {k.strip().upper(): v.strip() for k, _, v in (l.partition(":") for l in lines[1:]) if _}
        st = headers.get("ST", "")
        if not lines[0].startswith("M-SEARCH") or headers.get("MAN", "").strip('"') != "ssdp:discover" \
                or st not in (ST_DIAL, "ssdp:all"):
            continue
        reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nDATE: %s\r\nEXT:\r\nLOCATION: %s\r\n"
                 "SERVER: Linux/5.10 UPnP/1.0 BelsarioDialStub/1.0\r\nST: %s\r\nUSN: %s\r\nBOOTID.UPNP.ORG: 1\r\n\r\n"
                 % (formatdate(usegmt=True), location, ST_DIAL, usn))
        sock.sendto(reply.encode(), peer)
        print(time.strftime("%H:%M:%S"), "SSDP answered M-SEARCH from %s:%d" % peer, flush=True)


def main():
    global args
    p = argparse.ArgumentParser()
    p.add_argument("--ssdp-port", type=int, default=0)
    p.add_argument("--http-port", type=int, default=0)
    p.add_argument("--uuid", default=str(uuid.uuid5(uuid.NAMESPACE_URL, "belsario-dial-stub")))
    p.add_argument("--friendly-name", default="Living Room TV (stub)")
    p.add_argument("--manufacturer", default="Belsario Stub")
    p.add_argument("--model-name", default="DIAL Stub TV")
    p.add_argument("--model-number", default="1.0")
    p.add_argument("--serial", default="STUB0001")
    args = p.parse_args()
    http = ThreadingHTTPServer(("127.0.0.1", args.http_port), Http)
    http.daemon_threads = True
    args.http_port = http.server_address[1]
    threading.Thread(target=http.serve_forever, daemon=True).start()
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", args.ssdp_port))
    location = "http://127.0.0.1:%d/dd.xml" % args.http_port
    usn = "uuid:%s::%s" % (args.uuid, ST_DIAL)
    # SsdpServiceInstance.getUuid(): "uuid:" + usn[29:], the id the SDK keys its channel with
    print("READY dial ssdp=127.0.0.1:%d location=%s usn=%s sdk_device_id=uuid:%s"
          % (sock.getsockname()[1], location, usn, usn[29:]), flush=True)
    ssdp_loop(sock, location, usn)


if __name__ == "__main__":
    main()
