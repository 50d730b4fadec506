#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven lists (their classes into target/classes,
# or target/test-classes for test-only ones), then makes R and the resource APK with Debian's aapt.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes $t/tmp $t/generated-sources/r
res=(-S src/main/res)
packages=
for aar in $(tr ':' ' ' < $t/test-aars.txt); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/test-classes
  if grep -q "$aar" $t/aars.txt; then
    out=$t/classes
    [ -n "$(ls "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "${packages#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
