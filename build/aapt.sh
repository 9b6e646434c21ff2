#!/bin/bash
# Makes dev.fieldcall.android.R (and the R classes of the AAR libraries) with Debian's aapt,
# packs the resources for Robolectric and puts the AARs' classes on the class path.
# Called by pom.xml at generate-sources with the build directory; the AARs lie in $1/aar.
set -e
mkdir -p "$1"; target="$(cd "$1" && pwd)"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
packages=()
for file in "$target"/aar/*.aar; do
  aar="${file%.aar}"
  [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && unzip -qo "$file")
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' >/dev/null)
  for jar in "$aar"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*')
  done
  if [ -d "$aar/res" ]; then
    # This aapt predates <id name="..."/> and formats given to android: attributes in a styleable.
    rm -rf "$aar/res-aapt" && cp -r "$aar/res" "$aar/res-aapt"
    find "$aar/res-aapt" -path "*/values*/*.xml" -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    # nor ids that a layout names before it declares them.
    find "$aar/res-aapt" -path "*/layout*/*.xml" -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    res+=(-S "$aar/res-aapt")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dev.fieldcall.android
PROPS
