#!/usr/bin/env bash
# Android part of the Maven build (exec-maven-plugin, generate-sources):
#  1. unzips each AAR that maven-dependency-plugin copied to target/aar-files/{main,test}/ and puts its
#     classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test);
#  2. packages the app's res/ and every AAR's res/ with Debian's aapt into target/android/resources.ap_
#     (Robolectric's android_resource_apk) and writes one R.java per library package into
#     target/generated-sources/aapt, with the ids of that table; the app's own R.java stays in src/main/java
#     (res/values/public.xml pins its ids);
#  3. adds src/main/assets to the .ap_ with directory entries, so that AssetManager.list("agents") lists the
#     agent folders, as on a device.
set -euo pipefail
BASEDIR=${1:?usage: android-resources.sh BASEDIR BUILDDIR}
BUILD=${2:?usage: android-resources.sh BASEDIR BUILDDIR}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=$BUILD/android
GEN=$BUILD/generated-sources/aapt

for tool in unzip aapt jar; do
  command -v "$tool" >/dev/null || { echo "android-resources.sh: '$tool' not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-resources.sh: $FRAMEWORK missing (apt-get install -y android-framework-res)" >&2; exit 1; }

rm -rf "$BUILD/aar" "$OUT" "$GEN"
mkdir -p "$OUT" "$GEN"
res_args=()
pkgs=()
for scope in main test; do
  classes=$BUILD/classes; [ "$scope" = test ] && classes=$BUILD/test-classes
  mkdir -p "$classes"
  for aar in "$BUILD/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$BUILD/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 rejects aapt2's <id name="x"/> shorthand, and Debian's framework-res (API 29) lacks
      # android:lStar (API 31)
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -F "$OUT/resources.ap_" \
  -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$GEN/com/ixririo/agentsquare/R.java"
jar uf "$OUT/resources.ap_" -C "$BASEDIR/src/main" assets
