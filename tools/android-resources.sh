#!/usr/bin/env bash
# Unpacks the classes of the AAR dependencies into target/classes and makes R and the
# resource APK (with the test assets) with Debian's aapt, for javac and Robolectric.
set -e
cd "$(dirname "$0")/.."
t=target; gen=$t/generated-sources/r
rm -rf $t/aar-x $gen; mkdir -p $t/aar-x $gen $t/classes $t/test-classes/com/android/tools
res=(); pk=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $t/classes
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res"); pk+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -J $gen -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/test/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $t/res.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.selvora.qidiapp\n' \
  "$PWD/$t/res.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
