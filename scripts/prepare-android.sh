#!/usr/bin/env bash
# Build step run by Maven (generate-sources), from the project's root with the framework-res.apk
# to link against: unpacks the AARs that the dependency plugin copied to target/aar/<scope>,
# puts their classes into target/classes (compile) or target/test-classes (test), makes R and
# the resources apk with aapt, and tells Robolectric where the manifest and resources are.
set -e
framework_res="$1"
cd "$(dirname "$0")/.."
root=$PWD
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
for scope in compile test; do
    dest=target/classes
    [ $scope = test ] && dest=target/test-classes
    for aar in target/aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d $dest -x 'META-INF/*'
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S target/aar/compile/appcompat-v7/res \
    -I "$framework_res" --extra-packages android.support.v7.appcompat \
    -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.calrolia.forums\n' \
    "$root/src/main/AndroidManifest.xml" "$root/target/resources.ap_" \
    > target/test-classes/com/android/tools/test_config.properties
