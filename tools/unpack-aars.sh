#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar
# (app) and target/aar-test (test only), puts their classes on the class paths, and runs aapt to
# make R (app and AAR packages) and target/resources.ap_ for Robolectric.
set -euo pipefail
target="$1"
framework="$2"
cd "$(dirname "$0")/.."
rm -rf "$target/aar-unpacked" "$target/aar-classes" "$target/aar-test-classes"
mkdir -p "$target/aar-unpacked" "$target/aar-classes" "$target/aar-test-classes" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
: > "$target/aar-res-dirs.txt"
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$aar" in
    "$target"/aar-test/*) classes="$target/aar-test-classes" ;;
    *)
      classes="$target/aar-classes"
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        echo "$dir/res" >> "$target/aar-res-dirs.txt"
      fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
      ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/libs" ]; then
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; done
  fi
done
cp -r "$target/aar-classes/." "$target/classes/"
extra=$(IFS=:; echo "${packages[*]}")
echo "$extra" > "$target/aar-packages.txt"
echo "$(cat "$target/cp-jars.txt"):$target/aar-classes:$target/aar-test-classes" > "$target/cp.txt"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $([ -d src/main/assets ] && echo "-A src/main/assets") -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
