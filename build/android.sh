#!/usr/bin/env bash
# Android part of the Maven build (run at generate-sources): unpacks each AAR's classes onto the class
# paths, makes R and the resource apk with Debian's aapt from the app's and the AARs' resources, and
# writes the config that tells Robolectric where they are.
set -euo pipefail
pkg=$1
t=target
rm -rf "$t/aar-res" && mkdir -p "$t/aar-res" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() { # aar folder, classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$2"
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      mv "$tmp/res" "$t/aar-res/$name"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$t/aar-res/packages"
    fi
    rm -rf "$tmp"
  done
}
unpack "$t/aar" "$t/classes"
unpack "$t/aar-test" "$t/test-classes"
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
args=()
for d in "$t"/aar-res/*/; do args+=(-S "$d"); done
extra=$(sort -u "$t/aar-res/packages" 2>/dev/null | grep -v "^$pkg$" | paste -sd: -)
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
base=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
android_custom_package=$pkg
PROPS
