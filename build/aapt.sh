#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied, puts their classes where javac
# and surefire see them, and compiles all resources with Debian's aapt into R.java and resources.ap_.
set -euo pipefail
base=$1 target=$2 framework=$3
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/res" "$target/tmp"
res_args=() packages=()
for kind in main test; do
    out=$target/classes; [ $kind = test ] && out=$target/test-classes
    for aar in "$target"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        if [ $kind = main ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -I "$framework" --extra-packages "$extra" -F "$target/res/resources.ap_"
