#!/usr/bin/env bash
# Run by Maven in generate-sources, after dependency:copy has put the AndroidX AARs and jars into
# target/aars/{main,test}. Unpacks their classes onto the class paths (target/classes, target/test-classes),
# has Debian's aapt compile the app's and the libraries' resources into R classes and the resource apk, and
# writes the test_config.properties through which Robolectric finds the manifest and that apk.
# $1: the android-all jar.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/gen" "$T/fw"
mkdir -p "$T/aar" "$T/gen" "$T/fw/res/values" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"
# Debian's framework-res is API 29: the framework colours and attrs that newer AARs use (system_*, lStar) go
# into a second framework apk, with the ids that android-all gives them.
javap -constants -cp "$1" 'android.R$color' 'android.R$attr' | awk '
  /class android.R\$/ { type = ($0 ~ /color/) ? "color" : "attr" }
  $5 ~ /^(system_|lStar$)/ { def = (type == "color") ? "<color name=\"" $5 "\">#000</color>" : "<attr name=\"" $5 "\" format=\"float\"/>"
    printf "%s<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", def, type, $5, $7 }
  BEGIN { print "<resources>" } END { print "</resources>" }' > "$T/fw/res/values/public.xml"
echo '<manifest package="android"/>' > "$T/fw/AndroidManifest.xml"
aapt package -f -x -M "$T/fw/AndroidManifest.xml" -S "$T/fw/res" -F "$T/fw/framework-extra.apk"
res=() packages=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T"/aars/$scope/*; do
    if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$out"; continue; fi
    d=$T/aar/$scope-$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$d/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
IFS=:
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/fw/framework-extra.apk" -J "$T/gen" -F "$T/resources.ap_" \
  --extra-packages "${packages[*]}"
unset IFS
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=de.dranezo.gartensteuerung
PROPS
