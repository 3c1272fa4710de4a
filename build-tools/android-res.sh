#!/usr/bin/env bash
# Android resource step for a Maven-only build (called by exec-maven-plugin in the initialize phase,
# after maven-dependency-plugin copied the AAR files to $BUILD_DIR/aar/{main,all}).
#
#  1. explodes every AAR; puts the classes.jar (and libs/*.jar) contents of compile/runtime AARs into
#     target/classes and of test-only AARs (e.g. androidx.test:monitor) into target/test-classes, so
#     kotlinc, kapt, javac and surefire see them (Maven never puts an .aar on a class path);
#  2. patches library res/ for aapt v1 (see fix_res);
#  3. links app res + all library res with Debian's aapt (v1) against framework-res.apk (API 29):
#     R.java for the app package, $EXTRA_PACKAGES and every library package -> target/generated-sources/r
#     (compiled at once by javac into target/classes), binary resources -> target/android/resources.ap_;
#  4. copies the app manifest (no library component needs merging: Firebase is a stand-in) and the assets;
#  5. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
#
# Needs: bash, unzip, javac (JDK 11+), aapt + framework-res.apk (apt-get install -y aapt android-framework-res)
set -euo pipefail

: "${PROJECT_DIR:?}" "${BUILD_DIR:?}" "${APP_PACKAGE:?}"
EXTRA_PACKAGES=${EXTRA_PACKAGES:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
SRC_MAIN=${SRC_MAIN:-$PROJECT_DIR/src/main}

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: needs $AAPT and $FRAMEWORK_RES: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

AAR_MAIN=$BUILD_DIR/aar/main
AAR_ALL=$BUILD_DIR/aar/all
EXPLODED=$BUILD_DIR/aar/exploded
CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/test-classes
GEN_R=$BUILD_DIR/generated-sources/r
OUT=$BUILD_DIR/android

# Skip everything when nothing changed since the last run (the AAR set, res/, manifest, assets, this script).
STAMP=$OUT/.inputs
inputs_digest() {
  {
    ls "$AAR_MAIN" "$AAR_ALL" 2>/dev/null   # names carry the versions
    find "$SRC_MAIN/res" "$SRC_MAIN/assets" "$SRC_MAIN/AndroidManifest.xml" -type f -printf '%p %s %T@\n' 2>/dev/null | sort
    cat "$0"
    echo "$APP_PACKAGE $EXTRA_PACKAGES $FRAMEWORK_RES"
  } | md5sum | cut -d' ' -f1
}
DIGEST=$(inputs_digest)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$DIGEST" ] && [ -d "$CLASSES/androidx" ] \
   && [ -f "$TEST_CLASSES/com/android/tools/test_config.properties" ]; then
  echo "android-res.sh: up to date"
  exit 0
fi

rm -rf "$EXPLODED" "$GEN_R" "$OUT"
mkdir -p "$EXPLODED" "$GEN_R" "$OUT/assets" "$CLASSES" "$TEST_CLASSES/com/android/tools"

# aapt v1 (Debian, platform 10) rejects some things that aapt2 accepts in newer AARs.
fix_res() {
  local res=$1
  # <id name="x"/> is aapt2-only: aapt1 wants <item type="id" name="x"/>.
  # <attr name="android:foo" format="..."/> inside declare-styleable: aapt1 sees a redefinition of a
  # framework attribute ("Attribute android:alpha has already been defined"); drop the format.
  find "$res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  # aapt1 does not allow a forward reference @id/x before @+id/x in the same layout (aapt2 does).
  find "$res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

res_args=()
packages=()
[ -n "$EXTRA_PACKAGES" ] && IFS=':, ' read -r -a packages <<< "$EXTRA_PACKAGES"

count_main=0; count_test=0
for aar in "$AAR_ALL"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$EXPLODED/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$AAR_MAIN/$name.aar" ]; then dest=$CLASSES; count_main=$((count_main + 1))
  else dest=$TEST_CLASSES; count_test=$((count_test + 1)); fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
  done
  # only main AARs contribute resources and assets
  [ "$dest" = "$CLASSES" ] || continue
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$OUT/assets/"
  if [ -d "$dir/res" ]; then
    fix_res "$dir/res"
    res_args+=(-S "$dir/res")
  fi
  # a library needs its own R class when it has symbols (R.txt not empty)
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(manifest_package "$dir/AndroidManifest.xml")")
  fi
done
echo "android-res.sh: $count_main main AARs -> target/classes, $count_test test-only AARs -> target/test-classes"

# app manifest + assets
[ -f "$SRC_MAIN/AndroidManifest.xml" ] || { echo "missing $SRC_MAIN/AndroidManifest.xml" >&2; exit 1; }
[ -d "$SRC_MAIN/assets" ] && cp -r "$SRC_MAIN/assets/." "$OUT/assets/"
cp "$SRC_MAIN/AndroidManifest.xml" "$OUT/AndroidManifest.xml"

app_res=()
if [ -d "$SRC_MAIN/res" ]; then
  # the app's own res is copied too, so that fix_res never touches src/
  mkdir -p "$OUT/app-res" && cp -r "$SRC_MAIN/res/." "$OUT/app-res/"
  fix_res "$OUT/app-res"
  app_res=(-S "$OUT/app-res")
fi

extra=$(printf '%s\n' "${packages[@]}" | grep -v -x -F "$APP_PACKAGE" | grep -v '^$' | sort -u | paste -sd: -)
# -S order = priority: app first, then libraries; --auto-add-overlay lets later dirs add resources.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${app_res[@]}" "${res_args[@]}" \
  -A "$OUT/assets" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra" \
  --output-text-symbols "$OUT" \
  -J "$GEN_R" \
  -F "$OUT/resources.ap_"
echo "android-res.sh: R.java for $APP_PACKAGE:$extra"

# Compile the R classes here, straight into target/classes: as sources they would be parsed again by kapt,
# kotlinc and javac (about 25 x 40,000 lines); as classes they cost one javac run of a few seconds.
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
find "$GEN_R" -name R.java > "$OUT/r-sources.txt"
"$JAVAC" -nowarn -encoding UTF-8 --release "${R_JAVA_RELEASE:-17}" -d "$CLASSES" "@$OUT/r-sources.txt"

cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "$DIGEST" > "$STAMP"
