#!/usr/bin/env bash
# What Maven can't do alone for this Android build: unpack the resolved aars (their classes go to
# target/classes, or target/test-classes for test-only ones), generate R for the app and every
# library package with Debian's aapt, and make the TLS key of the PubNub stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/tmp"

# build-classpath writes no trailing newline, so one is added before reading.
list() { tr ':' '\n' < "$1"; echo; }

res=()
packages=()
n=0
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  n=$((n + 1))
  dir="$T/aars/$n"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case " ${packages[*]-} " in *" $package "*) ;; *) packages+=("$package") ;; esac
done < <(list "$T/aars-runtime.txt")

while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  grep -qF "$aar" "$T/aars-runtime.txt" && continue
  n=$((n + 1))
  dir="$T/aars/$n"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/test-classes"
done < <(list "$T/aars-test.txt")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

if [ ! -f "$T/stub-trust.jks" ]; then
  keytool -genkeypair -keystore "$T/stub-tls.jks" -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
  keytool -exportcert -keystore "$T/stub-tls.jks" -storepass changeit -alias stub -file "$T/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$T/stub-trust.jks" -storepass changeit -alias stub -file "$T/stub.cer" >/dev/null 2>&1
fi
