#!/usr/bin/env bash
# Android resource step of the Maven build (no Android SDK here): unpacks the AAR dependencies,
# merges their manifests into the app's, links the resources with Debian's aapt and compiles R.
set -euo pipefail
base=$1 target=$2
app_pkg=com.lorlazo.app1389
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_dirs=(-S "$base/src/main/res")
packages=(com.zenrirex.rblibv2)
children=""
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
    # androidx res redefines support-compat's attributes with other formats: its classes stay, its res does not.
    if [[ $name != androidx.* ]] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    children+=$(awk '/<application/{s=/\/>/?0:(/>/?2:1);next} s==1{s=/\/>/?0:(/>/?2:1);next} s==2&&/<\/application>/{s=0;next} s==2' "$dir/AndroidManifest.xml")
    children+=$'\n'
done

# Manifest merge: the libraries' <application> children go in front of the app's </application>.
CHILDREN="${children//\$\{applicationId\}/$app_pkg}" awk '/<\/application>/{print ENVIRON["CHILDREN"]} {print}' \
    "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" "${res_dirs[@]}" \
    -A "$base/src/main/assets" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

javac -nowarn -encoding UTF-8 -d "$target/classes" $(find "$target/generated-sources/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
