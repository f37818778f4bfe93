#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the androidx aars, puts their classes on
# the main and test class paths, runs Debian's aapt for R and the resource apk, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
target=$1 main_aars=$2 test_aars=$3
framework=/usr/share/android-framework-res/framework-res.apk
res=() packages=()
rm -rf "$target/aar"
mkdir -p "$target/tmp" "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for kind in main test; do
    if [ $kind = main ]; then list=$main_aars out=$target/classes; else list=$test_aars out=$target/test-classes; fi
    for aar in $list; do
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        [ $kind = main ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=mjw.remotecs2
PROPS
