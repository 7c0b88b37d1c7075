package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public abstract class RemotePayloadManager {

    public static boolean isAllowedUrl(URL url, boolean localQA) {
        if ("https".equalsIgnoreCase(url.getProtocol())) return true;
        if (localQA && "http".equalsIgnoreCase(url.getProtocol())) {
            String host = url.getHost();
            return "127.0.0.1".equals(host)
                    || "localhost".equalsIgnoreCase(host)
                    || "::1".equals(host);
        }
        return false;
    }

        public static String decryptDownloadLink(Context context, JSONObject header, String purpose) throws Exception {
                if (header == null || !purpose.equals(header.optString("purpose", ""))) return "";
                String format = header.optString("format", "");
                boolean v2 = "mobsik-link-v2".equals(format);
                boolean v1 = "mobsik-link-v1".equals(format);
                if (!v2 && !v1) return "";
                byte[] salt = Base64.decode(header.getString("salt"), Base64.DEFAULT);
                byte[] sealed = Base64.decode(header.getString("sealed"), Base64.DEFAULT);
                if (salt.length != 16 || sealed.length < 29) throw new Exception("download link envelope invalid");
                PackageManager pm = context.getPackageManager();
                @SuppressWarnings("deprecation")
                int legacySignatureFlags = PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA
                                | PackageManager.GET_ACTIVITIES;
                int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? PackageManager.GET_SIGNING_CERTIFICATES | legacySignatureFlags
                                : legacySignatureFlags;
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), signatureFlags);
                byte[] certificate;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                && packageInfo.signingInfo != null) {
                        Signature[] signers = packageInfo.signingInfo.getApkContentsSigners();
                        if (signers == null || signers.length != 1)
                                throw new Exception("unexpected Loader signing certificates");
                        certificate = signers[0].toByteArray();
                } else {
                        @SuppressWarnings("deprecation")
                        Signature[] signers = packageInfo.signatures;
                        if (signers == null || signers.length != 1)
                                throw new Exception("unexpected Loader signing certificates");
                        certificate = signers[0].toByteArray();
                }
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                X509Certificate x509 = (X509Certificate) factory.generateCertificate(
                                new ByteArrayInputStream(certificate)
                );
                byte[] encodedCertificate = x509.getEncoded();
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] certificateSha256 = sha256.digest(encodedCertificate);
                // The AES key is derived from the Loader's signing certificate, the link purpose and the salt.
                ByteArrayOutputStream material = new ByteArrayOutputStream();
                String prefix = v2 ? "mobsik-direct-link-v2\u0000" : "mobsik-direct-link-v1\u0000";
                material.write((prefix + purpose + '\u0000' + context.getPackageName() + '\u0000'
                                ).getBytes(StandardCharsets.UTF_8));
                material.write(certificateSha256);
                material.write(salt);
                if (v2) {
                        byte[] psk = new byte[32];
                        material.write(psk);
                        Arrays.fill(psk, (byte) 0);
                }
                byte[] key = sha256.digest(material.toByteArray());
                byte[] nonce = Arrays.copyOfRange(sealed, 0, 12);
                byte[] ciphertext = Arrays.copyOfRange(sealed, 12, sealed.length);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                                new GCMParameterSpec(128, nonce));
                return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        }

        public static File getPayloadRoot(Context context, JSONObject manifest) {
                if (manifest.optBoolean("localQA", false)) return context.getFilesDir();
                File external = context.getExternalFilesDir(null);
                return external != null ? external : context.getFilesDir();
        }

        public static File resolvePayloadFile(File root, String kind, JSONObject manifest, String field) throws Exception {
                String safeName = sanitizePathSegment(manifest.optString(field, ""));
                if (safeName.length() == 0) throw new Exception("invalid payload name");
                File directory = new File(root, kind);
                if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new Exception("cannot create payload folder");
                }
                File file = new File(directory, safeName);
                String parentPath = directory.getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(parentPath)) {
                        throw new Exception("invalid payload path");
                }
                return file;
        }

        public static File resolveContentFile(File gameRoot, JSONObject content) throws Exception {
                String role = content.optString("role", "");
                boolean disc = "disc".equals(role);
                boolean texturePack = "texture-pack".equals(role);
                if (!disc && !texturePack
                                && !"update".equals(role) && !"dlc".equals(role)) {
                        throw new Exception("invalid content role");
                }
                String safeName = sanitizePathSegment(content.optString("file", ""));
                String normalized = safeName.toLowerCase(Locale.ROOT);
                boolean allowed = texturePack ? normalized.endsWith(".zip")
                                : disc ? normalized.matches(".*\\.(chd|pbp|iso|img)$")
                                : normalized.endsWith(".nsp") || normalized.endsWith(".xci");
                if (safeName.length() == 0 || !allowed) throw new Exception("invalid content name");
                File directory = new File(gameRoot, "game");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new Exception("cannot create content folder");
                }
                File target = new File(directory, safeName);
                String parentPath = directory.getCanonicalPath() + File.separator;
                if (!target.getCanonicalPath().startsWith(parentPath)) {
                        throw new Exception("invalid content path");
                }
                return target;
        }

        public static boolean verifyContentEntries(File root, JSONObject manifest, boolean verifyHash) {
                try {
                        JSONArray entries = manifest.optJSONArray("contentEntries");
                        if (entries == null) return true;
                        for (int index = 0; index < entries.length(); index++) {
                                JSONObject item = entries.optJSONObject(index);
                                if (item == null) return false;
                                File file = resolveContentFile(root, item);
                                long size = item.optLong("size", -1L);
                                if (!file.isFile() || size <= 0L || file.length() != size) return false;
                                if (verifyHash && !fileMatchesSha256(file, item.optString("SHA256", ""))) {
                                        return false;
                                }
                        }
                        return true;
                } catch (Throwable ignored) {
                        return false;
                }
        }

        public static boolean sameGameContract(JSONObject cached, JSONObject advertised) {
                if (advertised == null) return true;
                if (!cached.optString("gameID", "").equals(advertised.optString("gameID", ""))
                                || !cached.optString("gameFile", "").equals(advertised.optString("gameFile", ""))
                                || !cached.optString("gameSHA256", "").equalsIgnoreCase(advertised.optString("gameSHA256", ""))
                                || cached.optLong("gameSize", -1L) != advertised.optLong("gameSize", -2L)) {
                        return false;
                }
                JSONArray cachedEntries = cached.optJSONArray("contentEntries");
                String cachedContent = cachedEntries == null ? "[]" : cachedEntries.toString();
                JSONArray advertisedEntries = advertised.optJSONArray("contentEntries");
                String advertisedContent = advertisedEntries == null ? "[]" : advertisedEntries.toString();
                return cachedContent.equals(advertisedContent);
        }

        public static ReadyPayload loadLocalReadyPayload(Context context, File deliveryRoot, JSONObject spec) {
                try {
                        ReadyPayload ready = loadCachedPayload(context, deliveryRoot,
                                        new File(deliveryRoot, ".payload-ready.json"), spec);
                        if (ready != null) return ready;
                        return loadVerifiedGame(deliveryRoot, new File(deliveryRoot, ".game-ready.json"), spec);
                } catch (Throwable failure) {
                        Log.i("MobsikRemotePayload", "Local offline-ready verification did not pass: "
                                        + failure.getClass().getSimpleName());
                        return null;
                }
        }

        public static GameEntry prepareCoreGate(Context context,
                        JSONObject spec,
                        JSONObject descriptor,
                        LoaderStateProbe callback,
                        ActivityRef activityRef) throws Exception {
                synchronized (RemotePayloadManager.class) {
                        String policy = spec.optString("engineUpdatePolicy",
                                        "core-only-loader-immutable.v1");
                        if (!"core-only-loader-immutable.v1".equals(policy)) {
                                throw new Exception("unsupported engine update policy");
                        }
                        checkBootstrapPolicy(spec);
                        JSONObject manifest = spec.optJSONObject("payloadManifest");
                        if (spec.optInt("formatVersion", 1) >= 2 && manifest == null) {
                                throw new Exception("signed payload manifest missing");
                        }
                        if (manifest == null || manifest.optString("engineEntry", "").length() > 0) return null;
                        File deliveryRoot = new File(getPayloadRoot(context, spec), "mobsik-delivery/"
                                        + sanitizePathSegment(spec.optString("gameID", "game")));
                        if (!deliveryRoot.isDirectory() && !deliveryRoot.mkdirs()) {
                                throw new Exception("storage unavailable");
                        }
                        File engineFile = resolvePayloadFile(deliveryRoot, "engine", manifest, "engineFile");
                        File localBlockerFile = new File(deliveryRoot, ".core-update-required.json");
                        if (localBlockerFile.isFile()) {
                                JSONObject blocker = new JSONObject(readStreamToString(
                                                new FileInputStream(localBlockerFile)));
                                VersionRule localRequirement = minimumCoreRequirement(descriptor, manifest);
                                String blockedVersion = blocker.optString("version", localRequirement.version);
                                long blockedVersionCode = Math.max(localRequirement.minValue,
                                                blocker.optLong("versionCode", 0L));
                                VersionRule rule = new VersionRule(blockedVersion, blockedVersionCode, false, 0);
                                if (!isCompatibleEngineInstalled(context, manifest)
                                                || !localRequirement.isAllowed(
                                                                getInstalledEngineVersionName(context, manifest),
                                                                getInstalledEngineVersionCode(context, manifest))
                                                || !rule.isAllowed(
                                                                getInstalledEngineVersionName(context, manifest),
                                                                getInstalledEngineVersionCode(context, manifest))) {
                                        throw new CoreException(rule, null);
                                }
                                Log.i("MobsikRemotePayload",
                                                "Manual Core update verified locally; download URLs "
                                                                + "not opened");
                                return new GameEntry(deliveryRoot, manifest, blockedVersionCode,
                                                blockedVersion,
                                                loadLocalReadyPayload(context, deliveryRoot, spec));
                        }
                        ReadyPayload localReadyPayload = loadLocalReadyPayload(context, deliveryRoot, spec);
                        VersionRule requirement = minimumCoreRequirement(descriptor, manifest);
                        boolean installedCompatible = isCompatibleEngineInstalled(context, manifest)
                                        && requirement.isAllowed(getInstalledEngineVersionName(context, manifest),
                                                getInstalledEngineVersionCode(context, manifest));
                        if (localReadyPayload == null) {
                                File firstReady = new File(deliveryRoot, ".game-ready.json");
                                File readyFile = firstReady.isFile()
                                                ? firstReady
                                                : new File(deliveryRoot, ".payload-ready.json");
                                if (!readyFile.isFile()) {
                                        activityRef.notifyUi("Проверяем обновления",
                                                        "Сначала подготавливаем игровой компонент. Файлы игры пока не изменяются.");
                                        VersionRule release;
                                        try {
                                                release = resolveCoreRelease(context, spec, descriptor, manifest, engineFile,
                                                                callback, activityRef);
                                        } catch (CoreException exception) {
                                                writeCoreUpdateRequired(deliveryRoot, exception);
                                                throw exception;
                                        }
                                        long required = release.signedMinimum
                                                        ? release.minValue
                                                        : Math.max(release.minValue,
                                                                        getEffectiveEngineVersionCode(context, engineFile, manifest));
                                        String minimumVersion = release.requiresVersionName ? release.version : "";
                                        Log.i("MobsikRemotePayload", "Core-first gate requires versionName="
                                                        + minimumVersion + ", versionCode=" + required);
                                        return new GameEntry(deliveryRoot, manifest, required, minimumVersion,
                                                        localReadyPayload);
                                }
                        }
                        if (!installedCompatible) {
                                Log.i("MobsikRemotePayload",
                                        "Repeat installation requires a manual Core update; game data remains untouched and no Core or ROM URL will be opened");
                                CoreException manualCoreException = new CoreException(
                                        requirement,
                                        null
                                );
                                writeCoreUpdateRequired(deliveryRoot,
                                        manualCoreException);
                                throw manualCoreException;
                        }
                        Log.i("MobsikRemotePayload",
                                        "Repeat installation: compatible installed Core; automatic Core download skipped");
                        return new GameEntry(deliveryRoot, manifest, requirement.minValue,
                                        requirement.version,
                                        localReadyPayload);
                }
        }

        public static void writeCoreUpdateRequired(File deliveryRoot, CoreException exception) throws Exception {
                JSONObject requirement = new JSONObject()
                                .put("version", exception.version)
                                .put("versionCode", exception.minValue);
                writeFileAtomically(new File(deliveryRoot, ".core-update-required.json"),
                                requirement.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static void enforceCoreGate(Context context, JSONObject manifest, GameEntry gate) throws Exception {
                if (manifest == null || manifest.optString("engineEntry", "").length() > 0) return;
                if (gate != null && sameGameContract(gate.manifest, manifest)
                                && isCompatibleEngineInstalled(context, manifest)
                                && getInstalledEngineVersionCode(context, manifest) >= gate.minimumVersionCode) {
                        String installedVersion = getInstalledEngineVersionName(context, manifest);
                        if (gate.minimumVersion.length() == 0
                                        || (installedVersion != null
                                                        && compareVersionStrings(installedVersion.trim(),
                                                                        gate.minimumVersion) >= 0)) {
                                return;
                        }
                }
                VersionRule required = new VersionRule(gate == null ? "" : gate.minimumVersion,
                                gate == null ? 0L : gate.minimumVersionCode, false, 0);
                CoreGateException exception = new CoreGateException(required, null);
                if (gate != null) writeCoreUpdateRequired(gate.directory, exception);
                throw exception;
        }

        public static VersionRule minimumCoreRequirement(JSONObject descriptor, JSONObject manifest) {
                JSONObject engine = descriptor == null ? null : descriptor.optJSONObject("engineUpdates");
                String version = engine == null ? "" : engine.optString("minimumVersion", "").trim();
                long code = Math.max(engine == null ? 0L : engine.optLong("minimumVersionCode", 0L),
                                manifest.optLong("engineMinimumVersionCode", manifest.optLong("engineVersionCode", 0L)));
                return new VersionRule(version, code, true, 0);
        }

        public static VersionRule fetchLatestCoreVersion(Context context, JSONObject descriptor) throws Exception {
                JSONObject engine = descriptor == null ? null : descriptor.optJSONObject("engineUpdates");
                if (engine == null) throw new CoreUnavailableException();
                if (!engine.optBoolean("checkLatestBeforeLaunch", true)) {
                        throw new CoreUnavailableException();
                }
                String policy = engine.optString("policy",
                                engine.optString("updatePolicy", "core-only-loader-immutable.v1"));
                if (!"core-only-loader-immutable.v1".equals(policy)) {
                        throw new CoreUnavailableException();
                }
                String newsId = extractNewsId(engine);
                URL apiUrl = null;
                try {
                        String rawApi = engine.optString("apiURL", "");
                        String cleanApi = rawApi == null ? "" : rawApi.trim();
                        // Without an API URL the store endpoint is used; only HTTPS store hosts are accepted.
                        URL parsed = new URL(cleanApi.length() == 0
                                        ? "https://catalog.example/api/app_version.php"
                                        : cleanApi);
                        String host = parsed.getHost().toLowerCase(Locale.ROOT);
                        boolean allowed = "https".equalsIgnoreCase(parsed.getProtocol())
                                        && (host.equals("catalog.example")
                                                        || host.endsWith(".catalog.example"));
                        if (allowed) apiUrl = parsed;
                } catch (Throwable ignored) {
                        apiUrl = null;
                }
                if (newsId.length() == 0) {
                        throw new CoreUnavailableException();
                }
                SharedPreferences preferences = context.getSharedPreferences(
                                "mobsik_core_bootstrap", Context.MODE_PRIVATE);
                String canonicalVersion = "";
                long canonicalVersionCode = 0L;
                HttpURLConnection connection = null;
                try {
                        if (apiUrl == null) throw new Exception("Core version API missing");
                        connection = (HttpURLConnection) apiUrl.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type",
                                        "application/json; charset=UTF-8");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                        connection.setRequestProperty("Pragma", "no-cache");
                        connection.setRequestProperty("User-Agent", "Mobsik-Universal-Loader/2.1");
                        String deviceId = preferences.getString("anonymousInstallID", "");
                        if (deviceId == null || deviceId.length() == 0) {
                                deviceId = UUID.randomUUID().toString();
                                preferences.edit().putString("anonymousInstallID", deviceId).apply();
                        }
                        byte[] body = new JSONObject()
                                        .put("device_id", deviceId)
                                        .put("news_id", Integer.parseInt(newsId))
                                        .toString()
                                        .getBytes(StandardCharsets.UTF_8);
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream output = connection.getOutputStream()) {
                                output.write(body);
                        }
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                String responseBody;
                                try (InputStream input = connection.getInputStream()) {
                                        responseBody = readStreamToString(input);
                                }
                                JSONObject response = new JSONObject(responseBody);
                                String[] versionCandidates = new String[] {
                                                response.optString("appversion", ""),
                                                response.optString("versionName", ""),
                                                response.optString("version", "")
                                };
                                for (String candidate : versionCandidates) {
                                        if (candidate != null && candidate.trim().length() > 0) {
                                                canonicalVersion = candidate.trim();
                                                break;
                                        }
                                }
                                long[] versionCodeCandidates = new long[] {
                                                response.optLong("versionCode", 0L),
                                                response.optLong("version_code", 0L),
                                                response.optLong("appversioncode", 0L),
                                                response.optLong("code", 0L)
                                };
                                for (long candidate : versionCodeCandidates) {
                                        if (candidate > 0L) { canonicalVersionCode = candidate; break; }
                                }
                        }
                } catch (Throwable ignored) {
                        Log.i("MobsikRemotePayload", "Core version API unavailable; checking the public page");
                } finally {
                        if (connection != null) connection.disconnect();
                }
                if (canonicalVersion.length() == 0) {
                        String pageUrl = engine.optString("pageURL", "");
                        try {
                                URL parsedPage = resolveCorePageUrl(pageUrl, newsId);
                                if (parsedPage == null) throw new Exception("Core page missing");
                                connection = (HttpURLConnection) parsedPage.openConnection();
                                connection.setRequestMethod("GET");
                                connection.setConnectTimeout(8000);
                                connection.setReadTimeout(12000);
                                connection.setInstanceFollowRedirects(true);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
                                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                                connection.setRequestProperty("Pragma", "no-cache");
                                connection.setRequestProperty("User-Agent", "Mobsik-Universal-Loader/2.1");
                                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        throw new Exception("Core page unavailable");
                                }
                                // Pages that redirected away from the store host are ignored.
                                URL finalUrl = connection.getURL();
                                String finalHost = finalUrl.getHost().toLowerCase(Locale.ROOT);
                                boolean finalAllowed = "https".equalsIgnoreCase(finalUrl.getProtocol())
                                                && (finalHost.equals("catalog.example")
                                                                || finalHost.endsWith(".catalog.example"));
                                if (!finalAllowed) throw new Exception("Core page redirected outside store");
                                try (InputStream input = connection.getInputStream()) {
                                        String html = readLimitedString(input, 2 * 1024 * 1024);
                                        canonicalVersion = extractSoftwareVersion(html);
                                }
                        } catch (Throwable ignored) {
                                canonicalVersion = "";
                        } finally {
                                if (connection != null) connection.disconnect();
                        }
                }
                if (canonicalVersion.length() <= 0) {
                        Log.i("MobsikRemotePayload",
                                        "Latest Core check unavailable; game preparation is blocked");
                        throw new CoreUnavailableException();
                }
                String trustedMinimum = engine.optString("minimumVersion", "").trim();
                String checkedVersion = trustedMinimum.length() > 0
                                && compareVersionStrings(canonicalVersion, trustedMinimum) < 0
                                ? trustedMinimum
                                : canonicalVersion;
                long checkedVersionCode = Math.max(canonicalVersionCode,
                                engine.optLong("minimumVersionCode", 0L));
                return new VersionRule(checkedVersion, checkedVersionCode, false, 0);
        }

        public static void checkBootstrapPolicy(JSONObject spec) throws Exception {
                String policy = spec.optString("engineBootstrapPolicy",
                                "latest-compatible-before-launch.v1");
                if (!"latest-compatible-before-launch.v1".equals(policy)
                                || !spec.optBoolean("checkLatestCoreBeforeLaunch", true)) {
                        throw new Exception("unsupported Core bootstrap policy");
                }
        }

        public static String extractNewsId(JSONObject engine) {
                String explicitId = engine.optString("newsID", "");
                Matcher explicitMatcher = Pattern.compile("([0-9]{1,12})")
                                .matcher(explicitId == null ? "" : explicitId);
                if (explicitMatcher.find()) {
                        String extracted = explicitMatcher.group(1);
                        if (extracted.length() > 0) return extracted;
                }
                String[] candidateKeys = new String[] {
                                engine.optString("pageURL", ""),
                                engine.optString("updatePageURL", ""),
                                engine.optString("downloadURL", ""),
                                engine.optString("coreURL", "")
                };
                for (String candidateKey : candidateKeys) {
                        String candidate = candidateKey == null ? "" : candidateKey.trim();
                        Matcher queryMatcher = Pattern.compile("(?i)(?:newsid|news_id)=([0-9]{1,12})")
                                        .matcher(candidate);
                        if (queryMatcher.find()) {
                                String extracted = queryMatcher.group(1);
                                if (extracted.length() > 0) return extracted;
                        }
                        Matcher pathMatcher = Pattern.compile("(?i)/(?:programs|games)/([0-9]{1,12})(?:[-/.?]|$)")
                                        .matcher(candidate);
                        if (pathMatcher.find()) {
                                String extracted = pathMatcher.group(1);
                                if (extracted.length() > 0) return extracted;
                        }
                }
                return "";
        }

        public static URL resolveCorePageUrl(String rawPageUrl, String newsId) {
                try {
                        String candidate = rawPageUrl == null ? "" : rawPageUrl.trim();
                        URL parsed;
                        if (candidate.length() == 0) {
                                parsed = new URL("https://catalog.example/index.php?newsid="
                                                + newsId);
                        } else {
                                parsed = new URL(candidate);
                                String path = parsed.getPath() == null ? "" : parsed.getPath().toLowerCase(Locale.ROOT);
                                String query = parsed.getQuery() == null ? "" : parsed.getQuery().toLowerCase(Locale.ROOT);
                                boolean invalidCandidate = path.contains("/engine/ajax/")
                                                || query.contains("mod=get_download_url")
                                                || query.contains("file_id=")
                                                || (!query.matches("(?i).*(newsid|news_id)=[0-9]+.*")
                                                                && !path.matches(".*/[0-9]+-[^/]+.*"));
                                if (invalidCandidate) parsed = new URL(
                                                "https://catalog.example/index.php?newsid="
                                                                + newsId);
                        }
                        String host = parsed.getHost().toLowerCase(Locale.ROOT);
                        boolean allowed = "https".equalsIgnoreCase(parsed.getProtocol())
                                        && (host.equals("catalog.example")
                                                        || host.endsWith(".catalog.example"));
                        return allowed ? parsed : null;
                } catch (Throwable ignored) {
                        return null;
                }
        }

        public static String extractSoftwareVersion(String html) {
                if (html == null || html.length() == 0) return "";
                Pattern[] patterns = new Pattern[] {
                                Pattern.compile("<[^>]*itemprop\\s*=\\s*[\\\"']softwareVersion"
                                                + "[\\\"'][^>]*content\\s*=\\s*[\\\"']"
                                                + "([^\\\"']+)[\\\"'][^>]*>", Pattern.CASE_INSENSITIVE),
                                Pattern.compile("<[^>]*content\\s*=\\s*[\\\"']([^\\\"']+)[\\\"']"
                                                + "[^>]*itemprop\\s*=\\s*[\\\"']softwareVersion"
                                                + "[\\\"'][^>]*>", Pattern.CASE_INSENSITIVE),
                                Pattern.compile("<[^>]*itemprop\\s*=\\s*[\\\"']softwareVersion"
                                                + "[\\\"'][^>]*>\\s*([^<]{1,80})\\s*</[^>]+>",
                                                Pattern.CASE_INSENSITIVE),
                                Pattern.compile("[\\\"']softwareVersion[\\\"']\\s*:\\s*"
                                                + "[\\\"']([^\\\"']+)[\\\"']",
                                                Pattern.CASE_INSENSITIVE)
                };
                for (Pattern pattern : patterns) {
                        Matcher matcher = pattern.matcher(html);
                        if (!matcher.find()) continue;
                        String version = matcher.group(1).replaceAll("<[^>]+>", "").trim();
                        if (version.length() > 0 && version.length() <= 64
                                        && version.matches("(?i)v?[0-9]+(?:[._-][0-9A-Za-z]+)*")) {
                                return version;
                        }
                }
                return "";
        }

        public static int compareVersionStrings(String required, String installed) {
                String[] wanted = required.split("\\.");
                String[] actual = installed.split("\\.");
                int count = Math.max(wanted.length, actual.length);
                for (int index = 0; index < count; index++) {
                        long left = index < wanted.length
                                        ? parseVersionPart(wanted[index]) : 0L;
                        long right = index < actual.length
                                        ? parseVersionPart(actual[index]) : 0L;
                        if (left != right) return left > right ? 1 : -1;
                }
                return 0;
        }

        private static long parseVersionPart(String value) {
                String numeric = value.replaceFirst("^[^0-9]*", "")
                                .replaceAll("[^0-9].*$", "");
                if (numeric.length() == 0) return 0L;
                try { return Long.parseLong(numeric); }
                catch (Throwable ignored) { return 0L; }
        }

        public static VersionRule resolveCoreRelease(Context context, JSONObject spec, JSONObject descriptor,
                        JSONObject manifest, File cachedApk, LoaderStateProbe callback,
                        ActivityRef activityRef) throws Exception {
                boolean skipDirectCoreDownload = false;
                VersionRule release;
                try {
                        release = fetchLatestCoreVersion(context, descriptor);
                } catch (CoreUnavailableException unavailable) {
                        VersionRule guaranteedFloor = minimumCoreRequirement(descriptor, manifest);
                        if (guaranteedFloor.minValue <= 0L && guaranteedFloor.version.length() == 0) {
                                throw unavailable;
                        }
                        if (isCompatibleEngineInstalled(context, manifest)
                                        && guaranteedFloor.isAllowed(getInstalledEngineVersionName(context, manifest),
                                                        getInstalledEngineVersionCode(context, manifest))) {
                                Log.i("MobsikRemotePayload",
                                                "Core metadata unavailable; compatible installed Core satisfies signed Loader minimum; direct download skipped");
                                return guaranteedFloor;
                        }
                        release = guaranteedFloor;
                        skipDirectCoreDownload = true;
                        Log.i("MobsikRemotePayload",
                                        "Core metadata unavailable; inspecting signed direct Core release");
                }
                if (!skipDirectCoreDownload
                                && isCompatibleEngineInstalled(context, manifest)
                                && release.isAllowed(getInstalledEngineVersionName(context, manifest),
                                                getInstalledEngineVersionCode(context, manifest))) {
                        return release;
                }
                if (getInstalledEngineVersionCode(context, manifest) > 0L) {
                        throw new CoreException(release, null);
                }
                if (!skipDirectCoreDownload) {
                        boolean cachedVerified;
                        try {
                                verifyEngineApk(context, cachedApk, manifest);
                                cachedVerified = true;
                        } catch (Throwable ignored) {
                                cachedVerified = false;
                        }
                        if (cachedVerified) {
                                String cachedVersion = "";
                                try {
                                        PackageInfo cachedInfo = context.getPackageManager().getPackageArchiveInfo(
                                                        cachedApk.getAbsolutePath(), 0);
                                        if (cachedInfo != null && cachedInfo.versionName != null) {
                                                cachedVersion = cachedInfo.versionName.trim();
                                        }
                                } catch (Throwable ignored) {
                                        cachedVersion = "";
                                }
                                if (release.isAllowed(cachedVersion, getApkVersionCode(context, cachedApk))) {
                                        return release;
                                }
                        }
                }

                String coreUrl = decryptDownloadLink(context, spec.optJSONObject("engineDownload"), "core");
                JSONObject updates = descriptor.optJSONObject("engineUpdates");
                if (coreUrl.length() != 0 && updates != null) {
                        Uri parsedCoreUrl = Uri.parse(coreUrl);
                        String coreHost = parsedCoreUrl.getHost();
                        String newsId = extractNewsId(updates);
                        boolean bindCoreNews = "https".equalsIgnoreCase(parsedCoreUrl.getScheme())
                                        && coreHost != null
                                        && (coreHost.equalsIgnoreCase("catalog.example")
                                                        || coreHost.toLowerCase(Locale.ROOT).endsWith(
                                                                        ".catalog.example"))
                                        && "get_download_url".equals(
                                                        parsedCoreUrl.getQueryParameter("mod"))
                                        && newsId.length() != 0;
                        if (bindCoreNews) {
                                Uri.Builder builder = parsedCoreUrl.buildUpon().clearQuery();
                                for (String name : parsedCoreUrl.getQueryParameterNames()) {
                                        if ("news_id".equalsIgnoreCase(name)) continue;
                                        for (String value : parsedCoreUrl.getQueryParameters(name)) {
                                                builder.appendQueryParameter(name, value);
                                        }
                                }
                                builder.appendQueryParameter("news_id", newsId);
                                coreUrl = builder.build().toString();
                        }
                }
                boolean localQA = spec.optBoolean("localQA", false);
                if (coreUrl.length() == 0 || !isAllowedUrl(new URL(coreUrl), localQA)) {
                        throw new CoreException(release, new Exception("Core download URL missing"));
                }
                if (skipDirectCoreDownload) {
                        VersionRule directRelease = downloadAndInstallCore(context, manifest, cachedApk,
                                        coreUrl, callback, activityRef, localQA, release);
                        Log.i("MobsikRemotePayload", "Signed direct Core release requires versionName="
                                        + directRelease.version + ", versionCode=" + directRelease.minValue);
                        if (isCompatibleEngineInstalled(context, manifest)) {
                                directRelease.isAllowed(getInstalledEngineVersionName(context, manifest),
                                                getInstalledEngineVersionCode(context, manifest));
                        }
                        return directRelease;
                }
                downloadAndInstallCore(context, manifest, cachedApk, coreUrl, callback,
                                activityRef, localQA, release);
                return release;
        }

        public static void downloadFileWithResume(Context context, String initialUrl, File finalFile,
                        LoaderStateProbe callback, ActivityRef activityRef, boolean localQA,
                        int step, int total, long maximumBytes) throws Exception {
                MobsikLoaderActivity activity = (MobsikLoaderActivity) activityRef.activity;
                File directory = finalFile.getParentFile();
                File partFile = new File(directory, finalFile.getName() + ".part");
                if (finalFile.exists() && !finalFile.delete()) {
                        throw new Exception("cannot replace download bundle");
                }
                Exception lastFailure = null;
                for (int attempt = 0; attempt < 6; attempt++) {
                        URL currentUrl = new URL(initialUrl);
                        for (int redirect = 0; ; redirect++) {
                                if (redirect >= 10) {
                                        lastFailure = new Exception("too many download redirects");
                                        break;
                                }
                                HttpURLConnection connection = null;
                                try {
                                        if (!isAllowedUrl(currentUrl, localQA)) {
                                                throw new Exception("download URL must use HTTPS");
                                        }
                                        long offset = partFile.isFile() ? partFile.length() : 0L;
                                        connection = (HttpURLConnection) currentUrl.openConnection();
                                        connection.setInstanceFollowRedirects(false);
                                        connection.setConnectTimeout(30_000);
                                        connection.setReadTimeout(2 * 60_000);
                                        connection.setRequestProperty("User-Agent",
                                                        "Mobsik-Universal-Loader/2.0");
                                        connection.setRequestProperty("Accept", "application/zip,*/*");
                                        connection.setRequestProperty("Accept-Encoding", "identity");
                                        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                                        connection.setUseCaches(false);
                                        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                                        connection.setRequestProperty("Pragma", "no-cache");
                                        if (offset > 0L) {
                                                connection.setRequestProperty("Range",
                                                                "bytes=" + offset + "-");
                                        }
                                        int code = connection.getResponseCode();
                                        if (code >= 300 && code < 400) {
                                                String location = connection.getHeaderField("Location");
                                                connection.disconnect();
                                                if (location == null || location.length() == 0) {
                                                        throw new Exception("download redirect missing");
                                                }
                                                currentUrl = new URL(currentUrl, location);
                                                continue;
                                        }
                                        if (code != HttpURLConnection.HTTP_OK
                                                        && code != HttpURLConnection.HTTP_PARTIAL) {
                                                connection.disconnect();
                                                throw new Exception("download HTTP " + code);
                                        }
                                        boolean resume = code == HttpURLConnection.HTTP_PARTIAL
                                                        && offset > 0L;
                                        if (!resume) offset = 0L;
                                        long contentLength = connection.getContentLengthLong();
                                        long remoteTotal = contentLength > 0L
                                                        ? contentLength : -1L;
                                        long endExclusive = -1L;
                                        if (code == HttpURLConnection.HTTP_PARTIAL) {
                                                String contentRange = connection.getHeaderField(
                                                                "Content-Range");
                                                Pattern pattern = Pattern.compile(
                                                                "bytes ([0-9]+)-([0-9]+)/([0-9]+)");
                                                Matcher matcher = pattern.matcher(
                                                                contentRange == null
                                                                                ? "" : contentRange.trim());
                                                if (!matcher.matches()) {
                                                        throw new Exception(
                                                                        "download Content-Range missing");
                                                }
                                                long firstByte = Long.parseLong(matcher.group(1));
                                                long lastByte = Long.parseLong(matcher.group(2));
                                                long advertisedTotal = Long.parseLong(
                                                                matcher.group(3));
                                                if (firstByte != offset
                                                                || lastByte < firstByte
                                                                || lastByte >= advertisedTotal
                                                                || (contentLength >= 0L
                                                                                && contentLength
                                                                                != lastByte - firstByte
                                                                                                + 1L)) {
                                                        throw new Exception(
                                                                        "download Content-Range mismatch");
                                                }
                                                remoteTotal = advertisedTotal;
                                                endExclusive = lastByte + 1L;
                                        }
                                        if (remoteTotal > maximumBytes || offset > maximumBytes) {
                                                throw new Exception("download bundle too large");
                                        }
                                        long startedAt = System.nanoTime();
                                        long bytesAtSample = offset;
                                        double speedBytesPerSecond = 0.0;
                                        try (InputStream input = connection.getInputStream();
                                                        FileOutputStream output = new FileOutputStream(
                                                                        partFile, resume)) {
                                                byte[] buffer = new byte[1024 * 1024];
                                                int read;
                                                while ((read = input.read(buffer)) >= 0) {
                                                        if (callback.isFinished()) {
                                                                throw new InterruptedException(
                                                                                "cancelled");
                                                        }
                                                        offset += read;
                                                        if (offset > maximumBytes
                                                                        || (remoteTotal >= 0L
                                                                                        && offset
                                                                                        > remoteTotal)
                                                                        || (endExclusive >= 0L
                                                                                        && offset
                                                                                        > endExclusive)) {
                                                                throw new Exception(
                                                                                "download bundle too large");
                                                        }
                                                        output.write(buffer, 0, read);
                                                        long now = System.nanoTime();
                                                        long elapsed = now - startedAt;
                                                        if (elapsed >= 250_000_000L) {
                                                                double instantaneous = (offset
                                                                                - bytesAtSample)
                                                                                * 1_000_000_000.0
                                                                                / elapsed;
                                                                speedBytesPerSecond = speedBytesPerSecond
                                                                                <= 0.0
                                                                                ? instantaneous
                                                                                : speedBytesPerSecond
                                                                                                * 0.72
                                                                                                + instantaneous
                                                                                                                * 0.28;
                                                                long speed = Math.max(0L,
                                                                                Math.round(
                                                                                                speedBytesPerSecond));
                                                                activity.runOnUiThread(
                                                                                new DownloadProgressTask(
                                                                                                activityRef,
                                                                                                step,
                                                                                                total,
                                                                                                offset,
                                                                                                remoteTotal,
                                                                                                speed));
                                                                bytesAtSample = offset;
                                                                startedAt = now;
                                                        }
                                                }
                                                output.getFD().sync();
                                        }
                                        if (offset <= 0L || (remoteTotal >= 0L && offset != remoteTotal)) {
                                                throw new Exception("download bundle truncated");
                                        }
                                        if (!partFile.renameTo(finalFile)) {
                                                throw new Exception("cannot commit download bundle");
                                        }
                                        if (remoteTotal <= 0L) remoteTotal = offset;
                                        long finalSpeed = Math.max(0L, Math.round(speedBytesPerSecond));
                                        activity.runOnUiThread(new DownloadProgressTask(activityRef,
                                                        step, total, offset, remoteTotal, finalSpeed));
                                        return;
                                } catch (InterruptedException interrupted) {
                                        throw interrupted;
                                } catch (Exception failure) {
                                        lastFailure = failure;
                                        break;
                                } finally {
                                        if (connection != null) connection.disconnect();
                                }
                        }
                        if (callback.isFinished()) {
                                throw new InterruptedException("cancelled");
                        }
                        ConnectivityManager connectivity =
                                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivity == null || connectivity.getActiveNetwork() == null) {
                                activity.runOnUiThread(new LoadingViewUpdater(
                                                Objects.requireNonNull(activity.preloaderView), 1));
                        }
                        Thread.sleep(Math.min(5_000L, (attempt + 1L) * 750L));
                }
                throw lastFailure == null ? new Exception("download failed") : lastFailure;
        }

        public static void extractEngineApkFromBundle(Context context, File bundle,
                        JSONObject manifest, File finalApk, LoaderStateProbe callback) throws Exception {
                File partial = new File(finalApk.getParentFile(), finalApk.getName() + ".part.apk");
                if (partial.exists() && !partial.delete()) throw new Exception("cannot replace temporary engine");
                boolean completed = false;
                try (ZipFile zip = new ZipFile(bundle)) {
                        ZipEntry found = null;
                        for (Enumeration<? extends ZipEntry> entries = zip.entries();
                                        entries.hasMoreElements();) {
                                ZipEntry candidate = entries.nextElement();
                                String entryName = candidate.getName().toLowerCase(Locale.ROOT);
                                if (candidate.isDirectory() || entryName.startsWith("__macosx/")
                                                || !entryName.endsWith(".apk")) continue;
                                if (found != null) throw new Exception("engine ZIP contains multiple APK files");
                                found = candidate;
                        }
                        if (found == null || found.getSize() <= 0L || found.getSize() > 1024L * 1024L * 1024L) {
                                throw new Exception("engine APK missing or too large");
                        }
                        long total = 0L;
                        try (InputStream input = zip.getInputStream(found);
                                        FileOutputStream output = new FileOutputStream(partial)) {
                                byte[] buffer = new byte[1024 * 1024];
                                int read;
                                while ((read = input.read(buffer)) >= 0) {
                                        MobsikLoaderActivity activity = (MobsikLoaderActivity) callback.host;
                                        if (activity.destroyed) throw new InterruptedException("cancelled");
                                        total += read;
                                        if (total > 1024L * 1024L * 1024L) throw new Exception("engine APK too large");
                                        output.write(buffer, 0, read);
                                }
                                output.getFD().sync();
                        }
                        if (total != found.getSize()) throw new Exception("engine bundle truncated");
                        verifyEngineApk(context, partial, manifest);
                        if (finalApk.exists() && !finalApk.delete()) throw new Exception("cannot update cached engine");
                        if (!partial.renameTo(finalApk)) throw new Exception("cannot commit engine");
                        completed = true;
                } finally {
                        if (!completed) partial.delete();
                }
        }

        public static VersionRule downloadAndInstallCore(Context context, JSONObject manifest, File cachedApk,
                        String url, LoaderStateProbe callback, ActivityRef activityRef,
                        boolean localQA, VersionRule rule) throws Exception {
                if (cachedApk.exists() && !cachedApk.delete()) {
                        throw new Exception("cannot replace cached engine");
                }
                File parent = cachedApk.getParentFile();
                File archive = new File(parent, "mobsik_engine_bundle.zip");
                activityRef.notifyUi("Подготавливаем приложение",
                                "Загружаем совместимый игровой компонент до начала подготовки игры.");
                downloadFileWithResume(context, url, archive, callback, activityRef, localQA, 2, 2,
                                1024L * 1024L * 1024L);
                try {
                        activityRef.notifyUi("Завершаем подготовку",
                                        "Проверяем скачанные файлы. Ничего нажимать не нужно.");
                        extractEngineApkFromBundle(context, archive, manifest, cachedApk, callback);
                        String actualVersion = "";
                        try {
                                PackageInfo info = context.getPackageManager()
                                                .getPackageArchiveInfo(cachedApk.getAbsolutePath(), 0);
                                if (info != null && info.versionName != null) actualVersion = info.versionName.trim();
                        } catch (Throwable ignored) {
                                actualVersion = "";
                        }
                        long actualCode = getApkVersionCode(context, cachedApk);
                        if ((actualVersion.length() != 0 || actualCode > 0L)
                                        && rule.isAllowed(actualVersion, actualCode)) {
                                return new VersionRule(actualVersion, actualCode, false, 0);
                        }
                        cachedApk.delete();
                        throw new Exception("Core channel returned an older release");
                } catch (InterruptedException interrupted) {
                        throw interrupted;
                } catch (Exception failure) {
                        if (failure instanceof IOException && !(failure instanceof ZipException)) {
                                throw failure;
                        }
                        keepTransportForVerification(archive, parent.getParentFile(), manifest);
                        throw new CoreException(rule, failure);
                } finally {
                        archive.delete();
                }
        }

        public static void verifyEngineApk(Context context, File apkFile, JSONObject manifest)
                        throws PackageManager.NameNotFoundException, EngineIncompatibleException {
                if (!apkFile.isFile()) {
                        throw new EngineIncompatibleException(
                                        new PayloadInfo(2, 0L,
                                                        manifest.optLong("engineVersionCode", 0L),
                                                        "missing APK"));
                }
                PackageManager packageManager = context.getPackageManager();
                @SuppressWarnings("deprecation")
                int legacySignatureFlags = PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA
                                | PackageManager.GET_ACTIVITIES;
                int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? PackageManager.GET_SIGNING_CERTIFICATES | legacySignatureFlags
                                : legacySignatureFlags;
                PackageInfo apkInfo;
                try {
                        apkInfo = packageManager.getPackageArchiveInfo(
                                        apkFile.getAbsolutePath(),
                                        signatureFlags);
                } catch (Throwable failure) {
                        throw new EngineIncompatibleException(
                                        new PayloadInfo(2, 0L,
                                                        manifest.optLong("engineVersionCode", 0L),
                                                        failure.getClass().getSimpleName()));
                }
                if (apkInfo == null || apkInfo.applicationInfo == null) {
                        throw new EngineIncompatibleException(
                                        new PayloadInfo(2, 0L,
                                                        manifest.optLong("engineVersionCode", 0L),
                                                        "unreadable APK"));
                }
                apkInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
                apkInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
                PackageInfo loaderInfo = packageManager.getPackageInfo(
                                context.getPackageName(), signatureFlags);
                boolean sameSigner = false;
                try {
                        sameSigner = Arrays.equals(ApkInspector.signatureBytes(apkInfo),
                                        ApkInspector.signatureBytes(loaderInfo));
                } catch (Throwable ignored) {
                        sameSigner = false;
                }
                if (!sameSigner) {
                        long foundCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                        ? apkInfo.getLongVersionCode()
                                        : apkInfo.versionCode;
                        throw new EngineIncompatibleException(
                                        new PayloadInfo(3, foundCode,
                                                        manifest.optLong("engineVersionCode", 0L),
                                                        apkInfo.packageName));
                }
                PayloadInfo result = ApkInspector.check(apkInfo, manifest, null);
                if (result.type != 1) {
                        throw new EngineIncompatibleException(result);
                }
        }

        public static boolean isCompatibleEngineInstalled(Context context, JSONObject manifest) {
                try {
                        String engineName = manifest.optString("enginePackageName", "");
                        if (engineName.length() == 0) return false;
                        PackageManager packageManager = context.getPackageManager();
                        @SuppressWarnings("deprecation")
                        int legacySignatureFlags = PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA
                                        | PackageManager.GET_ACTIVITIES;
                        int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                        ? PackageManager.GET_SIGNING_CERTIFICATES | legacySignatureFlags
                                        : legacySignatureFlags;
                        PackageInfo installed = packageManager.getPackageInfo(
                                        engineName, signatureFlags);
                        PackageInfo loader = packageManager.getPackageInfo(
                                        context.getPackageName(), signatureFlags);
                        boolean sameSigner = false;
                        try {
                                sameSigner = Arrays.equals(ApkInspector.signatureBytes(installed),
                                                ApkInspector.signatureBytes(loader));
                        } catch (Throwable ignored) {
                                sameSigner = false;
                        }
                        if (!sameSigner) return false;
                        PayloadInfo result = ApkInspector.check(installed, manifest, null);
                        return result.type == 1;
                } catch (Throwable ignored) {
                        return false;
                }
        }

        public static String getInstalledEngineVersionName(Context context, JSONObject manifest) {
                try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                                        manifest.optString("enginePackageName", ""), 0);
                        return packageInfo.versionName != null ? packageInfo.versionName.trim() : "";
                } catch (Throwable ignored) {
                        return "";
                }
        }

        public static long getInstalledEngineVersionCode(Context context, JSONObject manifest) {
                try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                                        manifest.optString("enginePackageName", ""), 0);
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                        ? packageInfo.getLongVersionCode()
                                        : packageInfo.versionCode;
                } catch (Throwable ignored) {
                        return 0L;
                }
        }

        public static long getEffectiveEngineVersionCode(Context context, File cachedApk, JSONObject manifest) {
                long conservativeMinimum = manifest.optLong("engineMinimumVersionCode",
                                manifest.optLong("engineVersionCode", 0L));
                try {
                        if (cachedApk.isFile()) {
                                PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                                                cachedApk.getAbsolutePath(), 0);
                                if (packageInfo != null) {
                                        long apkCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                                        ? packageInfo.getLongVersionCode()
                                                        : packageInfo.versionCode;
                                        return Math.max(conservativeMinimum, apkCode);
                                }
                        }
                } catch (Throwable ignored) { }
                return conservativeMinimum;
        }

        public static long getApkVersionCode(Context context, File apkFile) {
                try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                                        apkFile.getAbsolutePath(), 0);
                        if (packageInfo != null) {
                                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                                ? packageInfo.getLongVersionCode()
                                                : packageInfo.versionCode;
                        }
                } catch (Throwable ignored) { }
                return 0L;
        }

        public static boolean isUsbPayloadImport(JSONObject manifest) {
                return manifest.optBoolean("usbPayloadImport", false)
                                && manifest.optJSONObject("payloadManifest") != null
                                && manifest.optLong("payloadArchiveSize", -1L) > 0L
                                && manifest.optString("payloadArchiveSHA256", "")
                                        .matches("[a-fA-F0-9]{64}");
        }

        public static void deleteUsbTransportPart(Context context, JSONObject manifest) {
                if (!isUsbPayloadImport(manifest)) return;
                File usbDirectory = context.getExternalFilesDir("mobsik-usb");
                if (usbDirectory != null) {
                        new File(usbDirectory, "game-payload.zip.part").delete();
                }
        }

        public static boolean isVerifiedArchive(File file, long expectedSize,
                        String expectedSHA256) throws IOException, NoSuchAlgorithmException {
                return file != null && file.isFile() && expectedSize > 0L
                                && file.length() == expectedSize
                                && expectedSHA256.length() == 64
                                && fileMatchesSha256(file, expectedSHA256);
        }

        public static boolean isRecoverableFailure(Throwable failure) {
                String message = failure.getMessage() == null
                                ? "" : failure.getMessage().toLowerCase(Locale.ROOT);
                return failure instanceof PayloadMismatchException
                                || failure instanceof ZipException
                                || message.contains("payload file missing")
                                || message.contains("payload metadata missing")
                                || message.contains("payload integrity failed")
                                || message.contains("content contract missing")
                                || message.contains("invalid zip");
        }

        public static void writeRejectedTransportMarker(File markerFile, RemoteFileInfo remoteInfo,
                        File transport, long localSize, String localSHA256) {
                if (localSize <= 0L || localSHA256 == null || localSHA256.length() != 64) return;
                long remoteSize = remoteInfo.size > 0L
                                ? remoteInfo.size
                                : (transport.isFile() ? transport.length() : -1L);
                if (remoteSize <= 0L) return;
                try {
                        JSONObject marker = new JSONObject()
                                        .put("formatVersion", 3)
                                        .put("verificationScope", "signed-content")
                                        .put("localTransportSizeHint", localSize)
                                        .put("localTransportSHA256Hint", localSHA256)
                                        .put("remoteSize", remoteSize)
                                        .put("etag", remoteInfo.etag)
                                        .put("lastModified", remoteInfo.lastModified)
                                        .put("rejectedAt", System.currentTimeMillis());
                        writeFileAtomically(markerFile, marker.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Throwable ignored) { }
        }

        public static boolean fileMatchesSha256(File file, String expectedHex)
                        throws IOException, NoSuchAlgorithmException {
                if (!file.isFile() || expectedHex.length() != 64) return false;
                String actual;
                try (InputStream input = new FileInputStream(file)) {
                        actual = sha256Hex(input);
                }
                return expectedHex.equalsIgnoreCase(actual);
        }

        public static void verifyQaSetupZip(File setupZip, String expectedVersion) throws Exception {
                try (ZipFile zip = new ZipFile(setupZip)) {
                        int files = 0;
                        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                                ZipEntry entry = entries.nextElement();
                                if (entry.isDirectory()) continue;
                                String name = entry.getName();
                                if (!"manifest.json".equals(name) && !"prod.keys".equals(name)
                                                && !"firmware.zip".equals(name)) {
                                        throw new SetupContractException("unexpected QA setup entry");
                                }
                                files++;
                        }
                        if (files != 3) throw new SetupContractException("QA setup entries missing");
                        ZipEntry manifestEntry = zip.getEntry("manifest.json");
                        ZipEntry keysEntry = zip.getEntry("prod.keys");
                        ZipEntry firmwareEntry = zip.getEntry("firmware.zip");
                        if (manifestEntry == null || keysEntry == null || firmwareEntry == null
                                        || keysEntry.getSize() <= 1000L || firmwareEntry.getSize() <= 1024L * 1024L) {
                                throw new SetupContractException("QA setup contents incomplete");
                        }
                        JSONObject manifest = new JSONObject(readLimitedString(zip.getInputStream(manifestEntry), 64 * 1024));
                        if (manifest.optInt("schemaVersion", 0) != 1
                                        || !"mobsik-switch-private-qa-setup".equals(
                                                        manifest.optString("bundleType", ""))) {
                                throw new SetupContractException("QA setup manifest invalid");
                        }
                        JSONObject keys = manifest.optJSONObject("keys");
                        JSONObject firmware = manifest.optJSONObject("firmware");
                        if (keys == null || firmware == null
                                        || !"prod.keys".equals(keys.optString("file", ""))
                                        || !"firmware.zip".equals(firmware.optString("file", ""))
                                        || !expectedVersion.equals(firmware.optString("version", ""))) {
                                throw new SetupContractException("QA setup version mismatch");
                        }
                }
        }

        public static ReadyPayload findReadyPayload(Context context, JSONObject manifest) {
                try {
                        File root = getPayloadRoot(context, manifest);
                        File deliveryRoot = new File(root, "mobsik-delivery/"
                                        + sanitizePathSegment(manifest.optString("gameID", "game")));
                        File readyFile = new File(deliveryRoot, ".payload-ready.json");
                        if (!readyFile.isFile()) readyFile = new File(deliveryRoot, ".game-ready.json");
                        if (readyFile.isFile()) {
                                JSONObject stored = new JSONObject(readStreamToString(new FileInputStream(readyFile)));
                                JSONObject advertisedManifest = manifest.optJSONObject("payloadManifest");
                                if (sameGameContract(stored, advertisedManifest)) {
                                        if (advertisedManifest != null) stored = advertisedManifest;
                                        File gameFile = resolvePayloadFile(deliveryRoot, "game", stored, "gameFile");
                                        long expectedSize = stored.optLong("gameSize", -1L);
                                        if (gameFile.isFile() && (expectedSize <= 0L || gameFile.length() == expectedSize)
                                                        && verifyContentEntries(deliveryRoot, stored, false)) {
                                                File engineFile = resolvePayloadFile(deliveryRoot, "engine",
                                                                stored, "engineFile");
                                                return new ReadyPayload(deliveryRoot, gameFile, engineFile, stored, true);
                                        }
                                }
                        }
                } catch (Exception ignored) { }
                return null;
        }

        public static ReadyPayload loadVerifiedGame(File deliveryRoot, File gameReadyFile,
                        JSONObject manifest) throws Exception {
                if (!gameReadyFile.isFile()) {
                        Log.i("MobsikRemotePayload", "Verified game marker is not present");
                        return null;
                }
                JSONObject cached = new JSONObject(readStreamToString(
                                new FileInputStream(gameReadyFile)));
                JSONObject advertised = manifest.optJSONObject("payloadManifest");
                if (!sameGameContract(cached, advertised)) {
                        Log.w("MobsikRemotePayload", "Verified game marker has a different signed contract");
                        return null;
                }
                if (advertised != null) cached = advertised;
                File gameFile = resolvePayloadFile(deliveryRoot, "game", cached, "gameFile");
                if (!fileMatchesSha256(gameFile, cached.optString("gameSHA256", ""))) {
                        Log.w("MobsikRemotePayload", "Verified base game is missing or changed");
                        return null;
                }
                if (!verifyContentEntries(deliveryRoot, cached, true)) {
                        Log.w("MobsikRemotePayload", "Verified update or DLC is missing or changed");
                        return null;
                }
                File engineFile = resolvePayloadFile(deliveryRoot, "engine", cached, "engineFile");
                if (cached.optString("engineEntry", "").length() > 0) {
                        if (!fileMatchesSha256(engineFile, cached.optString("engineSHA256", ""))) {
                                return null;
                        }
                }
                return new ReadyPayload(deliveryRoot, gameFile, engineFile, cached, true);
        }

        public static ReadyPayload recoverVerifiedGame(File deliveryRoot, File gameReadyFile,
                        JSONObject advertisedManifest,
                        JSONObject spec) throws Exception {
                if (advertisedManifest == null
                                || advertisedManifest.optString("engineEntry", "").length() > 0) {
                        return null;
                }
                File gameFile = resolvePayloadFile(deliveryRoot, "game",
                                advertisedManifest, "gameFile");
                if (!fileMatchesSha256(gameFile, advertisedManifest.optString("gameSHA256", ""))) {
                        Log.i("MobsikRemotePayload", "No recoverable verified game is present");
                        return null;
                }
                writeFileAtomically(gameReadyFile,
                                advertisedManifest.toString().getBytes(StandardCharsets.UTF_8));
                Log.i("MobsikRemotePayload",
                                "Recovered verified game independently of failed Core preparation");
                return loadVerifiedGame(deliveryRoot, gameReadyFile, spec);
        }

        public static void checkQaSetupOrder(JSONObject spec, JSONObject descriptor,
                        boolean setupImported) throws SetupContractException {
                if (spec.optBoolean("localQA", false)
                                && descriptor.optBoolean("remoteQASetup", false)
                                && !setupImported) {
                        throw new SetupContractException("remote QA setup must be imported before ROM preparation");
                }
        }

        private static void writeSetupMarker(File markerFile, long size,
                        String sha, String version, File setupZip) throws Exception {
                JSONObject marker = new JSONObject()
                                .put("schemaVersion", 1)
                                .put("bundleVersion", version)
                                .put("bundleSize", size)
                                .put("bundleSHA256", sha)
                                .put("fileLastModified", setupZip.lastModified());
                writeFileAtomically(markerFile, marker.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static ActivityRef loadVerifiedQaSetup(File setupZip, File markerFile,
                        long expectedSize, String expectedSHA, String expectedVersion) {
                try {
                        if (!setupZip.isFile() || setupZip.length() != expectedSize
                                        || !markerFile.isFile()) {
                                return null;
                        }
                        JSONObject marker = new JSONObject(readStreamToString(
                                        new FileInputStream(markerFile)));
                        if (marker.optInt("schemaVersion", 0) != 1
                                        || marker.optLong("bundleSize", -1L) != expectedSize
                                        || !expectedSHA.equalsIgnoreCase(
                                                        marker.optString("bundleSHA256", ""))
                                        || !expectedVersion.equals(
                                                        marker.optString("bundleVersion", ""))
                                        || marker.optLong("fileLastModified", -1L)
                                                        != setupZip.lastModified()) {
                                return null;
                        }
                        return new ActivityRef(setupZip, expectedSHA);
                } catch (Throwable ignored) {
                        return null;
                }
        }

        public static void allowRomDownload(Context context, JSONObject spec) throws Exception {
                File deliveryRoot = new File(getPayloadRoot(context, spec), "mobsik-delivery/"
                                + sanitizePathSegment(spec.optString("gameID", "game")));
                File marker = new File(deliveryRoot, ".core-update-required.json");
                JSONObject value = new JSONObject(readStreamToString(new FileInputStream(marker)));
                value.put("allowROMDownload", true);
                writeFileAtomically(marker, value.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static synchronized ActivityRef importRemoteQaSetup(Context context, JSONObject spec,
                        JSONObject descriptor, LoaderStateProbe callback,
                        ActivityRef activityRef) throws Exception {
                if (!spec.optBoolean("localQA", false)
                                || !descriptor.optBoolean("remoteQASetup", false)) return null;
                JSONObject setupSpec = spec.optJSONObject("qaSetupDownload");
                long setupSize = spec.optLong("qaSetupBundleSize", -1L);
                String setupSHA = spec.optString("qaSetupBundleSHA256", "").toLowerCase(Locale.ROOT);
                String setupVersion = spec.optString("qaSetupBundleVersion", "").trim();
                if (setupSpec == null || setupSize <= 0L
                                || setupSize > 1024L * 1024L * 1024L
                                || !setupSHA.matches("^[0-9a-f]{64}$")
                                || setupVersion.length() == 0) {
                        throw new SetupContractException("remote QA setup contract missing");
                }
                File root = getPayloadRoot(context, spec);
                File deliveryRoot = new File(root, "mobsik-delivery/"
                                + sanitizePathSegment(spec.optString("gameID", "game")));
                if (!deliveryRoot.isDirectory() && !deliveryRoot.mkdirs()) {
                        throw new SetupContractException("QA setup storage unavailable");
                }
                File setupFile = new File(deliveryRoot, "mobsik-qa-setup.zip");
                File setupMarker = new File(deliveryRoot, ".qa-setup-ready.json");
                ActivityRef cached = loadVerifiedQaSetup(setupFile, setupMarker,
                                setupSize, setupSHA, setupVersion);
                if (cached != null) {
                        Log.i("MobsikRemotePayload", "Reusing verified remote QA setup package");
                        return cached;
                }
                String setupUrl = decryptDownloadLink(context, setupSpec, "qa-setup");
                if (setupUrl.length() == 0 || !isAllowedUrl(new URL(setupUrl), true)) {
                        throw new SetupContractException("remote QA setup URL missing");
                }
                activityRef.notifyUi("Проверяем тестовую среду",
                                "Подготавливаем системные файлы до загрузки игры.");
                downloadFileWithResume(context, setupUrl, setupFile, callback,
                                activityRef, true, 2, 3, 1024L * 1024L * 1024L);
                try {
                        if (setupFile.length() != setupSize
                                        || !fileMatchesSha256(setupFile, setupSHA)) {
                                throw new SetupContractException("remote QA setup integrity failed");
                        }
                        verifyQaSetupZip(setupFile, setupVersion);
                        writeSetupMarker(setupMarker, setupSize, setupSHA, setupVersion, setupFile);
                        return new ActivityRef(setupFile, setupSHA);
                } catch (Throwable failure) {
                        setupMarker.delete();
                        setupFile.delete();
                        if (failure instanceof SetupContractException) {
                                throw (SetupContractException) failure;
                        }
                        throw new SetupContractException("remote QA setup archive invalid", failure);
                }
        }

        public static File getQaSetupFile(Context context, JSONObject spec) {
                try {
                        if (!spec.optBoolean("localQA", false)) return null;
                        long setupSize = spec.optLong("qaSetupBundleSize", -1L);
                        String setupSHA = spec.optString("qaSetupBundleSHA256", "").toLowerCase(Locale.ROOT);
                        String setupVersion = spec.optString("qaSetupBundleVersion", "").trim();
                        File root = getPayloadRoot(context, spec);
                        File deliveryRoot = new File(root, "mobsik-delivery/"
                                        + sanitizePathSegment(spec.optString("gameID", "game")));
                        ActivityRef ready = loadVerifiedQaSetup(
                                        new File(deliveryRoot, "mobsik-qa-setup.zip"),
                                        new File(deliveryRoot, ".qa-setup-ready.json"),
                                        setupSize, setupSHA, setupVersion);
                        return ready == null ? null : (File) ready.activity;
                } catch (Throwable ignored) {
                        return null;
                }
        }

        public static File getVerifiedEngineFile(Context context, JSONObject spec) {
                try {
                        JSONObject manifest = spec.optJSONObject("payloadManifest");
                        if (manifest == null || manifest.optString("engineEntry", "").length() > 0) return null;
                        File root = getPayloadRoot(context, spec);
                        File deliveryRoot = new File(root, "mobsik-delivery/"
                                        + sanitizePathSegment(spec.optString("gameID", "game")));
                        File engine = resolvePayloadFile(deliveryRoot, "engine", manifest, "engineFile");
                        verifyEngineApk(context, engine, manifest);
                        return engine;
                } catch (Throwable ignored) {
                        return null;
                }
        }

        public static ReadyPayload commitDirectRom(File deliveryRoot, File romFile,
                        File gameReadyFile, JSONObject spec,
                        JSONObject descriptor) throws Exception {
                JSONObject directManifest = spec.optJSONObject("payloadManifest");
                if (directManifest != null && romFile.isFile()
                                && (directManifest.optJSONArray("contentEntries") == null
                                                || directManifest.optJSONArray("contentEntries").length() <= 0)) {
                        long expectedSize = directManifest.optLong("gameSize", -1L);
                        String expectedSHA = directManifest.optString("gameSHA256", "").toLowerCase();
                        if (expectedSize > 0L && romFile.length() == expectedSize
                                        && expectedSHA.length() == 64
                                        && fileMatchesSha256(romFile, expectedSHA)) {
                                if (directManifest.optString("engineEntry", "").length() > 0) {
                                        throw new Exception("direct ROM requires shared Core delivery");
                                }
                                File finalGame = resolvePayloadFile(deliveryRoot, "game",
                                                directManifest, "gameFile");
                                File finalEngine = resolvePayloadFile(deliveryRoot, "engine",
                                                directManifest, "engineFile");
                                if (finalGame.exists() && !fileMatchesSha256(finalGame, expectedSHA)) {
                                        boolean ownerUpdate = spec.optBoolean("localQA", false)
                                                        && descriptor.optBoolean("allowPayloadUpdate", false);
                                        if (!ownerUpdate) throw new PayloadConflictException();
                                        if (!finalGame.delete()) {
                                                throw new Exception("cannot replace owner QA game payload");
                                        }
                                }
                                if (!finalGame.isFile()) {
                                        if (!romFile.renameTo(finalGame)) {
                                                throw new Exception("cannot commit direct game payload");
                                        }
                                } else {
                                        romFile.delete();
                                }
                                writeFileAtomically(gameReadyFile,
                                                directManifest.toString().getBytes(StandardCharsets.UTF_8));
                                Log.i("MobsikRemotePayload", "Accepted direct ROM after signed size/SHA-256 verification");
                                return new ReadyPayload(deliveryRoot, finalGame, finalEngine, directManifest, false);
                        }
                }

                try (ZipFile archive = new ZipFile(romFile)) {
                        JSONObject manifest = spec.optJSONObject("payloadManifest");
                        if (manifest == null) {
                                ZipEntry manifestEntry = archive.getEntry("mobsik_payload.json");
                                if (manifestEntry == null) throw new Exception("payload metadata missing");
                                manifest = new JSONObject(readStreamToString(archive.getInputStream(manifestEntry)));
                        }
                        File finalGame = resolvePayloadFile(deliveryRoot, "game", manifest, "gameFile");
                        File finalEngine = resolvePayloadFile(deliveryRoot, "engine", manifest, "engineFile");
                        boolean ownerUpdate = spec.optBoolean("localQA", false)
                                        && descriptor.optBoolean("allowPayloadUpdate", false);
                        extractZipEntryVerified(archive, manifest, "gameEntry", "gameSHA256",
                                        "gameSize", finalGame, ownerUpdate, true);
                        JSONArray contentEntries = manifest.optJSONArray("contentEntries");
                        if (contentEntries != null) {
                                for (int index = 0; index < contentEntries.length(); index++) {
                                        JSONObject content = contentEntries.optJSONObject(index);
                                        if (content == null) throw new Exception("content contract missing");
                                        extractZipEntryVerified(archive, content, "entry", "SHA256",
                                                        "size", resolveContentFile(deliveryRoot, content),
                                                        false, false);
                                }
                        }
                        writeFileAtomically(gameReadyFile, manifest.toString().getBytes(StandardCharsets.UTF_8));
                        if (manifest.optString("engineEntry", "").length() > 0) {
                                extractZipEntryVerified(archive, manifest, "engineEntry", "engineSHA256",
                                                "", finalEngine, true, false);
                        } else {
                                romFile.delete();
                        }
                        return new ReadyPayload(deliveryRoot, finalGame, finalEngine, manifest, false);
                }
        }

        public static synchronized ReadyPayload preparePayload(Context context,
                        JSONObject spec,
                        JSONObject descriptor,
                        GameEntry coreGate,
                        boolean qaSetupImported,
                        LoaderStateProbe callback,
                        ActivityRef activityRef) throws Exception {
                String policy = spec.optString("engineUpdatePolicy",
                                "core-only-loader-immutable.v1");
                if (!"core-only-loader-immutable.v1".equals(policy)) {
                        throw new Exception("unsupported engine update policy");
                }
                checkBootstrapPolicy(spec);
                activityRef.notifyUi("Проверяем файлы игры",
                                "Это займёт несколько секунд. Ничего нажимать не нужно.");
                File root = getPayloadRoot(context, spec);
                File deliveryRoot = new File(root, "mobsik-delivery/"
                                + sanitizePathSegment(spec.optString("gameID", "game")));
                File readyFile = new File(deliveryRoot, ".payload-ready.json");
                File gameReadyFile = new File(deliveryRoot, ".game-ready.json");
                File rejectedMarker = new File(deliveryRoot, ".payload-rejected.json");
                File bundle = new File(deliveryRoot, "game-payload.zip");
                JSONObject advertisedManifest = spec.optJSONObject("payloadManifest");
                if (spec.optInt("formatVersion", 1) >= 2 && advertisedManifest == null) {
                        throw new Exception("signed payload manifest missing");
                }
                enforceCoreGate(context, advertisedManifest, coreGate);
                checkQaSetupOrder(spec, descriptor, qaSetupImported);

                if (coreGate != null && coreGate.readyPayload != null
                                && sameGameContract(coreGate.readyPayload.manifest, advertisedManifest)) {
                        writeFileAtomically(readyFile,
                                        coreGate.readyPayload.manifest.toString().getBytes(StandardCharsets.UTF_8));
                        rejectedMarker.delete();
                        deleteUsbTransportPart(context, spec);
                        return coreGate.readyPayload;
                }

                if (readyFile.isFile()) {
                        ReadyPayload cached = loadCachedPayload(context, deliveryRoot, readyFile, spec);
                        if (cached != null) {
                                writeFileAtomically(readyFile,
                                                cached.manifest.toString().getBytes(StandardCharsets.UTF_8));
                                rejectedMarker.delete();
                                deleteUsbTransportPart(context, spec);
                                return cached;
                        }
                }
                if (!deliveryRoot.isDirectory() && !deliveryRoot.mkdirs()) {
                        throw new Exception("storage unavailable");
                }
                ReadyPayload verifiedGame = loadVerifiedGame(deliveryRoot,
                                gameReadyFile.isFile() ? gameReadyFile : readyFile, spec);
                if (verifiedGame != null) {
                        writeFileAtomically(readyFile,
                                        verifiedGame.manifest.toString().getBytes(StandardCharsets.UTF_8));
                        bundle.delete();
                        rejectedMarker.delete();
                        deleteUsbTransportPart(context, spec);
                        return verifiedGame;
                }
                ReadyPayload recoveredGame = recoverVerifiedGame(deliveryRoot, gameReadyFile,
                                advertisedManifest, spec);
                if (recoveredGame != null) {
                        writeFileAtomically(readyFile,
                                        recoveredGame.manifest.toString().getBytes(StandardCharsets.UTF_8));
                        bundle.delete();
                        rejectedMarker.delete();
                        deleteUsbTransportPart(context, spec);
                        return recoveredGame;
                }

                boolean localQA = spec.optBoolean("localQA", false);
                boolean coreDownloadMayBeNeeded = advertisedManifest != null
                                && advertisedManifest.optString("engineEntry", "").length() == 0
                                && !isCompatibleEngineInstalled(context, advertisedManifest);
                boolean setupDownloadIsSeparate = spec.optBoolean("localQA", false)
                                && descriptor.optBoolean("remoteQASetup", false);
                int totalSteps = setupDownloadIsSeparate ? 3 : (coreDownloadMayBeNeeded ? 2 : 1);
                int romStep = setupDownloadIsSeparate ? 3 : 1;
                activityRef.notifyUi("Подготавливаем загрузку",
                                "Проверяем соединение и свободное место.");
                long expectedArchiveSize = spec.optLong("payloadArchiveSize", -1L);
                String expectedArchiveSHA = spec.optString("payloadArchiveSHA256", "")
                                .toLowerCase(Locale.ROOT);
                File partFile = new File(deliveryRoot, "game-payload.zip.part");
                File usbTransport = null;
                if (localQA || isUsbPayloadImport(spec)) {
                        File usbDirectory = context.getExternalFilesDir("mobsik-usb");
                        if (usbDirectory != null) usbTransport = new File(usbDirectory,
                                        "game-payload.zip.part");
                }
                if (!isVerifiedArchive(usbTransport, expectedArchiveSize, expectedArchiveSHA)) {
                        usbTransport = partFile;
                }
                boolean usbTransportVerified = isVerifiedArchive(usbTransport,
                                expectedArchiveSize, expectedArchiveSHA);
                RemoteFileInfo remoteInfo = new RemoteFileInfo(-1L, "", "");
                if (bundle.isFile() && bundle.length() > 0L && !usbTransportVerified) {
                        Log.i("MobsikRemotePayload", "Reusing retained ROM archive after interrupted preparation");
                } else if (usbTransportVerified) {
                        if (usbTransport.equals(partFile)) {
                                if (bundle.exists() && !bundle.delete()) {
                                        throw new Exception("cannot replace download bundle");
                                }
                                if (!usbTransport.renameTo(bundle)) {
                                        throw new Exception("cannot commit completed download bundle");
                                }
                        } else {
                                if (bundle.exists() && !bundle.delete()) {
                                        throw new Exception("cannot replace download bundle");
                                }
                                bundle = usbTransport;
                        }
                        Log.i("MobsikRemotePayload", "Reusing a complete signed ROM transfer");
                        MobsikLoaderActivity activity = (MobsikLoaderActivity) activityRef.activity;
                        activity.runOnUiThread(new DownloadProgressTask(activityRef, romStep,
                                        totalSteps, expectedArchiveSize, expectedArchiveSize, 0L));
                } else {
                        File blockedMarker = new File(deliveryRoot, ".core-update-required.json");
                        if (blockedMarker.isFile()) {
                                JSONObject value = new JSONObject(readStreamToString(
                                                new FileInputStream(blockedMarker)));
                                if (!value.optBoolean("allowROMDownload", false)) {
                                        throw new CoreUpdatedException(partFile.isFile() && partFile.length() > 0L);
                                }
                        }
                        String payloadUrl = decryptDownloadLink(context, spec.optJSONObject("romDownload"), "rom");
                        if (payloadUrl.length() == 0) throw new MissingLinkException();
                        remoteInfo = probeDownloadSize(payloadUrl, localQA);
                        if (rejectedMarker.isFile()) {
                                Log.i("MobsikRemotePayload",
                                                "Discarding previous transport rejection before signed content check");
                                rejectedMarker.delete();
                        }
                        if (partFile.isFile() && remoteInfo.size > 0L && partFile.length() == remoteInfo.size) {
                                if (bundle.exists() && !bundle.delete()) {
                                        throw new Exception("cannot replace download bundle");
                                }
                                if (!partFile.renameTo(bundle)) {
                                        throw new Exception("cannot commit completed download bundle");
                                }
                                Log.i("MobsikRemotePayload", "Reusing complete repacked ROM transport; signed content check follows");
                                MobsikLoaderActivity activity = (MobsikLoaderActivity) activityRef.activity;
                                activity.runOnUiThread(new DownloadProgressTask(activityRef, romStep,
                                                totalSteps, remoteInfo.size, remoteInfo.size, 0L));
                        } else {
                                downloadFileWithResume(context, payloadUrl, bundle,
                                                callback, activityRef, localQA, romStep, totalSteps,
                                                128L * 1024L * 1024L * 1024L);
                        }
                }
                activityRef.notifyUi("Подготавливаем файлы игры",
                                "Проверяем загрузку и распаковываем файлы. Ничего нажимать не нужно.");
                ReadyPayload ready;
                try {
                        enforceCoreGate(context, advertisedManifest, coreGate);
                        checkQaSetupOrder(spec, descriptor, qaSetupImported);
                        long bundleSize = bundle.isFile() ? bundle.length() : -1L;
                        if (bundleSize <= 0L || bundleSize > 128L * 1024L * 1024L * 1024L) {
                                throw new PayloadMismatchException(bundleSize);
                        }
                        ready = commitDirectRom(deliveryRoot, bundle, gameReadyFile, spec, descriptor);
                } catch (Throwable verificationFailure) {
                        if (!gameReadyFile.isFile() && isRecoverableFailure(verificationFailure)) {
                                writeRejectedTransportMarker(rejectedMarker, remoteInfo, bundle,
                                                expectedArchiveSize, expectedArchiveSHA);
                        }
                        if (isRecoverableFailure(verificationFailure)) {
                                bundle.delete();
                        }
                        throw verificationFailure;
                }
                writeFileAtomically(readyFile, ready.manifest.toString().getBytes(StandardCharsets.UTF_8));
                bundle.delete();
                partFile.delete();
                deleteUsbTransportPart(context, spec);
                new File(deliveryRoot, ".core-update-required.json").delete();
                rejectedMarker.delete();
                return ready;
        }

        public static ReadyPayload loadCachedPayload(Context context, File deliveryRoot,
                        File readyFile, JSONObject spec) throws Exception {
                if (!readyFile.isFile()) return null;
                JSONObject cached = new JSONObject(readStreamToString(new FileInputStream(readyFile)));
                JSONObject advertisedManifest = spec.optJSONObject("payloadManifest");
                if (!sameGameContract(cached, advertisedManifest)) {
                        Log.w("MobsikRemotePayload", "Cached payload contract does not match this Loader");
                        return null;
                }
                if (advertisedManifest != null) cached = advertisedManifest;
                File gameFile = resolvePayloadFile(deliveryRoot, "game", cached, "gameFile");
                File engineFile = resolvePayloadFile(deliveryRoot, "engine", cached, "engineFile");
                if (!fileMatchesSha256(gameFile, cached.optString("gameSHA256", ""))) {
                        Log.w("MobsikRemotePayload", "Cached game is missing or failed integrity verification");
                        return null;
                }
                if (!verifyContentEntries(deliveryRoot, cached, true)) {
                        return null;
                }
                if (cached.optString("engineEntry", "").length() > 0) {
                        if (!fileMatchesSha256(engineFile, cached.optString("engineSHA256", ""))) {
                                Log.w("MobsikRemotePayload", "Cached embedded Core failed integrity verification");
                                return null;
                        }
                } else {
                        try {
                                verifyEngineApk(context, engineFile, cached);
                        } catch (Throwable ignored) {
                                if (!isCompatibleEngineInstalled(context, cached)) {
                                        Log.w("MobsikRemotePayload", "Neither cached nor installed shared Core satisfies Loader contract");
                                        return null;
                                }
                        }
                }
                return new ReadyPayload(deliveryRoot, gameFile, engineFile, cached, true);
        }

        public static RemoteFileInfo probeDownloadSize(String initialUrl, boolean localQA)
                        throws MalformedURLException {
                URL currentUrl = new URL(initialUrl);
                for (int redirect = 0; redirect < 10; redirect++) {
                        HttpURLConnection connection = null;
                        try {
                                if (!isAllowedUrl(currentUrl, localQA)) {
                                        return new RemoteFileInfo(-1L, "", "");
                                }
                                connection = (HttpURLConnection) currentUrl.openConnection();
                                connection.setInstanceFollowRedirects(false);
                                connection.setConnectTimeout(15_000);
                                connection.setReadTimeout(15_000);
                                connection.setRequestProperty("Range", "bytes=0-0");
                                connection.setRequestProperty("User-Agent", "Mobsik-Universal-Loader/2.1");
                                connection.setRequestProperty("Accept", "application/zip,*/*");
                                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                                connection.setRequestProperty("Pragma", "no-cache");
                                int responseCode = connection.getResponseCode();
                                if (responseCode >= 300 && responseCode < 400) {
                                        String location = connection.getHeaderField("Location");
                                        connection.disconnect();
                                        connection = null;
                                        if (location == null || location.length() == 0) {
                                                return new RemoteFileInfo(-1L, "", "");
                                        }
                                        currentUrl = new URL(currentUrl, location);
                                        continue;
                                }
                                long size = responseCode == HttpURLConnection.HTTP_PARTIAL
                                                ? parseContentRangeTotal(connection.getHeaderField("Content-Range"))
                                                : connection.getContentLengthLong();
                                RemoteFileInfo info = new RemoteFileInfo(size,
                                                connection.getHeaderField("ETag"),
                                                connection.getHeaderField("Last-Modified"));
                                connection.disconnect();
                                return info;
                        } catch (Throwable ignored) {
                        } finally {
                                if (connection != null) connection.disconnect();
                        }
                        break;
                }
                return new RemoteFileInfo(-1L, "", "");
        }

        private static long parseContentRangeTotal(String header) {
                if (header == null) return -1L;
                int slash = header.lastIndexOf('/');
                if (slash < 0 || slash + 1 >= header.length()) return -1L;
                try { return Long.parseLong(header.substring(slash + 1).trim()); }
                catch (Throwable ignored) { return -1L; }
        }

        public static void extractZipEntryVerified(ZipFile zip, JSONObject spec, String entryField,
                        String shaField, String sizeField, File targetFile,
                        boolean allowUpdate, boolean allowDisplayRenameFallback) throws Exception {
                String expectedSHA = spec.optString(shaField, "").toLowerCase();
                if (fileMatchesSha256(targetFile, expectedSHA)) return;
                if (targetFile.exists() && !allowUpdate) throw new PayloadConflictException();

                String requestedEntry = spec.optString(entryField, "");
                ZipEntry zipEntry = zip.getEntry(requestedEntry);
                // A renamed entry is accepted when it is the only one with the signed size and
                // extension, or when its SHA-256 matches the signed value.
                if ((zipEntry == null || zipEntry.isDirectory()) && allowDisplayRenameFallback) {
                        long expectedSize = spec.optLong(sizeField, -1L);
                        String expectedSHA256 = spec.optString(shaField, "").toLowerCase();
                        int extensionStart = requestedEntry.lastIndexOf('.');
                        String requestedExtension = extensionStart < 0 ? ""
                                        : requestedEntry.substring(extensionStart).toLowerCase();
                        if (expectedSize > 0L && expectedSHA256.length() == 64
                                        && requestedExtension.length() != 0) {
                                ZipEntry sizeMatch = null;
                                int sizeMatches = 0;
                                for (Enumeration<? extends ZipEntry> entries = zip.entries();
                                                entries.hasMoreElements();) {
                                        ZipEntry candidate = entries.nextElement();
                                        String candidateName = candidate.getName();
                                        if (candidate.isDirectory()
                                                        || candidateName.startsWith("__MACOSX/")
                                                        || candidate.getSize() != expectedSize
                                                        || !candidateName.toLowerCase()
                                                                        .endsWith(requestedExtension)) {
                                                continue;
                                        }
                                        sizeMatch = candidate;
                                        sizeMatches++;
                                }
                                if (sizeMatches == 1) {
                                        zipEntry = sizeMatch;
                                        Log.i("MobsikRemotePayload",
                                                        "Accepted renamed ROM entry after signed size/type check");
                                } else if (sizeMatches > 1) {
                                        for (Enumeration<? extends ZipEntry> entries = zip.entries();
                                                        entries.hasMoreElements();) {
                                                ZipEntry candidate = entries.nextElement();
                                                String candidateName = candidate.getName();
                                                if (candidate.isDirectory()
                                                                || candidateName.startsWith("__MACOSX/")
                                                                || candidate.getSize() != expectedSize
                                                                || !candidateName.toLowerCase()
                                                                                .endsWith(requestedExtension)
                                                                || !expectedSHA256.equals(sha256Hex(
                                                                                zip.getInputStream(candidate)))) {
                                                        continue;
                                                }
                                                zipEntry = candidate;
                                                Log.i("MobsikRemotePayload",
                                                                "Accepted renamed ROM entry after signed SHA-256 check");
                                                break;
                                        }
                                }
                        }
                }
                if (zipEntry == null || zipEntry.isDirectory()) {
                        throw new Exception("payload file missing");
                }
                File partFile = new File(targetFile.getParentFile(), targetFile.getName() + ".part");
                if (partFile.exists()) partFile.delete();
                try (InputStream input = zip.getInputStream(zipEntry);
                                FileOutputStream output = new FileOutputStream(partFile)) {
                        byte[] buffer = new byte[1024 * 1024];
                        int read;
                        while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
                        output.getFD().sync();
                }
                if (!fileMatchesSha256(partFile, expectedSHA)) {
                        partFile.delete();
                        throw new Exception("payload integrity failed");
                }
                if (targetFile.exists() && !targetFile.delete()) {
                        partFile.delete();
                        throw new Exception("cannot update cached component");
                }
                if (!partFile.renameTo(targetFile)) throw new Exception("cannot commit payload");
        }

        public static void writeFileAtomically(File targetFile, byte[] bytes) throws Exception {
                File partFile = new File(targetFile.getParentFile(), targetFile.getName() + ".part");
                try (FileOutputStream output = new FileOutputStream(partFile)) {
                        output.write(bytes);
                        output.getFD().sync();
                }
                if (targetFile.exists()) targetFile.delete();
                if (!partFile.renameTo(targetFile)) throw new Exception("cannot save payload marker");
        }

        public static void keepTransportForVerification(File transport, File deliveryRoot, JSONObject manifest) {
                File retained = new File(deliveryRoot, "game-payload.zip");
                if (retained.exists()) return;
                // A Core download that turns out to carry the game archive is kept for the ROM check.
                try (ZipFile zip = new ZipFile(transport)) {
                        ZipEntry entry = zip.getEntry(manifest.optString("gameEntry", ""));
                        if (entry != null && entry.getSize() == manifest.optLong("gameSize", -1L)
                                        && transport.renameTo(retained)) {
                                Log.w("MobsikRemotePayload",
                                                "Core channel returned game transport; retained for signed ROM verification");
                        }
                } catch (Exception ignored) { }
        }

        public static String readStreamToString(InputStream input) throws IOException {
                try (InputStream stream = input;
                                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = stream.read(buffer)) >= 0) output.write(buffer, 0, read);
                        return output.toString(StandardCharsets.UTF_8.name());
                }
        }

        public static String readLimitedString(InputStream input, int limit) throws Exception {
                try (InputStream stream = input;
                                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16384];
                        int total = 0;
                        int read;
                        while ((read = stream.read(buffer)) >= 0) {
                                total += read;
                                if (total > limit) throw new Exception("response too large");
                                output.write(buffer, 0, read);
                        }
                        return output.toString(StandardCharsets.UTF_8.name());
                }
        }

        public static String sanitizePathSegment(String value) {
                if (value == null) return "";
                String safe = value.replaceAll("[^A-Za-z0-9._-]", "_");
                if (!safe.equals(".") && !safe.equals("..")) return safe;
                return "";
        }

        public static String sha256Hex(InputStream input) throws IOException, NoSuchAlgorithmException {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream stream = input) {
                        byte[] buffer = new byte[1024 * 1024];
                        int read;
                        while ((read = stream.read(buffer)) >= 0) digest.update(buffer, 0, read);
                }
                StringBuilder builder = new StringBuilder(64);
                for (byte value : digest.digest()) {
                        builder.append(String.format("%02x", value & 0xff));
                }
                return builder.toString();
        }
}
