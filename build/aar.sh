#!/usr/bin/env bash
# Called by pom.xml at generate-sources with two lists: the main AARs and the test AARs.
# Unpacks each AAR, puts its jars' classes on the main or test class path, makes R and
# target/resources.ap_ from src/main/res and the main AARs' res with Debian's aapt, and tells
# Robolectric where that apk and the manifest are.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar/main $t/aar/test $t/gen $t/classes $t/test-classes/com/android/tools
res=() packages=()
for kind in main test; do
  [ $kind = main ] && aars=$1 out=$t/classes || aars=$2 out=$t/test-classes
  for aar in $aars; do
    dir=$t/aar/$kind/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $kind = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    # aapt v1 knows neither <id name=".."/> nor API 31's android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
