#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (Maven puts none on a class path) and makes R
# and the resource package with Debian's aapt. Called by the pom in generate-sources.
# Usage: bash build/resources.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/aar-test-classes $t/generated-sources/r

res_args=() packages=()
for aar in $t/aar/main/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in $t/aar/test/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/aar-test-classes -x 'META-INF/*'
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I "$framework" -J $t/generated-sources/r -F $t/app.ap_
