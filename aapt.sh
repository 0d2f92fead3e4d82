#!/bin/bash
# Android build steps that Maven has no plug-in for, run by pom.xml with Capacitor's src/main:
# unpacks the AARs (classes into target/classes, res for aapt), compiles the resources with
# Debian's aapt, generates the libraries' R classes and points Robolectric at aapt's output.
set -e
cap=$1
t=target
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    for jar in "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then
        # Debian's aapt reads ids only as <item type="id">.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$d/res")
    fi
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A "$cap/assets" \
    -J $t/generated-sources/r -F $t/resources.apk --extra-packages "$pkgs"
# The app's own R is src/main/java/cd/zones/business/R.java; res/values/public.xml keeps its ids.
rm $t/generated-sources/r/cd/zones/business/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
