#!/usr/bin/env bash
# Packages the manifest and assets with Debian's aapt for Robolectric, unpacks androidx.test's
# monitor classes, then lets stubs/make-data.sh build the stand-in data. Argument: the build dir.
set -euo pipefail
target=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/robolectric" "$target/test-classes/com/android/tools"
assets="$base/src/main/assets"
if [ -n "${2:-}" ]; then
  # A Loader built another way (stubs/qa-mode.json, stubs/usb-mode.json): its keys go into a copy of the assets.
  assets="$target/mode-assets"
  rm -rf "$assets" && cp -r "$base/src/main/assets" "$assets"
  python3 - "$assets" "$base/$2" <<'PY'
import json, sys
assets, mode = sys.argv[1], json.load(open(sys.argv[2]))
for part, name in (("delivery", "mobsik_delivery.json"), ("loader", "mobsik_loader.json")):
    config = json.load(open(assets + "/" + name))
    config.update(mode[part])
    json.dump(config, open(assets + "/" + name, "w"), ensure_ascii=False, indent=1)
PY
fi
aapt package -f -M "$base/src/main/AndroidManifest.xml" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/robolectric/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/robolectric/resources.ap_
android_custom_package=store.androidapplications.mobsik.loader
PROPS
monitor="$target/generated-resources/monitor"
if [ ! -f "$monitor/classes.jar" ]; then (cd "$monitor" && jar xf monitor.aar classes.jar); fi
bash "$base/stubs/make-data.sh" "$target"
