#!/usr/bin/env bash
# Build step run by pom.xml: expands the classes.jar of each AAR that Maven copied to target/aar/<scope>
# into the given output folder (Maven puts no AAR on a class path); for main, Debian's aapt also
# compiles the manifest and resources into target/app.apk and generates R.java, and gcc builds the
# native library sslvpncrypto (src/main/jni) into target/native against the JDK at $3 and Debian's
# OpenSSL, whose libcrypto and libssl are offered there under the names MyIPSec loads.
set -euo pipefail
scope=$1 out=$2 jdk=${3:-}
mkdir -p "$out"
for aar in target/aar/"$scope"/*.aar; do
  [ -e "$aar" ] || continue
  tmp=$(mktemp -d)
  unzip -q -o "$aar" classes.jar -d "$tmp" && (cd "$out" && unzip -qq -o "$tmp/classes.jar")
  rm -rf "$tmp"
done
if [ "$scope" = main ]; then
  mkdir -p target/generated-sources/r
  aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk
fi
if [ "$scope" = main ]; then
  mkdir -p target/native
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" src/main/jni/sslvpncrypto.c \
    -o target/native/libsslvpncrypto.so -lcrypto
  libdir=$(dirname "$(gcc -print-file-name=libcrypto.so)")
  ln -sf "$(readlink -f "$libdir/libcrypto.so")" target/native/libcrypto_1_1.so
  ln -sf "$(readlink -f "$libdir/libssl.so")" target/native/libssl_1_1.so
fi
