#!/usr/bin/env bash
# Makes R and target/resources.ap_ with aapt from src/main/res and every AAR's res,
# and puts each AAR's classes.jar on the class path (main AARs in target/classes,
# test AARs in target/test-classes).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res); pkgs=()
for kind in main test; do
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    if [ -f "$d/classes.jar" ]; then
      unzip -qo "$d/classes.jar" -d $out || [ $? -eq 1 ]
      rm -f $out/META-INF/MANIFEST.MF
    fi
    [ $kind = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ ${extra:+--extra-packages $extra}
