#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# (copy-dependencies) has copied every AAR to target/aar/main/<artifactId>-<version>.aar
# (compile/runtime scope) and target/aar/test/<artifactId>-<version>.aar (test scope).
#   0. unzip each AAR next to itself: target/aar/{main,test}/<artifactId>-<version>/
#   1. AAR classes.jar (+ libs/*.jar) -> target/classes  (test AARs -> target/test-classes),
#      so javac, surefire and Robolectric all see them.
#   2. aapt: app res + every AAR's res -> target/generated-sources/r/**/R.java (app package and
#      every AAR package that has an R.txt) and target/resources.ap_ (binary resources for Robolectric).
# Usage: android-prepare.sh BASEDIR BUILDDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1; build=$2; fw=$3

command -v aapt >/dev/null || { echo "android-prepare: aapt not found; apt-get install aapt android-framework-res (or .ci/run)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prepare: unzip not found; apt-get install unzip" >&2; exit 1; }
[ -f "$fw" ] || { echo "android-prepare: $fw missing; apt-get install android-framework-res (or .ci/run)" >&2; exit 1; }

unpack_aars() {  # $1 = dir holding *.aar files
  local a d
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$a" -d "$d"; fi
  done
}
unpack_aars "$build/aar/main"
unpack_aars "$build/aar/test"

extract_classes() {  # $1 = unpacked AAR dir, $2 = destination class dir
  mkdir -p "$2"
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"   # the jars' manifests are of no use to us
}

res_args=(-S "$base/src/main/res")   # app res first: leftmost -S wins, the rest are overlays
pkgs=()
for d in "$build"/aar/main/*/; do
  d=${d%/}
  extract_classes "$d" "$build/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # an AAR whose R.txt is non-empty needs its own <package>.R class
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
for d in "$build"/aar/test/*/; do
  [ -d "$d" ] && extract_classes "${d%/}" "$build/test-classes"
done

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi

rm -rf "$build/generated-sources/r"
mkdir -p "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$fw" \
  "${extra[@]}" \
  -J "$build/generated-sources/r" \
  -F "$build/resources.ap_"
echo "android-prepare: R for ${#pkgs[@]} AAR package(s) + app; $(( ${#res_args[@]} / 2 )) res dir(s); wrote $build/resources.ap_"
