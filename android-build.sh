#!/bin/sh
# Run by the Maven build (generate-sources): does what Maven can't for an Android app.
# Unpacks the AARs' classes into target/classes, makes R.java and the resource apk that
# Robolectric reads with aapt, and turns the AIDL interface into Java with aidl.
set -e
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/android $T/generated-sources/r $T/generated-sources/aidl
RES=""
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; fi
  done
  # support-compat lends its classes only: its resources clash with androidx.core's.
  case "$aar" in *support-compat*) ;; *) if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi ;; esac
done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $RES --auto-add-overlay -A src/main/assets -J $T/generated-sources/r \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core -F $T/android/resources.ap_
aidl -I src/main/aidl -o $T/generated-sources/aidl src/main/aidl/com/lorranor/driver/service/ILoginService.aidl
