#!/bin/bash
# Builds the native parts with gcc for this machine:
#   build.sh OUTLIBDIR OUTRAWDIR
# libsmexec.so (JNI) into OUTLIBDIR; smd and smc into OUTRAWDIR under every raw resource name the
# app picks by CPU ABI (smd, smc, smd_x86, smc_x86, smd_mips, smc_mips), each a build for this
# machine.
set -e
cd "$(dirname "$0")"
LIB=${1:?OUTLIBDIR}; RAW=${2:?OUTRAWDIR}
mkdir -p "$LIB" "$RAW"
JH=$JAVA_HOME
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
CF="-O2 -Wall -D_GNU_SOURCE"
gcc $CF -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$LIB/libsmexec.so" smexec.c common.c -lz -lbz2
gcc $CF -o "$RAW/smd" smd.c common.c
gcc $CF -o "$RAW/smc" smc.c common.c
for a in x86 mips; do cp "$RAW/smd" "$RAW/smd_$a"; cp "$RAW/smc" "$RAW/smc_$a"; done
