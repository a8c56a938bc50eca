#!/usr/bin/env bash
# Makes R.java (the app's and every AAR package's) and the resource apk with Debian's aapt.
set -euo pipefail
root="$1"
target="$root/target"
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
args=(-S "$root/src/main/res")
packages=()
for dir in "$root"/libs/main/target/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^app\.dalremex\.sapp$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$extra"
# android:lStar (0x0101055e) was dropped for aapt; core reads it through ColorStateListItem.
python3 - "$gen" <<'PY'
import pathlib, re, sys
for r in pathlib.Path(sys.argv[1]).rglob("R.java"):
    text = r.read_text()
    m = re.search(r"(ColorStateListItem=\{)([^}]*)\}", text)
    if not m or "0x0101055e" in m.group(2):
        continue
    ids = [x.strip() for x in m.group(2).split(",") if x.strip()]
    pos = sum(1 for x in ids if int(x, 16) < 0x0101055e)
    ids.insert(pos, "0x0101055e")
    text = text[:m.start(2)] + ", ".join(ids) + text[m.end(2):]
    def shift(f):
        i = int(f.group(2))
        return f"{f.group(1)}{i + 1 if i >= pos else i};"
    text = re.sub(r"(ColorStateListItem_\w+\s*=\s*)(\d+);", shift, text)
    text = text.replace("public static final int ColorStateListItem_android_alpha",
        f"public static final int ColorStateListItem_android_lStar={pos};\n        public static final int ColorStateListItem_android_alpha", 1)
    r.write_text(text)
PY
