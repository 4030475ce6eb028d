#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, resources
# beside them) and has Debian's aapt build R and the resource apk that Robolectric reads.
set -e
T=target
mkdir -p $T/classes $T/aar-res ${R_OUT:-$T/generated-sources/r}
RES=""
PKGS=""
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes || true
  fi
  if [ -d "$dir/res" ]; then
    RES="$RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$pkg"
  fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk $ASSETS \
  -J ${R_OUT:-$T/generated-sources/r} -F ${APK:-$T/bshop.apk} --extra-packages "$PKGS"
