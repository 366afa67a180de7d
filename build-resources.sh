#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR, puts its classes.jar into the class output,
# and makes R (final ids) and the resource table with Debian's aapt from the app's and the AARs'
# resources. Arguments: the build directory, the class output directory, framework-res.apk.
set -e
out=$1 classes=$2 framework=$3
mkdir -p "$out/aar" "$out/generated-sources/r" "$classes"
res=() pkgs=()
for aar in "$out"/aars/*.aar; do
  d="$out/aar/$(basename "$aar" .aar)"
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -0 mp3 -0 ogg -0 wav -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
