#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (pom.xml runs it after copy-dependencies):
# unpacks the AARs and puts their classes on the class paths, links the app's, Capacitor's and
# the AARs' res/ with Debian's aapt into target/resources.ap_ (assets included), generates the
# library R classes, writes the test_config.properties that Robolectric reads, and makes the
# directory stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
T=$top/target
CAP=$top/node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/gen" "$T/assets"
mkdir -p "$T/aar" "$T/gen" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"
res=()
packages=com.getcapacitor.android
for aar in "$T"/aar-main/*.aar "$T"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/classes
    if [[ $aar == */aar-test/* ]]; then
        [ -e "$T/aar-main/$name.aar" ] && continue
        out=$T/test-classes
    fi
    d=$T/aar/$name
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$d/res" ] && [ "$out" = "$T/classes" ]; then
        # aapt of framework-res API 29 knows neither <id name=.../>, android:lStar nor -v3N folders.
        rm -rf "$d"/res/*-v3[0-9]
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$d/res")
        packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    fi
done

cp -r "$top/src/main/assets/." "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
    -S "$top/src/main/res" -S "$CAP/res" "${res[@]}" -A "$T/assets" -I "$FRAMEWORK" \
    -J "$T/gen" -F "$T/resources.ap_" --extra-packages "$packages" --non-constant-id
# The app keeps its own R.java.
rm "$T/gen/com/velnoto/staff/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.velnoto.staff
EOF

# The directory stand-in's key and certificate, for the directory's host (stubs/DirectoryServer).
rm -f "$T/directory.p12"
keytool -genkeypair -alias directory -keyalg RSA -validity 30 -dname CN=hub.shop.example \
    -ext SAN=dns:hub.shop.example -keystore "$T/directory.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
