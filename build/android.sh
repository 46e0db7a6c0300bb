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
        # The library's own resources, so that its R class exists (linked below with the app's).
        if unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$tmp" 2>/dev/null && [ -d "$tmp/res" ]; then
            lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
            aapt2 compile --dir "$tmp/res" -o "$target/aar-res/$lib.zip" && aar_packages="$aar_packages:$lib"
        fi
        rm -rf "$tmp"
    done
}
aar_packages=""
rm -rf "$target/aar-res"; mkdir -p "$target/aar-res"
for scope in compile runtime provided system; do
    [ -d "$target/aars/$scope" ] && unpack "$target/aars/$scope" "$target/classes"
done
[ -d "$target/aars/test" ] && unpack "$target/aars/test" "$target/test-classes"

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
rm -f "$target/res-compiled.zip"
aapt2 compile --dir "$base/src/main/res" -o "$target/res-compiled.zip"
# --warn-manifest-validation: this aapt2 (2.19) does not know newer manifest elements such as <queries>.
aar_res=(); for z in "$target"/aar-res/*.zip; do [ -e "$z" ] && aar_res+=(-R "$z"); done
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay --warn-manifest-validation \
    --java "$target/generated-sources/r" ${aar_packages:+--extra-packages "${aar_packages#:}"} -o "$target/res.apk" "$target/res-compiled.zip" "${aar_res[@]}"
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/res.apk
android_custom_package=$package
PROPS

# Stand-in server TLS (tests and the start): one key pair whose certificate names, as DNS SANs, every
# host the code calls over https; the trust store is the JDK's CAs plus that certificate. Made again
# only when the host list changes.
tls="$target/stub-tls"
mkdir -p "$tls"
hosts=$( { grep -rhoE 'https://[A-Za-z0-9.-]+' "$base/src/main/java" | sed 's#https://##';
           grep -rhoE '"[a-z0-9-]+(\.[a-z0-9-]+)+\.(example|com)"' "$base/src/main/java" | tr -d '"'; } | sort -u)
if [ ! -f "$tls/truststore.jks" ] || [ "$hosts" != "$(cat "$tls/hosts.txt" 2>/dev/null)" ]; then
    rm -f "$tls/server.p12" "$tls/server.crt" "$tls/truststore.jks"
    san="dns:localhost,ip:127.0.0.1"
    for h in $hosts; do san="$san,dns:$h"; done
    keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub.server" \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$tls/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -rfc -alias stub -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.crt" >/dev/null
    java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
    keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
        -destkeystore "$tls/truststore.jks" -deststoretype JKS -deststorepass changeit >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$tls/server.crt" -keystore "$tls/truststore.jks" \
        -storepass changeit >/dev/null
    echo "$hosts" > "$tls/hosts.txt"
fi

# Stand-in for the SDK's native library (stubs/native), found through java.library.path.
command -v gcc >/dev/null || { echo "missing gcc: apt-get install gcc" >&2; exit 1; }
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libm4399OperateSDKNative.so" "$base"/stubs/native/*.c
