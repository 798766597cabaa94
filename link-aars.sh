#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unzips the aars that copy-dependencies put in
# target/aars, puts their classes on the class paths (target/classes), links their res/ with the
# library's into R with Debian's aapt, tells Robolectric where the linked resources are, and makes
# the key of the stand-in server in stubs/, which is also the tests' trust store.
set -e
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=''; pk=''
for a in $T/aars/*/*.aar; do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $T/classes; fi
  done
  if [ -d $d/res ]; then
    # Debian's aapt (v1) rejects <id name="..."/> in values
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\)[^/]*/>|<item type="id" name=\1/>|g' {} +
    res="$res -S $d/res"
  fi
  pk="$pk $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
pk=$(echo $pk | tr ' ' '\n' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages $pk -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.telvetix.androidlib\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
if [ ! -f $T/stub-key.p12 ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost \
    -validity 3650 -storetype PKCS12 -keystore $T/stub-key.p12 -storepass changeit
fi
