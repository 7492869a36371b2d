#!/usr/bin/env bash
# Turns the aars that Maven copied to target/aars into classes and resources: unzips their classes
# into target/classes (test-scope aars into target/test-classes), builds the resource apk with
# Debian's aapt together with the libraries' R classes, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
resources=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -qo "$aar" -d "$dir"
  case "$name" in
    androidx.test*) classes="$target/test-classes" ;;
    *) classes="$target/classes"; [ -d "$dir/res" ] && resources+=(-S "$dir/res") ;;
  esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done
# Three library resources that aapt v1 cannot read.
sed -i '/<attr name="android:lStar"\/>/d' "$target"/aar/androidx.core.core-1*/res/values/values.xml
rm -rf "$target"/aar/androidx.core.core-splashscreen-*/res/values-v31
for values in "$target"/aar/androidx.{activity,lifecycle,savedstate}.*/res/values/values.xml; do
  [ -f "$values" ] && sed -i -E 's|<id name="([^"]+)"/>|<item type="id" name="\1"/>|g' "$values"
done
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -S "$capacitor/res" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$target/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.core.splashscreen:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.getcapacitor.android
# The app's own R class is committed; its ids are pinned by res/values/public.xml.
rm "$target/generated-sources/r/com/quatarel/community/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
