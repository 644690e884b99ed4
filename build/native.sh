#!/bin/bash
# Builds the stand-in for the native library BradeDexMobile (the maker's, which can't be had): compiles
# stubs/native/*.c with gcc for this machine into <target>/native/libBradeDexMobile.so, where the tests and the
# start find it through -Djava.library.path. Run by pom.xml at generate-sources. methodcore.c needs Debian's
# libzinnia-dev.
# Usage: build/native.sh <project dir> <target dir> [java.home of the build's JVM]
set -euo pipefail
BASE="$1"
TARGET="$2"
SRC="$BASE/stubs/native"
OUT="$TARGET/native"

# jni.h comes from the JDK: JAVA_HOME, else the one javac belongs to, else the JVM that runs Maven.
JDK=""
for candidate in "${JAVA_HOME:-}" \
        "$(command -v javac >/dev/null && dirname "$(dirname "$(readlink -f "$(command -v javac)")")")" \
        "${3:-}"; do
    if [ -n "$candidate" ] && [ -f "$candidate/include/jni.h" ]; then
        JDK="$candidate"
        break
    fi
done
if [ -z "$JDK" ]; then
    echo "native.sh: no JDK with include/jni.h found (set JAVA_HOME)" >&2
    exit 1
fi

mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -std=gnu11 -pthread \
    -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/libBradeDexMobile.so" "$SRC"/*.c -lzinnia
