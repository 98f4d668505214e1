#!/usr/bin/env bash
# Unpacks the androidx aars that Maven copied to TARGET/aar, puts their classes in TARGET/classes,
# and compiles the app's resources and assets with Debian's aapt into TARGET/resources.apk, with the
# libraries' R classes in TARGET/generated-sources/r. The app's own R.java is hand-written and kept.
# Usage: android-resources.sh TARGET FRAMEWORK_RES_APK
set -eu
cd "$(dirname "$0")/.."
t=$1 framework=$2
rm -rf "$t/aar-unpacked" "$t/generated-sources/r" "$t/newer-attrs"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/newer-attrs/res/values"

res=() packages=()
for aar in "$t"/aar/*.aar; do
  dir="$t/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt reads no aapt2 shorthand <id name="x"/>
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

# Attributes newer than Debian's framework-res (API 29) that the libraries use, with their API 35 ids.
cat > "$t/newer-attrs/AndroidManifest.xml" <<'XML'
<manifest package="android" />
XML
cat > "$t/newer-attrs/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <attr name="windowSplashScreenBackground" format="color" />
    <attr name="windowSplashScreenAnimatedIcon" format="reference" />
    <attr name="windowSplashScreenAnimationDuration" format="integer" />
    <attr name="windowSplashScreenIconBackgroundColor" format="color" />
    <public type="attr" name="lStar" id="0x01010647" />
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c" />
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d" />
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e" />
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630" />
</resources>
XML
aapt package -f -x -M "$t/newer-attrs/AndroidManifest.xml" -S "$t/newer-attrs/res" -F "$t/newer-attrs.apk" > "$t/aapt.log" 2>&1 \
  || { cat "$t/aapt.log"; exit 1; }

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -I "$t/newer-attrs.apk" -F "$t/resources.apk" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" > "$t/aapt.log" 2>&1 \
  || { cat "$t/aapt.log"; exit 1; }
rm "$t/generated-sources/r/com/alnofen/app/R.java"
