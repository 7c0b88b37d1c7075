package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public abstract class PayloadLoader {

    private static final int DOWNLOAD_CONNECT_TIMEOUT = 30000;
    private static final int DOWNLOAD_READ_TIMEOUT = 120000;
    private static final int MAX_DOWNLOAD_REDIRECTS = 10;
    private static final int MAX_DOWNLOAD_ATTEMPTS = 6;
    private static final String CORE_ONLY_POLICY = "core-only-loader-immutable.v1";
    private static final long MAX_ROM_BYTES = 128L * 1024L * 1024L * 1024L;
    private static final long MAX_ENGINE_BYTES = 1024L * 1024L * 1024L;

    /**
     * HTTPS is mandatory. Plain HTTP is accepted only for local QA builds and only for
     * loopback hosts.
     */
    public static boolean isAllowedUrl(URL url, boolean allowLoopbackHttp) {
        if ("https".equalsIgnoreCase(url.getProtocol())) return true;
        if (!allowLoopbackHttp || !"http".equalsIgnoreCase(url.getProtocol())) return false;
        final String host = url.getHost();
        return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) || "::1".equals(host);
    }

    /**
     * Extracts the game (and an embedded Core, if any) from the downloaded bundle and
     * writes the game-ready marker.
     */
    public static PayloadFiles installPayload(Context context,
                                       File rootDir,
                                       File bundleFile,
                                       File readyFile,
                                       JSONObject requirement,
                                       ActivityRef activityRef,
                                       MessagePoster messagePoster) throws Exception {

        try (ZipFile bundle = new ZipFile(bundleFile)) {
            final JSONObject manifest;
            final JSONObject packagedManifest = requirement.optJSONObject("payloadManifest");
            if (packagedManifest != null) {
                manifest = packagedManifest;
            } else {
                final ZipEntry manifestEntry = bundle.getEntry("mobsik_payload.json");
                if (manifestEntry == null) throw new Exception("payload metadata missing");
                manifest = new JSONObject(readStreamAsText(bundle.getInputStream(manifestEntry)));
            }

            final java.io.File romFile = resolvePayloadFile(rootDir, "game", manifest, "gameFile");
            final java.io.File engineFile = resolvePayloadFile(rootDir, "engine", manifest, "engineFile");
            extractZipEntry(bundle, manifest, "gameEntry", "gameSHA256", "gameSize",
                    romFile, false, true);
            // Publish the game marker before the Core is prepared.
            writeFileAtomic(readyFile, manifest.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            if (manifest.optString("engineEntry", "").length() > 0) {
                extractZipEntry(bundle, manifest, "engineEntry", "engineSHA256", "",
                        engineFile, true, false);
            } else {
                // No embedded Core: the bundle is no longer needed and the Core is
                // prepared separately.
                bundleFile.delete();
                ensureEngine(context, requirement, manifest, engineFile, activityRef, messagePoster);
            }
            return new PayloadFiles(romFile, engineFile, manifest, false);
        }
    }

    public static PayloadFiles restoreCachedPayload(Context context,
                                             File rootDir,
                                             File readyFile,
                                             JSONObject requirement,
                                             ActivityRef activityRef,
                                             MessagePoster messagePoster) throws Exception {
        if (!readyFile.isFile()) return null;
        final JSONObject manifest = new JSONObject(
                readStreamAsText(new FileInputStream(readyFile)));
        if (!manifestMatches(manifest, requirement.optJSONObject("payloadManifest"))) return null;
        final java.io.File romFile =
                resolvePayloadFile(rootDir, "game", manifest, "gameFile");
        if (!verifySha256File(romFile, manifest.optString("gameSHA256", ""))) return null;
        final java.io.File engineFile =
                resolvePayloadFile(rootDir, "engine", manifest, "engineFile");
        if (manifest.optString("engineEntry", "").length() > 0) {
            if (!verifySha256File(engineFile, manifest.optString("engineSHA256", ""))) {
                return null;
            }
        } else {
            ensureEngine(context, requirement, manifest, engineFile, activityRef, messagePoster);
        }
        return new PayloadFiles(romFile, engineFile, manifest, true);
    }

    public static java.io.File resolvePayloadFile(File rootDir, String folder, JSONObject manifest, String key) throws Exception {
        final String safeName = sanitizePathSegment(manifest.optString(key, ""));
        if (safeName.length() == 0) throw new Exception("invalid payload name");
        final java.io.File directory = new java.io.File(rootDir, folder);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("cannot create payload folder");
        final java.io.File file = new java.io.File(directory, safeName);
        final String root = directory.getCanonicalPath() + java.io.File.separator;
        if (!file.getCanonicalPath().startsWith(root)) throw new Exception("invalid payload path");
        return file;
    }

    public static void downloadBundle(Context context,
                               String urlAddress,
                               File destination,
                               ActivityRef activityRef,
                               MessagePoster messagePoster,
                               boolean allowLoopbackHttp,
                               int currentStep,
                               int totalSteps,
                               long expectedMaximumBytes) throws Exception {

        final File partialFile = new File(destination.getParentFile(),
                destination.getName() + ".part");
        if (destination.exists() && !destination.delete()) {
            throw new Exception("cannot replace download bundle");
        }
        Exception lastError = null;
        for (int attempt = 0; attempt < MAX_DOWNLOAD_ATTEMPTS; attempt++) {
            URL currentUrl = new URL(urlAddress);
            try {
                for (int redirects = 0; redirects < MAX_DOWNLOAD_REDIRECTS; redirects++) {
                    if (!isAllowedUrl(currentUrl, allowLoopbackHttp)) {
                        throw new Exception("download URL must use HTTPS");
                    }

                    long startOffset = partialFile.isFile() ? partialFile.length() : 0L;
                    final HttpURLConnection connection = (HttpURLConnection) currentUrl.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT);
                    connection.setReadTimeout(DOWNLOAD_READ_TIMEOUT);
                    connection.setRequestProperty("User-Agent", "Mobsik-Universal-Loader/2.0");
                    connection.setRequestProperty("Accept", "application/zip,*/*");
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    if (startOffset > 0L) connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
                    final int responseCode = connection.getResponseCode();

                    if (responseCode >= 300 && responseCode < 400) {
                        final String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (location == null || location.length() == 0)
                            throw new Exception("download redirect missing");
                        currentUrl = new URL(currentUrl, location);
                        continue;
                    }
                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != 206) {
                        connection.disconnect();
                        throw new Exception("download HTTP " + responseCode);
                    }

                    final boolean partialContent = responseCode == 206 && startOffset > 0L;
                    if (!partialContent) startOffset = 0L;
                    final long remainingLength = connection.getContentLengthLong();
                    final long completeLength = remainingLength > 0L
                            ? remainingLength + startOffset : -1L;
                    if (completeLength > expectedMaximumBytes || startOffset > expectedMaximumBytes) {
                        connection.disconnect();
                        throw new Exception("download bundle too large");
                    }

                    long downloadedBytes = startOffset;
                    double smoothedSpeed = 0.0;
                    long lastProgressTimeNanos = System.nanoTime();
                    long lastProgressBytes = downloadedBytes;
                    InputStream input = connection.getInputStream();
                    try {
                        try (FileOutputStream output = new FileOutputStream(partialFile,
                                partialContent)) {
                            final byte[] buffer = new byte[1024 * 1024];
                            int readBytes;
                            while ((readBytes = input.read(buffer)) >= 0) {
                                if (activityRef.activity.destroyed)
                                    throw new InterruptedException("cancelled");
                                downloadedBytes += readBytes;
                                if (downloadedBytes > expectedMaximumBytes) {
                                    throw new Exception("download bundle too large");
                                }
                                output.write(buffer, 0, readBytes);
                                final long nowNanos = System.nanoTime();
                                final long elapsedNanos = nowNanos - lastProgressTimeNanos;
                                if (elapsedNanos < 250000000L) continue;

                                // Bytes per second, smoothed with an exponential moving average.
                                final double currentSpeed = (downloadedBytes
                                        - lastProgressBytes) * 1000000000d / elapsedNanos;
                                smoothedSpeed = smoothedSpeed <= 0.0 ? currentSpeed
                                        : currentSpeed * 0.28d + smoothedSpeed * 0.72d;
                                messagePoster.activity.runOnUiThread(new DownloadProgressUpdater(
                                        messagePoster, currentStep, totalSteps,
                                        downloadedBytes, completeLength, Math.max(0L, Math.round(smoothedSpeed))));
                                lastProgressBytes = downloadedBytes;
                                lastProgressTimeNanos = nowNanos;
                            }
                            output.getFD().sync();
                        }
                    } finally {
                        input.close();
                    }

                    if (downloadedBytes <= 0L || completeLength >= 0L
                            && downloadedBytes != completeLength) {
                        throw new Exception("download bundle truncated");
                    }
                    if (!partialFile.renameTo(destination)) {
                        throw new Exception("cannot commit download bundle");
                    }
                    final long totalBytes = completeLength > 0L ? completeLength : downloadedBytes;
                    messagePoster.activity.runOnUiThread(new DownloadProgressUpdater(
                            messagePoster, currentStep, totalSteps,
                            downloadedBytes, totalBytes, Math.max(0L, Math.round(smoothedSpeed))));
                    connection.disconnect();
                    return;
                }
                throw new Exception("too many download redirects");
            } catch (InterruptedException interruption) {
                throw interruption;
            } catch (Exception temporaryFailure) {
                lastError = temporaryFailure;
                if (activityRef.activity.destroyed)
                    throw new InterruptedException("cancelled");
                final ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null || connectivityManager.getActiveNetwork() == null) {
                    final MobsikLoaderActivity activity = messagePoster.activity;
                    final PreloaderView preloaderView = activity.gameScreen;
                    activity.runOnUiThread(new ViewAnimator(preloaderView, 1));
                }
                Thread.sleep(Math.min(5_000L, 750L * (attempt + 1L)));
            }
        }
        throw lastError == null ? new Exception("download failed") : lastError;
    }

    public static void extractZipEntry(ZipFile bundle,
                                JSONObject manifest,
                                String key,
                                String shaKey,
                                String sizeKey,
                                File destinationFile,
                                boolean replaceExisting,
                                boolean allowRenamedEntry) throws Exception {
        final String expectedSha = manifest.optString(shaKey, "").toLowerCase();
        if (verifySha256File(destinationFile, expectedSha)) return;
        if (destinationFile.exists() && !replaceExisting) throw new CachedPayloadException();
        String resolvedKey = manifest.optString(key, "");
        ZipEntry entry = bundle.getEntry(resolvedKey);
        if ((entry == null || entry.isDirectory()) && allowRenamedEntry) {
            // Look for a renamed entry with the signed size and extension.
            final long expectedSize = manifest.optLong(sizeKey, -1L);
            final String expectedHash = manifest.optString(shaKey, "").toLowerCase();
            final int dot = resolvedKey.lastIndexOf('.');
            final String suffix = dot < 0 ? "" : resolvedKey.substring(dot).toLowerCase();
            if (expectedSize > 0L && expectedHash.length() == 64 && suffix.length() != 0) {
                ZipEntry unique = null;
                int count = 0;
                for (Enumeration<? extends ZipEntry> entries = bundle.entries();
                     entries.hasMoreElements(); ) {
                    final ZipEntry candidate = entries.nextElement();
                    final String candidateName = candidate.getName();
                    if (candidate.isDirectory() || candidateName.startsWith("__MACOSX/")
                            || candidate.getSize() != expectedSize
                            || !candidateName.toLowerCase().endsWith(suffix)) continue;
                    count++;
                    unique = candidate;
                }
                if (count == 1) {
                    entry = unique;
                    Log.i("MobsikRemotePayload",
                            "Accepted renamed ROM entry after signed size/type check");
                } else if (count > 1) {
                    for (Enumeration<? extends ZipEntry> entries = bundle.entries();
                         entries.hasMoreElements(); ) {
                        final ZipEntry candidate = entries.nextElement();
                        final String candidateName = candidate.getName();
                        if (candidate.isDirectory() || candidateName.startsWith("__MACOSX/")
                                || candidate.getSize() != expectedSize
                                || !candidateName.toLowerCase().endsWith(suffix)) continue;
                        if (!expectedHash.equals(sha256Hex(bundle.getInputStream(candidate)))) continue;
                        entry = candidate;
                        Log.i("MobsikRemotePayload",
                                "Accepted renamed ROM entry after signed SHA-256 check");
                        break;
                    }
                }
            }
        }
        if (entry == null || entry.isDirectory())
            throw new Exception("payload file missing");

        final File temporaryFile = new File(destinationFile.getParentFile(),
                destinationFile.getName() + ".part");
        if (temporaryFile.exists()) temporaryFile.delete();
        InputStream input = bundle.getInputStream(entry);
        try {
            try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
                final byte[] buffer = new byte[1024 * 1024];
                int readBytes;
                while ((readBytes = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, readBytes);
                }
                output.getFD().sync();
            }
        } finally {
            input.close();
        }
        if (!verifySha256File(temporaryFile, expectedSha)) {
            temporaryFile.delete();
            throw new Exception("payload integrity failed");
        }
        if (destinationFile.exists() && !destinationFile.delete()) {
            temporaryFile.delete();
            throw new Exception("cannot update cached component");
        }
        if (!temporaryFile.renameTo(destinationFile)) {
            throw new Exception("cannot commit payload");
        }
    }

    /**
     * Extracts the single Core APK from a downloaded engine ZIP and verifies it before
     * committing it to its cached location.
     */
    public static void extractEngineApk(Context context, File engineBundle, JSONObject manifest,
                                 File destinationFile, ActivityRef activityRef) throws Exception {
        final File temporaryFile = new File(destinationFile.getParentFile(),
                destinationFile.getName() + ".part.apk");
        if (temporaryFile.exists() && !temporaryFile.delete())
            throw new Exception("cannot replace temporary engine");
        try {
            try (ZipFile bundle = new ZipFile(engineBundle)) {
                ZipEntry selectedEntry = null;
                for (Enumeration<? extends ZipEntry> entries = bundle.entries(); entries.hasMoreElements(); ) {
                    final ZipEntry candidate = entries.nextElement();
                    final String name = candidate.getName().toLowerCase(Locale.ROOT);
                    if (candidate.isDirectory() || name.startsWith("__macosx/")
                            || !name.endsWith(".apk")) continue;
                    // A Core ZIP must contain exactly one APK.
                    if (selectedEntry != null) throw new Exception("engine ZIP contains multiple APK files");
                    selectedEntry = candidate;
                }
                if (selectedEntry == null || selectedEntry.getSize() <= 0L
                        || selectedEntry.getSize() > MAX_ENGINE_BYTES)
                    throw new Exception("engine APK missing or too large");
                long copiedBytes = 0L;
                final InputStream input = bundle.getInputStream(selectedEntry);
                try {
                    try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
                        final byte[] data = new byte[1024 * 1024];
                        int readBytes;
                        while ((readBytes = input.read(data)) >= 0) {
                            if (activityRef.activity.destroyed) throw new InterruptedException("cancelled");
                            copiedBytes += readBytes;
                            if (copiedBytes > MAX_ENGINE_BYTES) throw new Exception("engine APK too large");
                            output.write(data, 0, readBytes);
                        }
                        output.getFD().sync();
                    }
                } finally {
                    input.close();
                }
                if (copiedBytes != selectedEntry.getSize()) throw new Exception("engine bundle truncated");
            }
            verifyEngineApk(context, temporaryFile, manifest);
            if (destinationFile.exists() && !destinationFile.delete())
                throw new Exception("cannot update cached engine");
            if (!temporaryFile.renameTo(destinationFile))
                throw new Exception("cannot commit engine");
        } finally {
            temporaryFile.delete();
        }
    }

    /**
     * Opens an already prepared payload from its ready marker without downloading anything.
     * Only the game size is checked here.
     */
    public static PayloadFiles loadReadyPayload(Context context, JSONObject requirement) {
        try {
            final File rootDir;
            if (requirement.optBoolean("localQA", false)) {
                rootDir = context.getFilesDir();
            } else {
                final java.io.File externalDir = context.getExternalFilesDir(null);
                rootDir = externalDir == null ? context.getFilesDir() : externalDir;
            }
            final java.io.File deliveryRoot = new java.io.File(rootDir,
                    "mobsik-delivery/".concat(sanitizePathSegment(requirement.optString("gameID", "game"))));
            java.io.File readyFile = new java.io.File(deliveryRoot,
                    ".payload-ready.json");
            if (!readyFile.isFile()) {
                readyFile = new java.io.File(deliveryRoot,
                        ".game-ready.json");
            }
            if (!readyFile.isFile()) return null;

            final JSONObject manifest = new JSONObject(readStreamAsText(new FileInputStream(readyFile)));
            if (!manifestMatches(manifest, requirement.optJSONObject("payloadManifest"))) return null;

            final java.io.File romFile = resolvePayloadFile(deliveryRoot, "game", manifest, "gameFile");
            final long expectedSize = manifest.optLong("gameSize", -1L);
            if (!romFile.isFile() || (expectedSize > 0L && romFile.length() != expectedSize))
                return null;
            final java.io.File engineFile =
                    resolvePayloadFile(deliveryRoot, "engine", manifest, "engineFile");
            return new PayloadFiles(romFile, engineFile, manifest, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * ROM files can be large, so integrity is checked through a streaming digest.
     */
    public static boolean verifySha256File(File file, String expectedHex) throws IOException, NoSuchAlgorithmException {
        if (!file.isFile() || expectedHex.length() != 64) return false;
        final String actualHex;
        try (InputStream input = new FileInputStream(file)) {
            actualHex = sha256Hex(input);
        }
        return expectedHex.equalsIgnoreCase(actualHex);
    }

    /**
     * Decrypts a download link that is sealed to this Loader's package name and signing
     * certificate.
     */
    public static String unsealDownloadLink(Context context, JSONObject envelope, String expectedPurpose) throws Exception {
        if (envelope == null || !expectedPurpose.equals(envelope.optString("purpose", "")))
            return "";
        final String envelopeFormat = envelope.optString("format", "");
        final boolean attested = "mobsik-link-v2".equals(envelopeFormat);
        final boolean deprecatedLegacy = "mobsik-link-v1".equals(envelopeFormat);
        if (!attested && !deprecatedLegacy)
            return "";
        final byte[] salt = android.util.Base64.decode(
                envelope.getString("salt"), android.util.Base64.DEFAULT);
        final byte[] sealed = android.util.Base64.decode(
                envelope.getString("sealed"), android.util.Base64.DEFAULT);
        if (salt.length != 16 || sealed.length < 12 + 16 + 1)
            throw new Exception("download link envelope invalid");

        final PackageManager packageManager = context.getPackageManager();
        final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_META_DATA
                        | PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES
                        : PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES
                        | PackageManager.GET_ACTIVITIES);
        final android.content.pm.Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && packageInfo.signingInfo != null
                ? packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signatures;
        if (signatures == null || signatures.length != 1)
            throw new Exception("unexpected Loader signing certificates");
        final java.security.cert.Certificate certificate =
                java.security.cert.CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
        final byte[] encodedCertificate = certificate.getEncoded();
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        final byte[] certificateDigest = sha256.digest(encodedCertificate);

        final ByteArrayOutputStream keyInput = new ByteArrayOutputStream();
        final String domainTag = attested
                ? "mobsik-direct-link-v2\u0000"
                : "mobsik-direct-link-v1\u0000";
        keyInput.write((domainTag + expectedPurpose + "\u0000"
                + context.getPackageName() + "\u0000").getBytes(StandardCharsets.UTF_8));
        keyInput.write(certificateDigest);
        keyInput.write(salt);
        if (attested) {
            final byte[] passportHash = new byte[32];
            keyInput.write(passportHash);
            Arrays.fill(passportHash, (byte) 0);
        }
        final byte[] keyBytes = sha256.digest(keyInput.toByteArray());
        final byte[] nonce = Arrays.copyOfRange(sealed, 0, 12);
        final byte[] ciphertext = Arrays.copyOfRange(sealed, 12, sealed.length);

        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new GCMParameterSpec(128, nonce));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    public static PayloadFiles prepareGamePayload(Context context,
                                           JSONObject requirement,
                                           ActivityRef activityRef,
                                           MessagePoster messagePoster) throws Exception {

        if (!CORE_ONLY_POLICY.equals(
                requirement.optString("engineUpdatePolicy", CORE_ONLY_POLICY))) {
            throw new Exception("unsupported engine update policy");
        }

        messagePoster.showMessage("Проверяем файлы игры",
                "Это займёт несколько секунд. Ничего нажимать не нужно.");

        final java.io.File rootDir;
        if (requirement.optBoolean("localQA", false)) {
            rootDir = context.getFilesDir();
        } else {
            final java.io.File externalDir = context.getExternalFilesDir(null);
            rootDir = externalDir == null ? context.getFilesDir() : externalDir;
        }

        final String gameIdentifier = sanitizePathSegment(requirement.optString("gameID", "game"));
        final java.io.File deliveryRoot = new java.io.File(rootDir,
                "mobsik-delivery/".concat(gameIdentifier));
        final java.io.File readyFile = new java.io.File(deliveryRoot, ".payload-ready.json");
        final java.io.File gameReadyFile = new java.io.File(deliveryRoot,
                ".game-ready.json");
        final java.io.File activeBundle = new java.io.File(deliveryRoot, "game-payload.zip");
        final JSONObject payloadManifest = requirement.optJSONObject("payloadManifest");

        if (readyFile.isFile()) {
            PayloadFiles cachedPayload = null;
            if (readyFile.isFile()) {
                JSONObject cachedManifest = new JSONObject(
                        readStreamAsText(new FileInputStream(readyFile)));
                if (!manifestMatches(cachedManifest, requirement.optJSONObject("payloadManifest"))) {
                    Log.w("MobsikRemotePayload",
                            "Cached payload contract does not match this Loader");
                } else {
                    final java.io.File romFile = resolvePayloadFile(
                            deliveryRoot, "game", cachedManifest, "gameFile");
                    final java.io.File engineFile = resolvePayloadFile(
                            deliveryRoot, "engine", cachedManifest, "engineFile");
                    if (!verifySha256File(romFile,
                            cachedManifest.optString("gameSHA256", ""))) {
                        Log.w("MobsikRemotePayload",
                                "Cached game is missing or failed integrity verification");
                    } else if (cachedManifest.optString("engineEntry", "").length() > 0) {
                        if (!verifySha256File(engineFile,
                                cachedManifest.optString("engineSHA256", ""))) {
                            Log.w("MobsikRemotePayload",
                                    "Cached embedded Core failed integrity verification");
                        } else {
                            cachedPayload = new PayloadFiles(romFile, engineFile,
                                    cachedManifest, true);
                        }
                    } else {
                        try {
                            verifyEngineApk(context, engineFile, cachedManifest);
                            cachedPayload = new PayloadFiles(romFile, engineFile,
                                    cachedManifest, true);
                        } catch (Throwable ignored) {
                            if (isEngineInstalled(context, cachedManifest)) {
                                cachedPayload = new PayloadFiles(romFile, engineFile,
                                        cachedManifest, true);
                            } else {
                                Log.w("MobsikRemotePayload",
                                        "Neither cached nor installed shared Core satisfies Loader contract");
                            }
                        }
                    }
                }
            }
            if (cachedPayload != null) return cachedPayload;
        }

        if (!deliveryRoot.isDirectory() && !deliveryRoot.mkdirs()) throw new Exception("storage unavailable");
        PayloadFiles restoredPayload = restoreCachedPayload(context, deliveryRoot,
                gameReadyFile.isFile() ? gameReadyFile : readyFile, requirement, activityRef, messagePoster);
        if (restoredPayload != null) {
            writeFileAtomic(readyFile, restoredPayload.manifest.toString()
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            activeBundle.delete();
            return restoredPayload;
        }

        // A verified game may already exist after a failed Core preparation;
        // reuse it instead of downloading it again.
        if (payloadManifest != null && payloadManifest.optString("engineEntry", "").length() <= 0) {
            java.io.File cachedRom = resolvePayloadFile(
                    deliveryRoot, "game", payloadManifest, "gameFile");
            if (verifySha256File(cachedRom, payloadManifest.optString("gameSHA256", ""))) {
                writeFileAtomic(gameReadyFile, payloadManifest.toString()
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                Log.i("MobsikRemotePayload",
                        "Recovered verified game independently of failed Core preparation");
                restoredPayload = restoreCachedPayload(context, deliveryRoot, gameReadyFile,
                        requirement, activityRef, messagePoster);
            }
        }
        if (restoredPayload != null) {
            writeFileAtomic(readyFile, restoredPayload.manifest.toString()
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            activeBundle.delete();
            return restoredPayload;
        }

        final JSONObject romDownload = requirement.optJSONObject("romDownload");

        final String downloadUrl = unsealDownloadLink(context, romDownload, "rom");
        final boolean localQA = requirement.optBoolean("localQA", false);
        if (downloadUrl.length() == 0) throw new DownloadLinkMissingException();

        final boolean downloadsCore = payloadManifest != null
                && payloadManifest.optString("engineEntry", "").length() == 0
                && !isEngineInstalled(context, payloadManifest);
        final int downloadSteps = downloadsCore ? 2 : 1;
        messagePoster.showMessage("Подготавливаем загрузку",
                "Проверяем соединение и свободное место.");
        downloadBundle(context, downloadUrl, activeBundle, activityRef, messagePoster,
                localQA, 1, downloadSteps, MAX_ROM_BYTES);

        messagePoster.showMessage("Подготавливаем файлы игры",
                "Проверяем загрузку и распаковываем файлы. Ничего нажимать не нужно.");
        final PayloadFiles payloadFiles;
        try {
            payloadFiles = installPayload(context, deliveryRoot, activeBundle, gameReadyFile,
                    requirement, activityRef, messagePoster);
        } catch (Throwable installationFailure) {
            activeBundle.delete();
            throw installationFailure;
        }
        writeFileAtomic(readyFile, payloadFiles.manifest.toString()
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        activeBundle.delete();
        return payloadFiles;
    }

    public static void ensureEngine(Context context,
                             JSONObject requirement,
                             JSONObject payloadManifest,
                             File engineApkFile,
                             ActivityRef activityRef,
                             MessagePoster messagePoster) throws Exception {
        if (isEngineInstalled(context, payloadManifest)) return;

        // Reuse a cached Core APK when it still passes verification.
        try {
            verifyEngineApk(context, engineApkFile, payloadManifest);
            return;
        } catch (Throwable ignored) {
            // Otherwise download the Core bundle below.
        }

        final String downloadUrl = unsealDownloadLink(context,
                requirement.optJSONObject("engineDownload"),
                "core");
        final boolean localQA = requirement.optBoolean("localQA", false);

        if (downloadUrl.length() == 0 || !isAllowedUrl(new URL(downloadUrl), localQA))
            throw new Exception("Core download URL missing");
        if (engineApkFile.exists() && !engineApkFile.delete())
            throw new Exception("cannot replace cached engine");
        final File engineBundle = new File(engineApkFile.getParentFile(),
                "mobsik_engine_bundle.zip");
        messagePoster.showMessage("Скачивание файлов игры",
                "Остался заключительный файл. Не закрывайте приложение.");
        downloadBundle(context, downloadUrl, engineBundle, activityRef, messagePoster,
                localQA, 2, 2, MAX_ENGINE_BYTES);
        try {
            messagePoster.showMessage("Завершаем подготовку",
                    "Проверяем скачанные файлы. Ничего нажимать не нужно.");
            extractEngineApk(context, engineBundle, payloadManifest, engineApkFile, activityRef);
        } finally {
            engineBundle.delete();
        }
    }

    public static String readStreamAsText(InputStream input) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[16384];
            int count;
            while ((count = input.read(data)) >= 0) output.write(data, 0, count);
            return output.toString(java.nio.charset.StandardCharsets.UTF_8.name());
        } finally {
            input.close();
        }
    }

    /**
     * The APK must be signed with the same certificate as the Loader and satisfy the
     * Core contract of the manifest.
     */
    public static void verifyEngineApk(Context context, File apkFile, JSONObject requirement)
            throws PackageManager.NameNotFoundException, EngineIncompatibleException {
        if (!apkFile.isFile()) {
            throw new EngineIncompatibleException(new PayloadInfo(2,
                    0, requirement.optLong("engineVersionCode", 0L), "missing APK"));
        }
        final PackageManager packageManager = context.getPackageManager();
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_META_DATA
                | PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES
                : PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES
                | PackageManager.GET_ACTIVITIES;
        final PackageInfo engineInfo;
        try {
            engineInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
        } catch (Throwable unreadableApk) {
            throw new EngineIncompatibleException(new PayloadInfo(2,
                    0, requirement.optLong("engineVersionCode", 0L),
                    unreadableApk.getClass().getSimpleName()));
        }
        if (engineInfo == null || engineInfo.applicationInfo == null) {
            throw new EngineIncompatibleException(new PayloadInfo(2,
                    0, requirement.optLong("engineVersionCode", 0L), "unreadable APK"));
        }
        // Point the archive's application info at the APK file.
        engineInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
        engineInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();

        final PackageInfo ownInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        boolean signatureMatches = false;
        try {
            signatureMatches = Arrays.equals(ApkInspector.signatureBytes(engineInfo), ApkInspector.signatureBytes(ownInfo));
        } catch (Throwable ignored) {}
        if (!signatureMatches) {
            throw new EngineIncompatibleException(new PayloadInfo(3,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? engineInfo.getLongVersionCode() : engineInfo.versionCode,
                    requirement.optLong("engineVersionCode", 0L),
                    engineInfo.packageName));
        }

        final PayloadInfo compatibility = ApkInspector.check(
                engineInfo, requirement, null);
        if (compatibility.type != 1)
            throw new EngineIncompatibleException(compatibility);
    }

    public static String sanitizePathSegment(String value) {
        if (value == null) return "";
        final String cleaned = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return cleaned.equals(".") || cleaned.equals("..") ? "" : cleaned;
    }

    public static boolean manifestMatches(JSONObject cached,
                                   JSONObject expected) {
        return expected == null
                || (cached.optString("gameID", "").equals(expected.optString("gameID", ""))
                && cached.optString("gameFile", "").equals(expected.optString("gameFile", ""))
                && cached.optString("gameSHA256", "").equalsIgnoreCase(expected.optString("gameSHA256", ""))
                && cached.optLong("gameSize", -1L) == expected.optLong("gameSize", -2L));
    }

    public static String sha256Hex(InputStream input) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            final byte[] buffer = new byte[1024 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0) digest.update(buffer, 0, count);
        } finally {
            input.close();
        }
        final StringBuilder builder = new StringBuilder(64);
        for (byte value : digest.digest()) builder.append(String.format("%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Checks whether an installed Core package is signed with the Loader's certificate
     * and satisfies the contract of the manifest.
     */
    public static boolean isEngineInstalled(Context context, JSONObject payloadManifest) {
        try {
            final String enginePackageName = payloadManifest.optString("enginePackageName", "");
            if (enginePackageName.length() == 0) return false;
            final PackageManager packageManager = context.getPackageManager();
            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_META_DATA
                    | PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES
                    : PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES
                    | PackageManager.GET_ACTIVITIES;
            final PackageInfo enginePackageInfo = packageManager.getPackageInfo(enginePackageName, flags);
            final PackageInfo ownPackageInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
            boolean sameSigningCertificate = false;
            try {
                sameSigningCertificate = Arrays.equals(
                        ApkInspector.signatureBytes(enginePackageInfo), ApkInspector.signatureBytes(ownPackageInfo));
            } catch (Throwable ignored) {}
            return sameSigningCertificate
                    && ApkInspector.check(enginePackageInfo, payloadManifest, null).type == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void writeFileAtomic(File file, byte[] payload) throws Exception {
        File temporaryFile = new File(file.getParentFile(), file.getName() + ".part");
        try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
            output.write(payload);
            output.getFD().sync();
        }
        if (file.exists()) file.delete();
        if (!temporaryFile.renameTo(file)) throw new Exception("cannot save payload marker");
    }
}
