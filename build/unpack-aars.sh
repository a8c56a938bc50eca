#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies left in target/aars: classes (and libs/*.jar) into
# target/classes, the rest under target/aar/<name>/ for aapt. Rewrites the two things that
# Debian's aapt 10 rejects (AAPT2's short <id name=""/>, the API-31 android:lStar attribute).
set -euo pipefail
cd "$1"
rm -rf target/aar
mkdir -p target/classes target/aar
for aar in target/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  for jar in "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  fi
done
