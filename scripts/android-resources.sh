#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aarfiles, puts their classes in target/classes
# (the output folder is on every class path), runs aapt once for the app and every AAR with
# resources (R classes for all of them) and writes Robolectric's test_config.properties.
set -euo pipefail
top=$(pwd)
target=${1:-$top/target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"
res_args=(-S "$top/src/main/res")
packages=()
for aar in "$target"/aarfiles/*.aar; do
  dir=$target/aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$top/src/main/AndroidManifest.xml" \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
  -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solrarix.yuanyoucelue
PROPS
