#!/usr/bin/env bash
# Makes a self-signed certificate for the HTTPS stand-in server (SAN = every host in stubs/hosts)
# and a trust store holding it. No key is committed. Usage: test-tls.sh HOSTS_FILE OUTDIR KEYTOOL
set -euo pipefail
hosts=$1; out=$2; keytool=$3
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=www.game-server.example" -ext "SAN=$san" \
  -keystore "$out/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias standin -keystore "$out/standin.p12" -storepass changeit -file "$out/standin.crt"
"$keytool" -importcert -noprompt -alias standin -file "$out/standin.crt" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
