#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource package with aapt.
# Called by Maven (pom.xml, generate-sources): aar.sh AAR_DIR CLASSES_DIR R_DIR RESOURCE_APK FRAMEWORK_RES
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
root=$(cd "$(dirname "$0")/.." && pwd)
unpacked="$aars/unpacked"
mkdir -p "$unpacked" "$classes" "$rdir"
res_args=(-S "$root/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
    -I "$framework" -J "$rdir" -F "$apk" --extra-packages "$extra"
