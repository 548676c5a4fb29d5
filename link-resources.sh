#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build directory. Expands the classes of each Android
# library that dependency:copy put in <target>/android-libraries (a jar, or an AAR's classes.jar
# and libs/) into <target>/classes, links the app's resources with the AARs' through Debian's
# aapt (R for the app and for every library package) and writes the test config through which
# Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
res=()
packages=()
for aar in "$target"/android-libraries/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for jar in "$target"/android-libraries/*.jar; do
  unzip -q -o "$jar" -d "$target/classes"
done
mkdir -p "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.android.democustomer
CONFIG
