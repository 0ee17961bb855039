#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom at generate-sources:
# the AARs that maven-dependency-plugin copied to target/aar/{main,test} are unpacked, their
# classes put on the class paths (target/classes, test-only ones in target/test-classes), and
# Debian's aapt packs the app's res/ with every AAR's res/ into target/resources.ap_ (the apk
# that Robolectric loads) and writes R for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
unpack() { # $1: the AAR, $2: where its classes go
    local d=$t/aar/x/$(basename "$1" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$1")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j" && rm -rf META-INF)
        done
    fi
    echo "$d"
}
for a in $t/aar/main/*.aar; do
    d=$(unpack "$a" $t/classes)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
for a in $t/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" $t/test-classes > /dev/null
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
# aapt writes a Manifest.java for the <permission>; the committed one is the one compiled.
find $t/generated-sources/r -name Manifest.java -delete
