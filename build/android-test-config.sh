#!/usr/bin/env bash
# Tells Robolectric where the app's manifest and linked resources are.
set -euo pipefail
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.lanrovel.app
CONFIG
