#!/usr/bin/env bash
# Maven's generate-sources step: builds the native stand-ins into target/native with gcc.
# libspeex_jni.so: speexJNI's natives over Debian's libspeex (speex_jni.c); libengine.so holds
# nothing, as the engine's native side stands in as Java (recognizerJNI, hotwordJNI).
set -euo pipefail
cd "$(dirname "$0")/../.."
mkdir -p target/native
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o target/native/libspeex_jni.so stubs/native/speex_jni.c -lspeex
echo 'void engine_stand_in(void) {}' | gcc -shared -fPIC -x c -o target/native/libengine.so -
