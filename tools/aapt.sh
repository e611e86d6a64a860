#!/usr/bin/env bash
# Unpacks the support AARs onto the class path and makes R with Debian's aapt.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
res_args=()
packages="com.dalvero.library"
for scope in main test; do
    out="$target/classes"
    [ "$scope" = test ] && out="$target/test-aar-classes"
    mkdir -p "$out"
    while IFS= read -r aar; do
        dir="$target/aars/unpacked/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-6)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)"
            fi
        fi
    done < <(find "$target/aars/$scope" -name '*.aar' 2>/dev/null | sort)
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
