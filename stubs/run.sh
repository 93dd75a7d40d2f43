#!/bin/bash
# Runs a command with the news service stand-in (NewsService.java) up on 127.0.0.1, port 443, then
# stops it. Makes the stand-in's self-signed certificate and the trust store that the
# app's JVM is given (pom.xml) when they are missing. Example: bash stubs/run.sh mvn test
cd "$(dirname "$0")/.." || exit 1
if [ ! -f stubs/service.p12 ] || [ ! -f stubs/truststore.p12 ]; then
  rm -f stubs/service.p12 stubs/truststore.p12
  keytool -genkeypair -keystore stubs/service.p12 -storetype PKCS12 -storepass changeit -alias service \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=viewer.news.example \
    -ext SAN=dns:viewer.news.example,dns:market.example,dns:premium.news.example || exit 1
  keytool -exportcert -keystore stubs/service.p12 -storepass changeit -alias service -rfc |
    keytool -importcert -noprompt -keystore stubs/truststore.p12 -storetype PKCS12 -storepass changeit -alias service || exit 1
fi
java stubs/NewsService.java &
service=$!
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done
"$@"
status=$?
kill $service
exit $status
