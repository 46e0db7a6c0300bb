#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AAR dependencies on the class path
# and links src/main/res with the manifest into the resource apk that Robolectric reads.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
for tool in aapt2 unzip; do
    command -v "$tool" >/dev/null || { echo "missing $tool: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # unpack <aar dir> <classes dir>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        tmp=$(mktemp -d)
        unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || true
        [ -f "$tmp/classes.jar" ] && unzip -qq -o "$tmp/classes.jar" -d "$2"
        rm -rf "$tmp"
    done
}
for scope in compile runtime provided system; do
    [ -d "$target/aars/$scope" ] && unpack "$target/aars/$scope" "$target/classes"
done
[ -d "$target/aars/test" ] && unpack "$target/aars/test" "$target/test-classes"

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
rm -f "$target/res-compiled.zip"
aapt2 compile --dir "$base/src/main/res" -o "$target/res-compiled.zip"
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    --java "$target/generated-sources/r" -o "$target/res.apk" "$target/res-compiled.zip"
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/res.apk
android_custom_package=$package
PROPS
