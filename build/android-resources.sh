#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class paths,
# and links the app's and the libraries' resources with Debian's aapt into target/resources.ap_.
# The app keeps its checked-in R.java (ids pinned by res/values/public.xml); the libraries' R
# classes are generated here and compiled into target/classes.
set -euo pipefail
framework_res="$1"
target=target
work="$target/aar"
gen="$target/generated-r"
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

unpack() { # $1 aar folder, $2 class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$work/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
    echo "$dir"
  done
}

res_args=()
packages=()
for dir in $(unpack "$target/aars/main" "$target/classes"); do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither aapt2's short id form nor android:lStar (API 31), which API 29's
    # framework-res lacks; the library's own lStar attribute stands in for the latter.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#android:lStar#lStar#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
unpack "$target/aars/test" "$target/test-classes" > /dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_args[@]}" \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
rm -f "$gen/com/lanrovel/app/R.java"
find "$gen" -name R.java > "$target/generated-r.txt"
javac -nowarn -d "$target/classes" @"$target/generated-r.txt"
