#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies put in target/aar
# (target/aar-test: test-only ones) and makes R and target/resources.ap_ with Debian's aapt.
set -e
cd target
res=""; pkgs=""
for dir in aar aar-test; do
  out=classes; [ $dir = aar-test ] && out=test-classes
  mkdir -p $out
  for a in $dir/*.aar; do
    [ -e "$a" ] || continue
    x=unpacked/$(basename "$a" .aar)
    rm -rf "$x"; mkdir -p "$x"; unzip -qo "$a" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $out
    [ $dir = aar ] || continue
    [ -d "$x/res" ] && res="$res -S $x/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
