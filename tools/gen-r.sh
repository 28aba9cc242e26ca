#!/usr/bin/env bash
# Generate the R classes of every unpacked AAR plus the app, and the resource
# package (.ap_) that Robolectric loads, with Debian's aapt (package "aapt").
# usage: gen-r.sh <project basedir> <build dir> <framework apk/jar for aapt -I>
set -euo pipefail
base=$1
target=$2
aars=$target/aars
gen=$target/generated-sources/r
framework=$3
manifest=$base/src/main/AndroidManifest.xml
appres=$base/src/main/res

command -v aapt >/dev/null || { echo "gen-r.sh: aapt missing (apt-get install aapt)" >&2; exit 1; }
rm -rf "$gen"
mkdir -p "$gen"

# 1. unpack each AAR (copied by maven-dependency-plugin) and merge its classes into the class output dirs
for kind in main test; do
  case $kind in main) dest=$target/classes ;; test) dest=$target/test-classes ;; esac
  mkdir -p "$dest"
  for aar in "$aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$aars/$kind/x/$(basename "$aar" .aar)
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      # aapt2-only syntax that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        # an attribute newer than the API 29 framework that aapt links against
        find "$d/res" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
done

declare -A seen=()
pkgs=()
resargs=()
for d in "$aars"/main/x/*/ "$aars"/test/x/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -z "${seen[$pkg]:-}" ]; then seen[$pkg]=1; pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# attributes newer than the API 29 framework stay in the manifest that Robolectric reads,
# but not in the copy that aapt links
mkdir -p "$target/aapt"
sed '/android:dataExtractionRules=/d' "$manifest" > "$target/aapt/AndroidManifest.xml"

# app res first: the first -S wins, later ones are overlays (--auto-add-overlay adds what they define new)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/aapt/AndroidManifest.xml" -I "$framework" \
  -S "$appres" "${resargs[@]}" -A "$base/src/main/assets" \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/app.ap_"

# the app may commit its own R.java (fixed ids, pinned by res/values/public.xml): keep that one
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
app_r=${app_pkg//.//}/R.java
if [ -f "$base/src/main/java/$app_r" ]; then rm -f "$gen/$app_r"; fi

# Robolectric finds the app's manifest and resources through this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/app.ap_
PROPS
echo "gen-r.sh: ${#pkgs[@]} library packages, $(find "$gen" -name R.java | wc -l) R.java files"
