#!/usr/bin/env bash
# Run by Maven before compiling: installs the npm package whose Java sources are compiled with the
# app, puts every AAR's classes on the class path (target/classes), and has aapt compile the
# manifest with the libraries' resources into the R classes and the resource apk Robolectric reads.
set -euo pipefail
t=target
[ -d node_modules/react-native-orientation-locker ] || npm install --legacy-peer-deps --no-audit --no-fund
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt v1 against API 29 knows neither <id name=".."/> nor android:lStar (API 31).
  [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e '/android:lStar/d' "$d/res/values/values.xml"
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
