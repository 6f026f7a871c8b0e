#!/usr/bin/env bash
# Unpacks the AARs that libs/pom.xml copied to $1/aar-files: their classes.jar and libs/*.jar go into
# $1/classes (each META-INF/*.kotlin_module renamed per AAR so none overwrites another); their res,
# staged with the rewrites that Debian's aapt 1 needs, and their manifest go to $1/aar/<name>.
set -euo pipefail
target=$1
classes=$target/classes
rm -rf "$target/aar"
mkdir -p "$classes/META-INF" "$target/aar"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  mkdir -p "$dir"
  unzip -qq -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || [ $? -eq 11 ]
    for module in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      unzip -p "$jar" "$module" > "$classes/META-INF/$name-$(basename "$module")"
    done
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither <id name=.../>, nor format= on re-declared android: attributes,
    # nor @id/ references to ids that a later file declares.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
done
