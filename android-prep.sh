#!/bin/sh
# Called by Maven (generate-sources) after maven-dependency-plugin copied every AAR to target/aar/.
# Puts each AAR's classes on the class path (unpacked into target/classes), links the app's and all
# AARs' res/ with Debian's aapt into target/resources.ap_, and compiles R for the app and each library.
set -e
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk   # Android 10 / API 29
if ! command -v aapt >/dev/null || [ ! -f "$FW" ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
mkdir -p "$T/classes" "$T/r" "$T/shim/res/values"

# API 29 lacks android:lStar (API 31), declared by androidx.core >= 1.6 in styleable ColorStateListItem:
# a tiny extra "android" package supplies it under its real id (android.R.attr.lStar = 0x01010647).
echo '<manifest package="android"/>' > "$T/shim/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/shim/res/values/attrs.xml"
aapt package -f -x -M "$T/shim/AndroidManifest.xml" -S "$T/shim/res" -F "$T/shim.apk"

S= P=
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S -I "$FW" -I "$T/shim.apk" \
  --extra-packages "com.cydaren.ads$P" -J "$T/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 \
  || { grep -v '^ResourceType W' "$T/aapt.log"; exit 1; }
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
