#!/usr/bin/env bash
# Makes the backend stand-in's TLS certificate, for every host name in the hosts file ($1), in $2:
# backend.p12 (key and certificate, for the stand-in) and trust.p12 (the certificate alone, for the JVM's trust store).
set -euo pipefail
hosts=$1 out=$2
[ -f "$out/trust.p12" ] && [ "$out/trust.p12" -nt "$hosts" ] && exit 0
rm -rf "$out" && mkdir -p "$out"
san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$hosts")
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext "san=$san" -keystore "$out/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore "$out/backend.p12" -storepass changeit -file "$out/backend.crt"
keytool -importcert -noprompt -alias backend -file "$out/backend.crt" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit
