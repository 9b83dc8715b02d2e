"""Stand-in helper: makes the self-signed certificate (for 127.0.0.1 and localhost) that the
HTTPS stubs serve, and a Java trust store holding it, so a JVM run can trust the stubs with
-Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
Uses the openssl and keytool command-line tools. CLI: python3 tls.py DIR (prints the trust store path)."""
import os, shutil, ssl, subprocess, sys

STOREPASS = "changeit"


def ensure(d):
    """Creates d/cert.pem, d/key.pem and d/truststore.p12 unless all exist; returns their paths."""
    os.makedirs(d, exist_ok=True)
    cert, key, store = (os.path.join(d, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not all(map(os.path.exists, (cert, key, store))):
        for p in (cert, key, store):
            if os.path.exists(p):
                os.remove(p)
        # CN and a DNS name of 127.0.0.1 too: Apache HttpClient's legacy verifier reads CN/DNS only,
        # Java's HttpsURLConnection needs the IP entry.
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                        "-subj", "/CN=127.0.0.1", "-keyout", key, "-out", cert, "-addext",
                        "subjectAltName=IP:127.0.0.1,DNS:localhost,DNS:127.0.0.1"],
                       check=True, capture_output=True)
        # Start from the JDK's own CA list, so the JVM still trusts public hosts (e.g. a Maven fetch).
        cacerts = os.path.join(os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("keytool")))),
                               "lib", "security", "cacerts")
        if os.path.exists(cacerts):
            subprocess.run(["keytool", "-importkeystore", "-noprompt", "-srckeystore", cacerts, "-srcstorepass",
                            STOREPASS, "-destkeystore", store, "-deststoretype", "PKCS12", "-deststorepass",
                            STOREPASS], capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "belsario-stub", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", STOREPASS],
                       check=True, capture_output=True)
    return cert, key, store


def server_context(d):
    cert, key, _ = ensure(d)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    return ctx


if __name__ == "__main__":
    print(ensure(sys.argv[1] if len(sys.argv) > 1 else "target/tls")[2])
