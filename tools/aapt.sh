#!/usr/bin/env bash
# Build step run by Maven (maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin copied
# under target/aar, puts their classes on the class paths, makes R for the app and every AAR package
# with Debian's aapt, and tells Robolectric where the manifest and resources are.
# Usage: tools/aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1 target=$2
unpack() {  # <folder of AARs> <classes folder>
  for a in "$1"/*.aar; do
    d=$a.d
    mkdir -p "$d" "$2"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target"/aar/main/*.d/AndroidManifest.xml | sort -u | paste -sd:)
res=()
for r in "$target"/aar/main/*.d/res; do if [ -d "$r" ]; then res+=(-S "$r"); fi; done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$pkgs" -S "$base/src/main/res" "${res[@]}"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.daltevo.simplerecorder
CONF
