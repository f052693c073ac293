#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths and
# runs Debian's aapt to make R classes and the resources.ap_ that Robolectric loads.
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1 folder of copied AARs, $2 where their classes go
  local aar dir
  mkdir -p "$2"
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      # aapt 1 does not know the <id name="x"/> shorthand
      if [ -d "$dir/res/values" ]; then
        sed -i -E 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' "$dir"/res/values*/*.xml
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # Kotlin needs META-INF/*.kotlin_module to find the libraries' top-level functions
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2" && { unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$2" || true; }
    done
    echo "$dir"
  done
}

main=$(unpack "$target/aars" "$target/classes")
unpack "$target/test-aars" "$target/test-classes" >/dev/null

res_args=(-S "$root/src/main/res")
packages=com.oplus.appbooster.base
for dir in $main; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

mkdir -p "$target/generated-sources/r" "$root/src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
