#!/usr/bin/env bash
# Called by Maven at generate-sources: puts the aars' classes on the classpath,
# merges the assets and compiles the resources with Debian's aapt.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/aar $t/assets $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 and its API 29 framework: plain <item type="id">, no android:lStar
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
# specialUse (API 34) is unknown to aapt's API 29 framework, which takes no number for it
sed 's/ android:foregroundServiceType="specialUse"//' \
  src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
find $t/generated-sources/r -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int ColorStateListItem_)lStar(\s*=\s*[0-9]+;)/&\n\1android_lStar\3/' {} +
