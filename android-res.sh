#!/bin/bash
# Unpacks the AAR libraries that Maven copied to target/aars (their classes go to the class path), then runs
# Debian's aapt to make R for the app and the libraries and the resource apk that Robolectric loads.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=()
PKGS=()
for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $(find $T/aars/$scope -name '*.aar' 2>/dev/null | sort); do
        dir=$T/aar-unpacked/$scope-$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $out -x 'META-INF/*'
        done
        if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt1 does not know the short <id name="x"/> form
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
            RES+=(-S "$dir/res")
            PKGS+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
    -I $FW --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.greendrivenew
PROPS
