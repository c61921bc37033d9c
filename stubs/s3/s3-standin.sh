#!/usr/bin/env bash
# Stand-in for Amazon S3 on this machine: S3Proxy (org.gaul:s3proxy, a real S3 server over a
# folder), reached by the app's unchanged AWS SDK client through JVM settings alone.
#   s3-standin.sh DIR            prepare DIR: certificate, trust store, hosts file, properties
#   s3-standin.sh DIR start      also start the server in the background (pid in DIR/s3proxy.pid)
#   s3-standin.sh DIR stop       stop the server started that way, by its pid
# The tests start and stop it themselves (stubs/host/.../S3StandIn.java). Port 443 needs root.
set -euo pipefail
DIR=$1
BUCKET=${S3_BUCKET:-photoimaging}
PASS=standin
mkdir -p "$DIR/data/$BUCKET"
cd "$DIR"
if [ ! -f keystore.jks ]; then
  keytool -genkeypair -alias s3 -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=s3.amazonaws.com" \
    -ext "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:*.amazonaws.com,dns:*.s3-us-west-1.amazonaws.com,dns:localhost" \
    -keystore keystore.jks -storepass $PASS -keypass $PASS -noprompt
  keytool -exportcert -alias s3 -keystore keystore.jks -storepass $PASS -file s3.cer
  rm -f truststore.jks
  keytool -importcert -alias s3 -file s3.cer -keystore truststore.jks -storepass $PASS -noprompt
fi
echo "127.0.0.1 s3.amazonaws.com $BUCKET.s3.amazonaws.com s3-us-west-1.amazonaws.com $BUCKET.s3-us-west-1.amazonaws.com localhost" > hosts
cat > s3proxy.properties <<PROPS
s3proxy.secure-endpoint=https://127.0.0.1:443
s3proxy.keystore-path=$PWD/keystore.jks
s3proxy.keystore-password=$PASS
s3proxy.authorization=none
s3proxy.virtual-host=s3.amazonaws.com
jclouds.provider=filesystem
jclouds.filesystem.basedir=$PWD/data
PROPS
case "${2:-}" in
  start)
    nohup java -jar s3proxy.jar --properties s3proxy.properties > s3proxy.log 2>&1 &
    echo $! > s3proxy.pid
    for _ in $(seq 1 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0; sleep 0.2; done
    echo "S3 stand-in did not start, see $DIR/s3proxy.log" >&2; exit 1 ;;
  stop)
    [ -f s3proxy.pid ] && kill "$(cat s3proxy.pid)" && rm -f s3proxy.pid ;;
esac
