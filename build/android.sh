#!/bin/bash
# Prepares the Android side of the Maven build (run by pom.xml at generate-sources):
#  1. jetifies the support-library based AARs that copy-dependencies put in $WORK/aar-main and $WORK/aar-all,
#  2. unpacks every AAR's classes.jar and libs/*.jar into target/classes (app AARs) or target/test-classes (test-only AARs),
#  3. runs Debian's aapt on the manifest, src/main/res and the AARs' res: R.java into $WORK/gen, resources into $WORK/resources.ap_.
# Usage: build/android.sh <project dir> <target dir>
set -euo pipefail
BASE="$1"
TARGET="$2"
WORK="$TARGET/android"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MODEL=/usr/share/tegaki/models/zinnia/handwriting-ja.model

rm -rf "$WORK/unpacked" "$WORK/jetified" "$WORK/gen"
# The copied AARs are removed at the end, so that a version change leaves no stale one behind.
trap 'rm -rf "$WORK/aar-main" "$WORK/aar-all"' EXIT
mkdir -p "$WORK/unpacked" "$WORK/jetified" "$WORK/gen" "$TARGET/classes" "$TARGET/test-classes"

# AARs from outside androidx and Google were built on the support library.
JETIFY_ARGS=()
for aar in "$WORK"/aar-all/*.aar; do
    name=$(basename "$aar")
    case "$name" in
        androidx.*|com.google.android.material.*) ;;
        *) JETIFY_ARGS+=("$aar" "$WORK/jetified/$name") ;;
    esac
done
if [ ${#JETIFY_ARGS[@]} -gt 0 ]; then
    if [ ! -s "$WORK/jetifier.classpath" ]; then
        mvn -q -f "$BASE/build/jetifier/pom.xml" dependency:build-classpath -Dmdep.outputFile="$WORK/jetifier.classpath" >&2
    fi
    java -cp "$(cat "$WORK/jetifier.classpath")" "$BASE/build/jetifier/Jetify.java" "${JETIFY_ARGS[@]}"
fi

RES_ARGS=()
PACKAGES=()
for aar in "$WORK"/aar-all/*.aar; do
    name=$(basename "$aar" .aar)
    src="$aar"
    [ -f "$WORK/jetified/$name.aar" ] && src="$WORK/jetified/$name.aar"
    dir="$WORK/unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$src" -d "$dir"
    # Test-only AARs go onto the test class path alone.
    dest="$TARGET/test-classes"
    [ -f "$WORK/aar-main/$name.aar" ] && dest="$TARGET/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
    done
    if [ -f "$WORK/aar-main/$name.aar" ]; then
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            RES_ARGS+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    fi
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
APP_RES=()
[ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
# The course's data files (src/main/data, laid out as the phone's data folder) and Debian's Japanese
# handwriting model as zz_model_v7.dat ship as raw/app_data.zip, which AppHelper.prepareData unpacks.
rm -rf "$WORK/res"
mkdir -p "$WORK/res/raw" "$WORK/data"
cp "$MODEL" "$WORK/data/zz_model_v7.dat"
jar --create --no-manifest --file "$WORK/res/raw/app_data.zip" -C "$BASE/src/main/data" . -C "$WORK/data" zz_model_v7.dat
APP_RES+=(-S "$WORK/res")
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" --extra-packages "$EXTRA" \
    -J "$WORK/gen" -F "$WORK/resources.ap_"
