#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt 1 against Debian's framework-res.apk (API 29): writes R
# for the app and for each library with resources, the resource package, and the
# com/android/tools/test_config.properties that Robolectric's binary resource mode reads.
# Usage: aapt.sh <project root> <app module target> <libs module target>
set -euo pipefail
root=$1 target=$2 libs=$3
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
res=$target/app-res
rm -rf "$gen" "$res"
mkdir -p "$gen" "$res" "$target/test-classes/com/android/tools"
# aapt 1 has no res/navigation: graphs are staged as res/xml, and @navigation/ references follow them.
cp -r "$root/src/main/res/." "$res/"
graphs=()
if [ -d "$res/navigation" ]; then
  for f in "$res/navigation/"*.xml; do graphs+=("$(basename "$f" .xml)"); done
  mkdir -p "$res/xml"
  mv "$res/navigation/"* "$res/xml/"
  rmdir "$res/navigation"
  grep -rl '@navigation/' "$res" | xargs -r sed -i 's#@navigation/#@xml/#g'
fi
# aapt 1 wants ids declared before use: forward @id/ references become @+id/.
grep -rl '"@id/' "$res" | xargs -r sed -i 's#"@id/#"@+id/#g'
args=(-S "$res")
packages=()
for dir in "$libs"/aar/*/; do
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" --custom-package com.necam.mobilemeetings --extra-packages "$extra" \
  -A "$root/src/main/assets" -0 tflite -J "$gen" -F "$target/resources.ap_"
# The code names the graphs as R.navigation.*: an alias class of the staged R.xml ids.
if [ ${#graphs[@]} -gt 0 ]; then
  r=$gen/com/necam/mobilemeetings/R.java
  { sed '$d' "$r"; echo "    public static final class navigation {"
    for g in "${graphs[@]}"; do echo "        public static final int $g = xml.$g;"; done
    echo "    }"; echo "}"; } > "$r.new" && mv "$r.new" "$r"
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$res
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.necam.mobilemeetings
PROPS
