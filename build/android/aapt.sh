#!/usr/bin/env bash
# Puts every unpacked AAR's classes into target/classes, then runs Debian's aapt over the example
# app's manifest, res/ and assets/ and every AAR's res/: it writes the R classes of the app and of
# each AAR's package, and the resource apk that Robolectric loads (binary resource mode) through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
app=$(cd ../../example/src/main && pwd)
out=$(pwd)/target
classes=$out/classes
res=(-S "$app/res")
packages=()
for file in "$out"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  unzip -qo "$aar/classes.jar" -d "$classes"
  for lib in "$aar"/libs/*.jar; do
    [ -f "$lib" ] && unzip -qo "$lib" -d "$classes"
  done
  if [ -d "$aar/res" ]; then
    # aapt v1 does not know <id name="…"/>
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$aar/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$out/generated-sources/r" "$classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$app/AndroidManifest.xml" -A "$app/assets" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.apk"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.apk
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$app/assets
android_custom_package=com.tecnaviaapplication
PROPS
