#!/usr/bin/env bash
# Stand-in data maker: builds the folder that the catalog stand-in serves (TLS keys, Core APK and
# bundle, an older Core, game archive, QA setup bundle, related lists and icons) from the small
# files in stubs/, and checks the delivery spec's sizes and SHA-256 against it.
# Argument: the build dir; the data goes to <dir>/catalog.
set -euo pipefail
target=$(cd "${1:-target}" && pwd)
stubs=$(cd "$(dirname "$0")" && pwd)
out="$target/catalog"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out"
cd "$out"

if [ ! -f trust.p12 ]; then
  keytool -genkeypair -alias catalog -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=catalog.example" \
    -ext san=dns:catalog.example -storetype PKCS12 -keystore server.p12 -storepass standin -keypass standin >/dev/null 2>&1
  keytool -exportcert -alias catalog -keystore server.p12 -storepass standin -file catalog.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias catalog -file catalog.cer -storetype PKCS12 -keystore trust.p12 -storepass standin >/dev/null 2>&1
fi

core() { # folder versionCode versionName
  mkdir -p "$1/files"
  aapt package -f -M "$stubs/core/AndroidManifest.xml" -I "$framework" --version-code "$2" --version-name "$3" -F "$1/core-unsigned.apk"
  apksigner sign --ks "$stubs/signer.p12" --ks-pass pass:standin --min-sdk-version 26 --out "$1/core.apk" "$1/core-unsigned.apk"
  rm -f "$1/core-unsigned.apk" "$1/core.apk.idsig"
  printf '{"newsID":1207,"versionName":"%s","versionCode":%s}\n' "$3" "$2" > "$1/core.json"
  python3 - "$1" <<'PY'
import sys, zipfile
folder = sys.argv[1]
with zipfile.ZipFile(folder + "/files/core-bundle.zip", "w", zipfile.ZIP_STORED) as z:
    z.write(folder + "/core.apk", "mobsik-core.apk")
PY
}
core data 20 2.0
core data-old 10 1.0

python3 - "$stubs" <<'PY'
import sys, os, zipfile, json, hashlib, struct, zlib, shutil
stubs = sys.argv[1]
def stored(path, entries):
    with zipfile.ZipFile(path, "w", zipfile.ZIP_STORED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, (2024, 1, 1, 0, 0, 0))
            z.writestr(info, data)
block = open(stubs + "/game/demo-game.rom", "rb").read()
rom = block * (1048576 // len(block) + 1)
stored("data/files/game-payload.zip", [("demo-game.rom", rom)])
firmware = b"".join(hashlib.sha256(str(i).encode()).digest() for i in range(40000))
setup_manifest = json.dumps({"schemaVersion": 1, "bundleType": "mobsik-switch-private-qa-setup",
    "keys": {"file": "prod.keys"}, "firmware": {"file": "firmware.zip", "version": "17.0.1"}}).encode()
keys = "".join("key_%02d = %s\n" % (i, hashlib.sha256(b"k%d" % i).hexdigest()) for i in range(20)).encode()
stored("data/files/qa-setup.zip", [("manifest.json", setup_manifest), ("prod.keys", keys), ("firmware.zip", firmware)])
def png(path, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * 48 for _ in range(48))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    open(path, "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 48, 48, 8, 2, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
os.makedirs("data/icons", exist_ok=True)
png("data/icons/neon-drift.png", (230, 60, 140))
png("data/icons/castle-quest.png", (70, 130, 230))
shutil.rmtree("data/related", ignore_errors=True)
shutil.copytree(stubs + "/related", "data/related")
for folder in ("data-old",):
    for extra in ("files/game-payload.zip", "files/qa-setup.zip"):
        shutil.copy("data/" + extra, folder + "/" + extra)
    shutil.rmtree(folder + "/icons", ignore_errors=True); shutil.copytree("data/icons", folder + "/icons")
    shutil.rmtree(folder + "/related", ignore_errors=True); shutil.copytree("data/related", folder + "/related")
# The spec values of the served files; the shipped delivery spec must carry the same.
sha = lambda data: hashlib.sha256(data).hexdigest()
archive = open("data/files/game-payload.zip", "rb").read()
setup = open("data/files/qa-setup.zip", "rb").read()
values = {"payloadArchiveSize": len(archive), "payloadArchiveSHA256": sha(archive),
          "gameSize": len(rom), "gameSHA256": sha(rom),
          "qaSetupBundleSize": len(setup), "qaSetupBundleSHA256": sha(setup)}
json.dump(values, open("data/spec-values.json", "w"), indent=1)
spec = json.load(open(stubs + "/../src/main/assets/mobsik_delivery.json"))
shipped = dict(spec, **spec.get("payloadManifest", {}))
shipped.update(json.load(open(stubs + "/qa-mode.json"))["delivery"])
for key in ("payloadArchiveSize", "payloadArchiveSHA256", "gameSize", "gameSHA256", "qaSetupBundleSize", "qaSetupBundleSHA256"):
    if shipped.get(key) != values[key]:
        sys.exit("stand-in data and mobsik_delivery.json or qa-mode.json differ at %s: %s" % (key, values[key]))
PY
