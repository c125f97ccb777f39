#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries' classes into
# target/classes and links the resources of the libraries, Capacitor and the app with aapt2.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/res $T/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

overlays=() packages=()
for f in $T/deps/*.jar; do unzip -qo "$f" -d $T/classes; done
for f in $T/deps/*.aar $T/test-deps/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=$T/classes; [[ $f == $T/test-deps/* ]] && out=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o $T/res/$(basename "$d").zip
    overlays+=(-R $T/res/$(basename "$d").zip)
  fi
  if [ -s "$d/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
aapt2 compile --dir $CAP/res -o $T/res/capacitor.zip
aapt2 compile --dir src/main/res -o $T/res/app.zip
packages+=(com.getcapacitor.android)

# framework-res.apk (API 29) lacks android:attr/lStar (API 31), which androidx core uses.
mkdir -p $T/lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt2 compile --dir $T/lstar/res -o $T/lstar/res.zip
aapt2 link -o $T/lstar/lstar.apk --manifest $T/lstar/AndroidManifest.xml $T/lstar/res.zip

# The ids in the checked-in R.java stay: they become aapt2's stable ids.
awk '/class [a-z]+ \{/ { type = $5 } /public static int/ { name = $4; if (type == "style") gsub("_", ".", name);
  sub(";", "", $6); printf "com.melmelix.app:%s/%s = 0x%08x\n", type, name, $6 }' src/main/java/com/melmelix/app/R.java > $T/stable-ids.txt

cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt2 link -o $T/app.apk -I $FRAMEWORK -I $T/lstar/lstar.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -R $T/res/capacitor.zip -R $T/res/app.zip -A $T/assets \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids $T/stable-ids.txt
rm $T/generated-sources/r/com/melmelix/app/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.melmelix.app
PROPS
