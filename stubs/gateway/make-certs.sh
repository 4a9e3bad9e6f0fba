#!/usr/bin/env bash
# Makes the stand-in gateway's certificates with openssl and keytool (nothing is fetched):
#   <dir>/ca.crt            a CA of its own
#   <dir>/gateway.p12       the gateway's key and certificate (SAN localhost, 127.0.0.1), password "changeit"
#   <dir>/truststore.p12    the CA, for a host that trusts the gateway (password "changeit")
#   <dir>/<name>.p12        a client certificate (CN=<name>, signed by the CA) for each account with
#                           cert=1 in gateway.conf, password "certpass"
# Usage: make-certs.sh <dir> [gateway.conf]. Does nothing when <dir>/gateway.p12 exists.
set -euo pipefail
dir=$1
conf=$(realpath "${2:-$(dirname "$0")/gateway.conf}")
[ -f "$dir/gateway.p12" ] && exit 0
mkdir -p "$dir"
cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Stand-in gateway CA" \
  -keyout ca.key -out ca.crt 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout gateway.key -out gateway.csr 2>/dev/null
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > san.ext
openssl x509 -req -in gateway.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 \
  -extfile san.ext -out gateway.crt 2>/dev/null
openssl pkcs12 -export -inkey gateway.key -in gateway.crt -certfile ca.crt -name gateway \
  -passout pass:changeit -out gateway.p12
keytool -importcert -noprompt -alias ca -file ca.crt -keystore truststore.p12 -storetype PKCS12 \
  -storepass changeit >/dev/null 2>&1
for name in $(awk '$1 == "account" && / cert=1/ {print $2}' "$conf"); do
  openssl req -newkey rsa:2048 -nodes -subj "/CN=$name" -keyout "$name.key" -out "$name.csr" 2>/dev/null
  openssl x509 -req -in "$name.csr" -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -out "$name.crt" 2>/dev/null
  openssl pkcs12 -export -inkey "$name.key" -in "$name.crt" -name "$name" -passout pass:certpass -out "$name.p12"
done
