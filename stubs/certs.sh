#!/bin/sh
# Makes, once, what the stand-in servers need: a TLS certificate for every name in stubs/hosts,
# a trust store that trusts it (handed to the JVM as javax.net.ssl.trustStore) and the key that
# signs the stand-in APKs. Usage: stubs/certs.sh DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
cd "$1"
[ -f trust.p12 ] && [ -f apk-signer.p12 ] && exit 0
rm -f server.p12 server.cer trust.p12 apk-signer.p12
names=$(grep -v '^#' "$here/hosts" | awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=$names" -keystore server.p12 -storetype PKCS12 -storepass stubs-server -keypass stubs-server
keytool -exportcert -alias stubs -keystore server.p12 -storepass stubs-server -file server.cer
keytool -importcert -noprompt -alias stubs -file server.cer -keystore trust.p12 -storetype PKCS12 -storepass stubs-trust
keytool -genkeypair -alias apk -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=GarlaRix stubs" \
  -keystore apk-signer.p12 -storetype PKCS12 -storepass stubs-apk -keypass stubs-apk
