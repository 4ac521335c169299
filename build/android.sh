#!/bin/bash
# Android part of the Maven build (generate-sources): unpacks the AARs that Maven copied into
# target/aars (classes onto the class path, res and manifests beside them), makes R.java and the
# compiled resources with aapt, tells Robolectric where they are, and builds libnganjuk with gcc.
set -e
cd "$(dirname "$0")/.."
JAVA_HOME_DIR="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r $T/native

RES_ARGS=()
PACKAGES=()
for aar in $(find $T/aars -name '*.aar' | sort); do
    key=$(echo "${aar#$T/aars/}" | tr '/' '_')
    dir=$T/aar/$key
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    # Robolectric's own AARs (androidx.test) belong to the tests only.
    case "$aar" in
        $T/aars/androidx/*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; }
    done
    if [ "$out" = "$T/classes" ]; then
        [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && PACKAGES+=("$pkg")
    fi
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${RES_ARGS[@]}" --extra-packages "$EXTRA" \
    -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.tormenix.forshared
PROPS

gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
    -o $T/native/libnganjuk.so src/main/c/nganjuk.c
