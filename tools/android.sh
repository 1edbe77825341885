#!/bin/bash
# Puts each AAR's classes on the class path (main AARs in target/classes, test ones in
# target/test-classes) and makes R and the resource apk with Debian's aapt for Robolectric.
set -e
cd target
rm -rf aars r && mkdir -p aars r classes test-classes/com/android/tools
res=() pkgs=()
for f in aar/*.aar aar-test/*.aar; do
  [ -f "$f" ] || continue
  d=$PWD/aars/$(basename "$f" .aar) out=$PWD/classes
  [[ $f == aar-test/* ]] && out=$PWD/test-classes
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
# aapt v1 with the API 29 framework knows neither <id> tags nor android:lStar (API 31).
find aars -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F app.apk
sed -i 's/\(.*int ColorStateListItem_\)\(lStar.*\)/&\n\1android_\2/' r/androidx/core/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.bradevio.app\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
