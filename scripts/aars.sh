#!/usr/bin/env bash
# Takes apart the AARs that Maven copied: classes into the class output, res/ patched for
# Debian's aapt, then aapt builds R.java and the resource package that Robolectric loads.
# Usage: aars.sh AAR_DIR CLASSES_DIR GEN_DIR RESOURCES_AP_ MANIFEST RES_DIR ASSETS_DIR
set -euo pipefail
shopt -s nullglob
aars=$1 classes=$2 gen=$3 apk=$4 manifest=$5 res=$6 assets=$7
work=$aars/unpacked
rm -rf "$work" "$gen" && mkdir -p "$work" "$gen" "$classes"
sargs=(-S "$res") pkgs=()
for aar in "$aars"/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt (API 29) rejects <id name=.../>, formats on android: attrs, and android:lStar
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#(<attr )format="[^"]*"[[:space:]]+(name="android:)#\1\2#g' \
      -e 's#name="android:lStar"[[:space:]]*/>#name="android_lStar" format="float"/>#g' {} +
    sargs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n -E '/[[:space:]]package="/{s/.*[[:space:]]package="([^"]+)".*/\1/p;q}' "$dir/AndroidManifest.xml")")
  fi
done
aargs=()
[ -d "$assets" ] && aargs=(-A "$assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${sargs[@]}" "${aargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$apk"
