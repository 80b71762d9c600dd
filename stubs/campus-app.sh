#!/usr/bin/env bash
# Stand-in for campus.example's /app/ files (version.json, the APK), which can't be had here: a
# static-file server for DIR (default stubs/www) over HTTPS on 127.0.0.1:443, so DIR/app/version.json
# is https://campus.example/app/version.json. Its certificate is self-signed for campus.example.
# The JVM that runs the app takes -Djdk.net.hosts.file=stubs/hosts (campus.example is 127.0.0.1)
# and -Djavax.net.ssl.trustStore=target/stub/trust.p12 -Djavax.net.ssl.trustStorePassword=stubpass.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$(realpath "${1:-stubs/www}")
mkdir -p target/stub && cd target/stub
if [ ! -f trust.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=campus.example \
    -addext subjectAltName=DNS:campus.example -keyout key.pem -out cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias campus -file cert.pem -keystore trust.p12 \
    -storetype PKCS12 -storepass stubpass 2>/dev/null
fi
exec python3 -c '
import functools, http.server, ssl, sys
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain("cert.pem", "key.pem")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=sys.argv[1])
server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()' "$dir"
