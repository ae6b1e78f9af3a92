#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support AARs onto the class
# path, builds the native parts with gcc and generates R with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-res/raw $T/native src/main/assets
# 1. AARs: classes onto the class path, res for aapt.
RES_ARGS=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
done
# 2. Native parts (JNI library into target/native, smd/smc into the raw resources).
if [ -f src/main/native/build.sh ]; then
  bash src/main/native/build.sh "$T/native" "$T/generated-res/raw"
fi
for r in smd smc smd_x86 smc_x86 smd_mips smc_mips; do [ -f $T/generated-res/raw/$r ] || : > $T/generated-res/raw/$r; done
# 3. R and the binary resources.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/generated-res "${RES_ARGS[@]}" \
  --extra-packages os.devwom.smbrowserlibrary:android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.fragment:android.support.coreutils:android.support.v4 \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# 4. Robolectric's binary resources.
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=os.tools.scriptmanager
P
