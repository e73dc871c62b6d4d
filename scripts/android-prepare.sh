#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, resources for aapt), runs Debian's aapt over the app's
# and the libraries' resources (R.java + res.ap_), and writes Robolectric's test_config.properties.
set -euo pipefail
base="$1"
cd "$base"
t=target
rm -rf "$t/aar" "$t/android/libres" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/android/libres" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
# Packages whose R the sources already hold (src/main/java/androidx/**/R.java)
own_r=" androidx.cardview androidx.lifecycle.viewmodel.ktx androidx.lifecycle.viewmodel.savedstate "
res_args=() packages=()
for aar in "$t"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    cp -r "$dir/res" "$t/android/libres/$name"
    # aapt v1 has no <id> tag
    find "$t/android/libres/$name" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$t/android/libres/$name")
    case "$own_r" in *" $pkg "*) ;; *) packages+=("$pkg");; esac
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/android/res.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/android/res.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=nl.daldevio.android.kitchen
PROPS
