#!/bin/sh
# Unpacks the AARs from target/dependency into target/classes and builds the R classes and the
# resource apk (target/app.apk) that Robolectric reads, with Debian's aapt.
set -e
cd "$(dirname "$0")"
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res="-S src/main/res"
packages=""
for aar in target/dependency/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -f "$dir/res/values/values.xml" ]; then
        # aapt 10 knows neither <id name=.../> nor the API 31 attribute android:lStar.
        sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$dir/res/values/values.xml"
    fi
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J target/r -F target/app.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
