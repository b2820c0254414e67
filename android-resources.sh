#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (pom.xml): unpacks the AARs that Maven resolved
# (their classes into the class paths), links all resources with Debian's aapt into the resource APK
# that Robolectric loads, writes R for Capacitor and the libraries, and tells Robolectric where it is.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $CAP/res)
pkgs=()
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/android
for aar in $(tr ':' ' ' < $T/main-aars.txt); do
  d=$T/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> in values.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
for aar in $(tr ':' ' ' < $T/test-aars.txt); do
  unzip -p "$aar" classes.jar > $T/aar/test.jar
  unzip -qo $T/aar/test.jar -d $T/test-classes
done
# Robolectric reads no assets of its own: Capacitor's and the app's go into the resource APK.
rm -rf $T/assets && mkdir -p $T/assets && cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $T/assets \
  -J $T/generated-sources/aapt --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/android/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$T/android/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
