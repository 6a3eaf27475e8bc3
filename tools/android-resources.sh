#!/bin/bash
# Unpacks the AAR dependencies, makes R and the resource table with Debian's aapt,
# writes BuildConfig for both packages and Robolectric's test_config.properties.
# Usage: tools/android-resources.sh <debug: true|false>   (run by Maven in generate-sources)
set -euo pipefail
cd "$(dirname "$0")/.."
DEBUG="${1:-false}"
T="$PWD/target"
GEN="$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN" "$T/aar-unpacked"

unpack() { # <aar> <classes dir>
  local dir="$T/aar-unpacked/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
  rm -rf "$2/META-INF"
}

RES_ARGS=() PACKAGES=()
for aar in "$T"/aar/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar-unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar-test/*.aar; do
  [ -e "$aar" ] && unpack "$aar" "$T/test-classes"
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" -F "$T/resources.ap_"

for pkg in jp.co.welnono.ulizaplayer jp.co.calnera.discpluslib; do
  dir="$GEN/${pkg//.//}"
  mkdir -p "$dir"
  cat > "$dir/BuildConfig.java" <<EOF
package $pkg;

public final class BuildConfig {
    public static final boolean DEBUG = $DEBUG;
}
EOF
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.co.welnono.ulizaplayer
EOF
