#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the classpath, and runs Debian's aapt to make R (for the app and each
# library package) and target/resources.ap_, the resource package that Robolectric loads.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
t=$top/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S "$top/src/main/res")
pkgs=()
for f in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    # Robolectric's own AARs belong to the tests only.
    case "$d" in *monitor-*|*espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# Two library resource forms that aapt v1 rejects.
sed -i -E 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/' "$t"/aar/constraintlayout-*/res/values/values.xml
sed -i -E 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/' "$t"/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/gen" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.solvitix.karayab
PROPS
