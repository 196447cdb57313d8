#!/bin/bash
# Usage: standin-cert.sh BASEDIR TARGETDIR
# Makes the stand-in server's key (TARGET/standin/keystore.p12) for every host of stubs/standin/hosts, and the trust
# store of the run holding its certificate (TARGET/standin/truststore.p12); both with password "standin"; and the run's
# hosts file (TARGET/standin/hosts): those hosts at a loopback address of this build folder's own (127.x.y.z, from the
# folder's name), so that builds side by side each start their server.
set -euo pipefail
BASE=$1; T=$2; D="$T/standin"
ADDR=$(printf '%s' "$(cd "$T" 2>/dev/null && pwd || echo "$T")" | cksum | awk '{n=$1; printf "127.%d.%d.%d", n%200+20, int(n/200)%254+1, int(n/50800)%254+1}')
write_hosts() { sed -E "/[[:space:]]localhost$/! s/^127\.0\.0\.1[[:space:]]/$ADDR /" "$BASE/stubs/standin/hosts" > "$D/hosts"; }
HOSTS=$(awk '!/^#/ && NF>1 {for (i=2; i<=NF; i++) print $i}' "$BASE/stubs/standin/hosts" | sort -u)
SAN=$(printf 'dns:%s,' $HOSTS)ip:127.0.0.1
# the key is made anew when the host list changes
if [ -f "$D/keystore.p12" ] && [ -f "$D/san" ] && [ "$(cat "$D/san")" = "$SAN" ]; then write_hosts; exit 0; fi
rm -rf "$D"; mkdir -p "$D"
keytool -genkeypair -keystore "$D/keystore.p12" -storetype PKCS12 -storepass standin -keypass standin \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" -ext "SAN=$SAN" >/dev/null 2>&1
keytool -exportcert -keystore "$D/keystore.p12" -storepass standin -alias standin -file "$D/standin.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$D/truststore.p12" -storetype PKCS12 -storepass standin \
  -alias standin -file "$D/standin.cer" >/dev/null 2>&1
echo "$SAN" > "$D/san"
write_hosts
