#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after maven-dependency-plugin
# has copied every AAR dependency, transitive ones included, to target/aar/*.aar.
set -euo pipefail
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aar.sh: apt-get install aapt android-framework-res" >&2; exit 1; }
T=target M=src/main
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S $M/res) pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}/ && rm -rf "$d" && unzip -qo "$a" -d "$d"
  # The AAR's code goes next to the app's classes, on the compile and the test class path.
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  # Its res/ is compiled with the app's (as an overlay); its package gets an R class.
  if [ -d "$d"res ]; then res+=(-S "$d"res); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
# R.java for the app and each library package, and the resource apk that Robolectric loads.
aapt package -f -m --auto-add-overlay -M $M/AndroidManifest.xml "${res[@]}" -A $M/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
# Robolectric reads this from the test class path to find the manifest and the resource apk.
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/$M/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOT
