#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that Maven copied into target/aars, puts their
# classes on the main (and test) class path, and runs Debian's aapt over the app's and the
# libraries' resources. It writes the R classes and the resources apk with the test_config.properties
# through which Robolectric loads them.
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
gen=$target/generated-sources/r
config=$target/test-config
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$config/com/android/tools" "$aars/assets" "$aars/unpacked"

res_args=(-S src/main/res)
packages=()
# unpack DIR CLASSES: each AAR of DIR unzipped, its jars unzipped into CLASSES
unpack() {
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        out=$aars/unpacked/$(basename "$aar" .aar)
        if [ ! -d "$out" ] || [ "$aar" -nt "$out" ]; then
            rm -rf "$out"
            unzip -qo "$aar" -d "$out"
        fi
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        if [ "$2" = "$target/classes" ]; then
            if [ -n "$(ls -A "$out/res" 2>/dev/null)" ]; then res_args+=(-S "$out/res"); fi
            if [ -d "$out/assets" ]; then cp -r "$out/assets/." "$aars/assets/"; fi
            packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$aars/assets/"; fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" -A "$aars/assets" \
    --extra-packages "$extra" -J "$gen" -F "$config/resources.ap_"

cat > "$config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$config/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=pl.belvafen.smartptg
PROPS
