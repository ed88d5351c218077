#!/bin/bash
# Puts the unpacked AARs' classes on the class path and compiles the app's and the AARs' resources
# with Debian's aapt into R.java files and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res
for a in $T/aar/*.aar; do
  rm -rf "${a%.aar}" && unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "${a%.aar}" 2>/dev/null || true
done
for d in $T/aar/*/; do
  name=$(basename "$d")
  dest=$T/classes
  [ "$name" = monitor ] && dest=$T/test-classes
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $dest && rm -rf $dest/META-INF
  done
done
args=()
pkgs=()
for d in $T/aar/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf $T/aar-res/$name && cp -r "$d/res" $T/aar-res/$name
    find $T/aar-res/$name -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    args+=(-S $T/aar-res/$name)
    pkgs+=($(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# The framework of Debian's aapt (API 29) has no "microphone" service type; Robolectric reads the real manifest.
sed 's/foregroundServiceType="microphone"/foregroundServiceType="phoneCall"/' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m -M $T/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
