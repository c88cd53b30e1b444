#!/bin/bash
# Makes the app's resources with Debian's aapt (run by Maven in generate-sources): unpacks each AAR's classes into
# target/classes, merges the app's res with Capacitor's and the AARs', makes the library R classes and the resource
# apk, and tells Robolectric where the manifest and the apk are (com/android/tools/test_config.properties).
set -euo pipefail
root=$PWD t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aapt" "$t/generated-sources/r"
mkdir -p "$t/aapt/lstar/res/values" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res") pkgs=()
for aar in "$t"/aars/*.aar; do
  d="$t/aapt/$(basename "$aar" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && jar xf "$j"); done
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id> tag.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# androidx.core names android:lStar (API 31), which the framework-res of API 29 lacks: a tiny package declares it.
echo '<manifest package="android"/>' > "$t/aapt/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$t/aapt/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/aapt/lstar/AndroidManifest.xml" -S "$t/aapt/lstar/res" -F "$t/aapt/lstar.apk"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/aapt/lstar.apk" \
  -F "$t/app.apk" -J "$t/aapt"
# This aapt writes one R.java with no package folders: Capacitor and each AAR get a copy in their own package. The
# committed R.java stays the app's R (its ids are pinned by res/values/public.xml).
for p in com.getcapacitor.android "${pkgs[@]}"; do
  mkdir -p "$t/generated-sources/r/${p//.//}"
  sed "s/^package .*;/package $p;/" "$t/aapt/R.java" > "$t/generated-sources/r/${p//.//}/R.java"
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$root/src/main/AndroidManifest.xml" "$t/app.apk" \
  > "$t/test-classes/com/android/tools/test_config.properties"
