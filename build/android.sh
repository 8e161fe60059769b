#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by maven-antrun-plugin from the project root.
#   main FRAMEWORK_RES: unpack the AARs of target/aars/main onto target/classes, run aapt over
#     src/main/res and every AAR's res (R ids pinned by res/values/public.xml), and compile the
#     library R classes. aapt's own R for the app and for androidx.recyclerview are dropped: the
#     hand-written ones in src/main/java are compiled instead.
#   test: unpack the test AARs onto target/test-classes and write Robolectric's test_config.
set -euo pipefail
T=$PWD/target

unpack() { # $1 = folder of copied AARs, $2 = where their classes go
    local aar dir
    for aar in $(find "$1" -name '*.aar' | sort); do
        dir=$T/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" "$2"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
        done
        echo "$dir"
    done
}

case "$1" in
main)
    gen=$T/generated-sources/aapt
    rm -rf "$gen" && mkdir -p "$gen" "$T/classes"
    args=() pkgs=()
    for dir in $(unpack "$T/aars/main" "$T/classes"); do
        [ -d "$dir/res" ] || continue
        # aapt1 does not know aapt2's <id name=".."/> in values files.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
    extra=$(IFS=:; echo "${pkgs[*]}")
    aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
        -I "$2" -S src/main/res "${args[@]}" --extra-packages "$extra" \
        -J "$gen" -F "$T/resources.ap_"
    rm -f "$gen/com/bribenex/magayvertv/R.java" "$gen/androidx/recyclerview/R.java"
    javac -nowarn -d "$T/classes" $(find "$gen" -name R.java)
    ;;
test)
    unpack "$T/aars/test" "$T/test-classes" > /dev/null
    mkdir -p "$T/test-classes/com/android/tools"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.bribenex.magayvertv
EOF
    ;;
esac
