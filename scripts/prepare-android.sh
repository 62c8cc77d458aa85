#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars: their classes go to
# target/classes, their res/ folders go to aapt with the app's own, which writes R for the app and
# every library package and the resource apk that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
rm -rf "$target/aars-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aars-unpacked" "$target/generated-sources/r" "$target/classes"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aars-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [[ " ${packages[*]-} " == *" $package "* ]] || packages+=("$package")
  fi
done
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
