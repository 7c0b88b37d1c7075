#!/usr/bin/env bash
# Packages the manifest and assets with Debian's aapt for Robolectric, unpacks androidx.test's
# monitor classes, then lets stubs/make-data.sh build the stand-in data. Argument: the build dir.
set -euo pipefail
target=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/robolectric" "$target/test-classes/com/android/tools"
aapt package -f -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/robolectric/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/robolectric/resources.ap_
android_custom_package=store.androidapplications.mobsik.loader
PROPS
monitor="$target/generated-resources/monitor"
if [ ! -f "$monitor/classes.jar" ]; then (cd "$monitor" && jar xf monitor.aar classes.jar); fi
bash "$base/stubs/make-data.sh" "$target"
