#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to target/aar/<scope>/<artifactId>.aar
# into class files on Maven's class paths and an aapt (v1) build of the merged resources.
#   compile/runtime-scope AAR classes -> target/classes      (compile + test class path)
#   test-scope AAR classes           -> target/test-classes (test class path only)
#   aapt: R.java for the app and every library package -> target/generated-sources/r
#         resources APK (resources.arsc + compiled res + binary manifest) -> target/android/resources.ap_
set -euo pipefail
BASE="${1:?project basedir}"
T="${2:-$BASE/target}"
AAR="$T/aar"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$T/classes" "$T/test-classes" "$T/android" "$T/generated-sources/r"
RES_ARGS=()
PKGS=()
for scope in compile runtime test; do
  [ -d "$AAR/$scope" ] || continue
  for a in "$AAR/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    if [ ! -f "$d/.unpacked" ] || [ "$a" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
      # Rewrite, in our unpacked copy, what aapt v1 (API-29 framework) rejects in AAR values:
      #  <id name="x"/>                            -> <item type="id" name="x"/>
      #  <attr format=".." name="android:x"/>       -> <attr name="android:x"/>   (constraintlayout 2.x)
      #  <attr name="android:lStar"/> (API 31 attr) -> app attr android_lStar, so that the field
      #      R.styleable.ColorStateListItem_android_lStar still exists (core >= 1.7)
      if [ -d "$d/res" ]; then
        grep -rlE '<id name=|<attr format="[^"]*" name="android:|android:lStar' "$d/res" | while read -r f; do
          sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g;
                     s#<attr format="[^"]*" name="android:#<attr name="android:#g;
                     s#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' "$f"
        done || true
      fi
      touch "$d/.unpacked"
    fi
    if [ "$scope" = test ]; then dest="$T/test-classes"; else dest="$T/classes"; fi
    # META-INF left out so that no manifest or signature of an AAR lands in our output
    [ ! -f "$d/classes.jar" ] || unzip -qqo "$d/classes.jar" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qqo "$j" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; }; done
    [ "$scope" = test ] && continue
    [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
    # a library package needs its own R class when its R.txt is not empty
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && PKGS+=("$p")
    fi
  done
done
PKGS+=(com.facebook)  # PrivacyCenterActivity reads com.facebook.R.style
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
echo "aapt: ${#RES_ARGS[@]} library res args, extra packages: $EXTRA"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/android/resources.ap_"
