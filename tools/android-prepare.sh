#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each .aar's classes.jar onto the
# class path, generates R for the app and the libraries with Debian's aapt, and writes
# the binary resource table and the config that Robolectric loads.
set -euo pipefail
base=$1; target=$base/target
aars=$target/aars; work=$target/aar
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(); pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # material's clock and time picker layouts need constraintlayout, which aapt cannot read
    rm -f "$dir"/res/layout*/material_clock*.xml "$dir"/res/layout*/material_time*.xml \
          "$dir"/res/layout*/material_timepicker*.xml "$dir"/res/layout*/material_textinput_timepicker.xml "$dir"/res/layout*/material_radial_view_group.xml
    # aapt knows <item type="id">, not the newer <id> tag
    # and no attributes newer than its framework-res.apk (android:lStar)
    [ -d "$dir/res/values" ] && sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' "$dir"/res/values/*.xml
    out=$target/classes; case $name in app-testing*|monitor*|espresso*) out=$target/test-classes;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out"; fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=io.raldelor.bimmerlink
PROPS
