#!/usr/bin/env bash
# Run by the build from target/aar, where the AARs were gathered: explodes them onto the class
# paths (Robolectric's androidx.test ones onto the tests'), then has aapt make R and the
# resource apk that Robolectric loads. Arguments: the project folder, framework-res.apk.
set -e
base=$1
for a in *.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
for d in */; do
  out=../classes
  case $d in androidx.test.*) out=../test-classes;; esac
  mkdir -p $out
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out -x 'META-INF/*'; done
done
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$2" \
  -S "$base/src/main/res" -S com.android.support.appcompat-v7-28.0.0/res \
  -S com.android.support.coordinatorlayout-28.0.0/res -S androidx.core.core-1.6.0/res \
  -A "$base/src/main/assets" \
  --extra-packages com.telvator.bfglib:androidx.core:android.support.compat:android.support.v7.appcompat:android.support.coordinatorlayout \
  -J ../generated-sources/r -F ../resources.ap_
