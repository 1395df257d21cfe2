#!/usr/bin/env bash
# Run by Maven (pom.xml) with the build folder: puts the classes of every AAR in target/classes
# (Maven puts no AAR on a class path), then makes R and the resources APK with aapt.
set -eu
target=$1; S=(); P=
mkdir -p "$target/r"; cd "$target/aars"
for a in *.aar; do
    d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$target/classes"; fi
    if [ -d "$d/res" ]; then S+=(-S "$PWD/$d/res"); fi
    if [ -s "$d/R.txt" ]; then P+=:$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -d'"' -f2); fi
done
cd "$target/../src/main"
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res "${S[@]}" -A assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/r" -F "$target/resources.ap_" --extra-packages "${P#:}"
