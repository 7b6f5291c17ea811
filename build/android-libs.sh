#!/usr/bin/env bash
# Part of the Maven build (pom.xml calls it; it needs Debian's aapt and android-framework-res).
# Without an argument: unpacks the AARs that the dependency plugin copied to target/aar-files
# (classes.jar and libs/*.jar into target/classes; res/ kept for aapt, with the <id> tags aapt v1
# refuses rewritten as <item type="id">), then aapt compiles the app's res/ with theirs into the R
# classes (the app's, the foundation's and each library's package) and target/resources.ap_.
# With "test": unpacks the test AARs into target/test-libs and writes the test_config.properties
# with which Robolectric loads that resources apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
T=$base/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar-folder classes-folder
  for f in "$T/$1"/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}

if [ "${1:-}" = test ]; then
  mkdir -p "$T/test-libs/com/android/tools"
  unpack aar-files-test "$T/test-libs"
  cat > "$T/test-libs/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=net.bradalin.app
EOT
  exit 0
fi

mkdir -p "$T/classes" "$T/generated-sources/r" "$base/src/main/assets"
unpack aar-files "$T/classes"
res=() packages=(net.bradalin.android.foundation)
for f in "$T"/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
