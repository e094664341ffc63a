#!/bin/sh
# Puts the AARs that Maven copied to target/aar on the class path (their classes.jar and
# libs/*.jar unpacked into target/classes), packages the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_ for Robolectric, and compiles the libraries' R classes.
# The app's own R is the hand-written src/main/java/com/ralletia/jawpressureble/R.java.
set -e
cd "$(dirname "$0")/.."
out=target/aar-unpacked
rm -rf "$out" target/gen
mkdir -p "$out" target/gen target/classes
res="-S src/main/res"
packages=""
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name="x"/> in values files nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res="$res -S $dir/res"
        packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
packages=$(echo $packages | tr ' ' '\n' | sort -u)
first=$(echo "$packages" | head -n 1)
extra=$(echo "$packages" | tail -n +2 | paste -sd: -)
# Debian's framework-res is API 29: it has no android:dataExtractionRules (API 31) for aapt to resolve.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f --auto-add-overlay -M target/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res \
    -F target/resources.ap_ -m -J target/gen --custom-package "$first" --extra-packages "$extra"
javac -nowarn -d target/classes $(find target/gen -name R.java)
