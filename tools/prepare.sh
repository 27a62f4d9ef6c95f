#!/usr/bin/env bash
# Android build steps Maven has no plugin for (see README):
# jetify the support-library AARs, unzip every AAR, put their classes in target/classes,
# link all resources with aapt into target/resources.ap_ and write R for the app and each library.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="${1:-$root/target}"
aars="$target/aars"
out="$target/aar"
classes="$target/classes"
rdir="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$root/src/main/AndroidManifest.xml"
mkdir -p "$out" "$classes" "$rdir" "$target/jetified"

# Built against android.support.*: rewritten to androidx
for name in ucrop ultraviewpager colorpicker; do
    if [ ! -f "$target/jetified/$name.aar" ] || [ "$aars/$name.aar" -nt "$target/jetified/$name.aar" ]; then
        java -cp "$target/jetifier/*" "$root/tools/Jetify.java" "$aars/$name.aar" "$target/jetified/$name.aar"
    fi
done

res=(-S "$root/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$target/jetified/$name.aar" ] && aar="$target/jetified/$name.aar"
    dir="$out/$name"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        touch "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" -I "$framework" \
    -J "$rdir" --extra-packages "$extra" -F "$target/resources.ap_"

# Robolectric finds the linked resources and the manifest through this file
mkdir -p "$classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$manifest" \
    > "$classes/com/android/tools/test_config.properties"
