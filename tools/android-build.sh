#!/usr/bin/env bash
# Runs in generate-sources: AAR classes onto the class path, the libraries' R classes and the resource apks
# (one per application id, each with its own runtime assets), Robolectric's config, and the native stand-ins.
# Args: <basedir> <target dir>
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.welvelix.android
FLAVOR_PKGS="com.welvelix.android.bionic com.sotc.android.daedalus"
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# 1. AAR classes: unzip into target/classes (main) and target/test-classes (test-only AARs)
mkdir -p "$T/classes" "$T/test-classes"
for kind in main test; do
  dest="$T/classes"; [ $kind = test ] && dest="$T/test-classes"
  for aar in "$T/aars/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'libs/*' 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  done
done

# 2. library res, rewritten for aapt v1: no android:lStar (API 31), <id name> as <item type="id">
RES_ARGS=(); PKGS=()
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
for d in "$T/aars/main"/*/; do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$name"
    RES_ARGS+=(-S "$T/aar-res/$name")
  fi
done
grep -rl 'android:lStar' "$T/aar-res" 2>/dev/null | xargs -r sed -i '/android:lStar/d'
grep -rl '<id name=' "$T/aar-res" 2>/dev/null | xargs -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)

# 3. runtime stand-ins: assets/<application id>/runtime.payload + runtime.sha256, native/libbbrecomp.so
[ -f "$BASE/tools/runtime-build.sh" ] && bash "$BASE/tools/runtime-build.sh" "$BASE" "$T"

# 4. one resource apk per application id. R stays in $APP_PKG (same inputs, same ids; res/values/public.xml
# pins the ids of src/main/java/com/welvelix/android/R.java). A flavor's manifest is a copy whose package is its
# application id, relative class names made absolute first.
mkdir -p "$T/generated-sources/r"
PROPS="android_custom_package=$APP_PKG"
for pkg in $APP_PKG $FLAVOR_PKGS; do
  manifest="$BASE/src/main/AndroidManifest.xml"; apk="$T/app-resources.ap_"; gen=()
  if [ "$pkg" = "$APP_PKG" ]; then
    gen=(-m -J "$T/generated-sources/r" --extra-packages "$EXTRA")
  else
    mkdir -p "$T/flavor-manifests/$pkg"; manifest="$T/flavor-manifests/$pkg/AndroidManifest.xml"; apk="$T/app-resources-$pkg.ap_"
    icon=ic_launcher; [ "$pkg" = com.sotc.android.daedalus ] && icon=sotc_launcher
    sed -e "s|package=\"$APP_PKG\"|package=\"$pkg\"|" -e "s|android:name=\"\.|android:name=\"$APP_PKG.|g" \
        -e "s|@mipmap/ic_launcher|@mipmap/$icon|" "$BASE/src/main/AndroidManifest.xml" > "$manifest"
  fi
  assets=(); [ -d "$T/assets/$pkg" ] && assets=(-A "$T/assets/$pkg")
  aapt package -f --auto-add-overlay --no-version-vectors -M "$manifest" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" "${assets[@]}" "${gen[@]}" -F "$apk"
  PROPS="$PROPS
android_merged_manifest.$pkg=$manifest
android_resource_apk.$pkg=$apk"
done
# R.java of the app itself is kept in src/main/java
rm -f "$T/generated-sources/r/com/welvelix/android/R.java"

# androidx.core bytecode reads R.styleable.ColorStateListItem_android_lStar, dropped above with the attribute:
# alias it to the app-namespace lStar index
CORE_R="$T/generated-sources/r/androidx/core/R.java"
if [ -f "$CORE_R" ] && ! grep -q 'ColorStateListItem_android_lStar' "$CORE_R"; then
  sed -i 's|^\( *public static final int ColorStateListItem_lStar = \)\([0-9]*\);|&\n        public static final int ColorStateListItem_android_lStar = \2;|' "$CORE_R"
fi

# 5. Robolectric build-system config
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/app-resources.ap_
$PROPS
PROPS

# 6. the native presenter stand-in, for the machine's own architecture
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
if [ -f "$BASE/stubs/native/gow3present.c" ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$BASE/stubs/native/gow3present.c" -o "$T/native/libgow3present.so"
fi
