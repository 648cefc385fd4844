#!/bin/bash
# Unpacks the AARs (classes into target/classes), packages the app's and their resources with Debian's aapt,
# generates the libraries' R classes and tells Robolectric where the resources are.
set -e
cd "$(dirname "$0")"
T=$PWD/target; rm -rf "$T/aar-x" "$T/generated-sources/r"; mkdir -p "$T/tmp" "$T/aar-x" "$T/classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# This aapt (Android 10) does not know API 34's foregroundServiceType "specialUse"; it reads a copy without it.
mkdir -p "$T/manifest"; sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/manifest/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm "$T/generated-sources/r/com/veldeza/app/R.java"   # src/main/java/com/veldeza/app/R.java is the app's R class
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.veldeza.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/classes/com/android/tools/test_config.properties"
