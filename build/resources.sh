#!/usr/bin/env bash
# The Android build steps that Maven lacks. Puts each AAR's classes.jar on the class path (unpacked
# into target/classes, or target/test-classes for test AARs), compiles src/main/res with every AAR's
# res/ through Debian's aapt into one resources apk, writes R.java for the app and for each library
# package that has resources, and points Robolectric at the apk and the manifest.
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.welmenex.mobiletv.Namaz
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=(-S src/main/res)
packages=()
unpack() { # $1: folder of AARs, $2: where their classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$unpacked/$(basename "$aar" .aar)
        [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
        [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$2"
        # The AndroidX AARs that android-job brings redefine the support library's attributes;
        # their classes are used, their resources are not.
        case $(basename "$dir") in androidx.*) continue;; esac
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

aapt_package() {
    aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
        -A src/main/assets -I "$framework" "$@"
}
aapt_package -F "$target/resources.apk"
# Debian's aapt writes one R.java per run, so each package gets a run of its own; the app's ids
# stay constants for its switch statements.
write_r() { # $1: package, then aapt options
    out=$gen/${1//.//}
    mkdir -p "$out"
    aapt_package -J "$out" --custom-package "$@"
}
write_r "$app_package"
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    write_r "$package" --non-constant-id
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=$app_package
PROPS
