#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes into target/classes, and packages
# src/main/res with the AARs' res into target/resources.ap_ using Debian's aapt, for Robolectric
# (see src/test/resources/com/android/tools/test_config.properties).
# Usage: build-resources.sh <folder of copied AARs> <target folder>
set -e
aars="$(realpath "$1")"
target="$(realpath "$2")"
framework=/usr/share/android-framework-res/framework-res.apk
args=()
packages=()
mkdir -p "$target/classes" "$target/generated-sources/aapt"
for file in "$aars"/*.aar; do
    dir="${file%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$file")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt reads <id name=".."/> only in its <item type="id" .../> form
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    --auto-add-overlay ${extra:+--extra-packages "$extra"} -I "$framework" \
    -A src/main/assets -F "$target/resources.ap_" -J "$target/generated-sources/aapt"
# aapt writes no folder entries; Robolectric's AssetManager.list needs them to report the folders
# under assets/www, so that MainActivity's copy recreates them
(cd src/main && jar ufM "$target/resources.ap_" assets)
# the committed com.ixnotec.bc.R holds the ids the code uses; res/values/public.xml pins them
cp "$target/generated-sources/aapt/com/ixnotec/bc/R.java" "$target/R.generated.txt"
rm -f "$target/generated-sources/aapt/com/ixnotec/bc/R.java"
