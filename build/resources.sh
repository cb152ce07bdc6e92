#!/usr/bin/env bash
# Links the app's res/ with the res/ of the main-scope AARs through aapt (Debian's aapt 10), the way the Android
# Gradle plugin would: R classes for the app's and the libraries' packages, and the resource APK that Robolectric
# loads. The two hand-kept R classes (com.albenia.capi, androidx.viewpager) stay; aapt's copies of them are dropped.
# Called by maven-antrun-plugin in the generate-sources phase, after build/aars.sh.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
libres=$target/aars/res gen=$target/generated-sources/r
rm -rf "$libres" "$gen"; mkdir -p "$libres" "$gen"
args=() packages=()
for aar in "$target"/aars/main/*/*.aar; do
  name=$(basename "$aar" .aar) dir=$libres/$name
  mkdir -p "$dir"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] || continue
  # aapt 1 reads neither <id name="x"/> (aapt2 syntax) nor android:lStar (API 31, newer than its framework).
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
    -e 's|android:lStar|android_lStar|g' {} +
  args+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res predates android:dataExtractionRules (API 31): aapt links a copy without it; Robolectric
# and a device read the manifest itself.
mkdir -p "$target/aapt"
sed 's|android:dataExtractionRules="[^"]*"||' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M "$target/aapt/AndroidManifest.xml" -I "$framework" -S "$base/src/main/res" "${args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/albenia/capi/R.java" "$gen/androidx/viewpager/R.java"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.albenia.capi
PROPS
