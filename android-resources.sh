#!/usr/bin/env bash
# Called by pom.xml (generate-sources): puts the classes of the AARs that Maven copied into target/aar and
# target/test-aar on the class paths, makes R for the app and each library with Debian's aapt, and tells
# Robolectric where the manifest and the resource APK are.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x && mkdir -p aar-x gen classes test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar test-aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [[ $aar == test-aar/* ]]; then unzip -qo "$dir/classes.jar" -d test-classes; continue; fi
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    [ ! -s "$dir/R.txt" ] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.qualevel
EOF
