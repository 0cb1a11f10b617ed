#!/usr/bin/env bash
# Compile app + AAR resources with Debian's aapt (v1) into target/resources.ap_ and generate
# R.java for the app package and for every AAR package. Called by maven-antrun in generate-sources.
set -euo pipefail
B=${1:?basedir}; T=${2:?builddir}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] ||
  { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
# 1. unpack every AAR (copied by maven-dependency-plugin); its classes go to target/classes or test-classes
for scope in main test; do
  out="$T/classes"; [ $scope = test ] && out="$T/test-classes"
  mkdir -p "$out"
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  done
done
# 2. one resource apk for app res + all AAR res; R.java for the app and every AAR package
pkgs=(); res=()
for d in "$T"/aars/*/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] || continue
  # aapt v1 only knows the API 29 framework: strip android:lStar (API 31) from androidx.core
  { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/android:lStar/d'
  # aapt v1 rejects the short form <id name="x"/> ("Found tag id where item is expected")
  { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  res+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.hublab.vipvpn | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${res[@]}" -A "$B/src/main/assets" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar (stripped
# above): alias it to the library's own lStar attr so the field exists (no NoSuchFieldError at runtime)
grep -rl 'ColorStateListItem_lStar = ' "$T/generated-sources/r" | xargs -r sed -i \
  's/^\( *public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/'
echo "aapt: $T/resources.ap_ $(stat -c %s "$T/resources.ap_") bytes; R for $(echo "$extra" | tr ':' '\n' | wc -l) extra packages"
