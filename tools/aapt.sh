#!/usr/bin/env bash
# Compile app + library (AAR) resources with aapt 1 into target/resources.ap_ and R.java for every package.
# usage: aapt.sh <basedir> <builddir>
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
GEN=$OUT/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
# extract every copied AAR next to itself (foo-1.0.aar -> foo-1.0/), only when the AAR is newer
while IFS= read -r aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    if [ -d "$d/res" ]; then
      # aapt 1 predates the <id name=".."/> shorthand used by AAPT2-built AARs
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # android:lStar (API 31) is unknown to the API 29 framework-res.apk that aapt links against
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    fi
    touch "$d"
  fi
done < <(find "$OUT/aars" -name '*.aar')
resargs=(-S "$BASE/src/main/res"); pkgs=()
while IFS= read -r man; do
  dir=$(dirname "$man")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ]; then resargs+=(-S "$dir/res"); fi
done < <(find "$OUT/aars/main" -name AndroidManifest.xml | sort)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$BASE/src/main/AndroidManifest.xml" "${resargs[@]}" -I "$FRAMEWORK" \
  -J "$GEN" -F "$OUT/resources.ap_"
# the app's own R.java is checked in under src/main/java, with the ids pinned in res/values/public.xml
rm -f "$GEN/com/peldevel/nextwork/R.java"
# keep androidx.core's compiled code linking: alias the dropped styleable index to the app-namespace lStar
CORE_R=$GEN/androidx/core/R.java
if [ -f "$CORE_R" ] && ! grep -q ColorStateListItem_android_lStar "$CORE_R"; then
  sed -i -E 's#(public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1\n        public static \2int ColorStateListItem_android_lStar = \3;#' "$CORE_R"
fi
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, ${#resargs[@]} -S args"
