#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied to
# target/aar on the class path, and links the app's res, Capacitor's res and the AARs' res with
# aapt into target/resources.ap_ (the resource apk Robolectric loads) and their R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=()
pkgs=(com.getcapacitor.android)
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d="$T/aar-x/$n"
  unzip -qo "$a" -d "$d"
  # androidx.test (brought by Robolectric) only serves the tests
  case "$n" in monitor-*|espresso-*) cls="$T/test-classes" ;; *) cls="$T/classes" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$cls" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31, past its framework-res)
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar" *\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
# foregroundServiceType's camera and microphone flags (API 30) are past aapt's framework-res
sed -E 's/\|(camera|microphone)//g' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
# the leftmost -S wins: the app's res overrides Capacitor's, which overrides the AARs'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" --custom-package com.calrarex.flights.aapt \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# core's code reads the index of the dropped android:lStar: it gets that of core's own lStar
sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = .*/&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' \
  "$T/generated-sources/r/androidx/core/R.java"
