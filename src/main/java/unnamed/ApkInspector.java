package unnamed;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a Core package against the game's manifest, and keeps the short journal of statuses and
 * failures that the diagnostics button shows.
 */
public abstract class ApkInspector {

    public static final ArrayDeque<String> JOURNAL = new ArrayDeque<>();

    public static PayloadInfo check(PackageInfo packageInfo,
                                          JSONObject payloadManifest,
                                          JSONObject requirement) {
        if (packageInfo == null || packageInfo.applicationInfo == null)
            return new PayloadInfo(4, 0, 0, "missing package");

        final String expectedPackageName =
                getTrimmedOption(payloadManifest, requirement, "enginePackageName");
        if (expectedPackageName.length() == 0 || !expectedPackageName.equals(packageInfo.packageName)) {
            final long actualVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            final long requiredVersion = getLongOption(payloadManifest, requirement,
                    "engineVersionCode", 0L);
            return new PayloadInfo(4, actualVersion,
                    requiredVersion, packageInfo.packageName);
        }

        final long actualVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        final long requiredVersion = getLongOption(payloadManifest, requirement,
                "engineVersionCode", 0L);
        if (requiredVersion > 0L && actualVersion < requiredVersion) {
            return new PayloadInfo(5, actualVersion,
                    requiredVersion, packageInfo.versionName);
        }

        final int requiredContract = (int) getLongOption(payloadManifest, requirement,
                "engineContractVersion", 1L);
        final String requiredPlatform = getTrimmedOption(payloadManifest, requirement, "platformID");
        final BaseBundle metaData = packageInfo.applicationInfo.metaData;
        final String installedPlatform = metaData == null ? "" : String.valueOf(metaData.get("mobsik.platformID"));
        final int installedContract;
        if (metaData == null) installedContract = 0;
        else {
            final Object raw = metaData.get("mobsik.engineContractVersion");
            if (raw instanceof Number) installedContract = ((Number) raw).intValue();
            else {
                int parsed = 0;
                try { parsed = Integer.parseInt(raw == null ? "" : String.valueOf(raw)); }
                catch (NumberFormatException ignored) {}
                installedContract = parsed;
            }
        }
        if (requiredContract >= 2) {
            if (requiredPlatform.length() == 0 || !requiredPlatform.equals(installedPlatform))
                return new PayloadInfo(6, actualVersion,
                        requiredVersion, installedPlatform);
            if (installedContract < requiredContract) {
                return new PayloadInfo(7, actualVersion,
                        requiredVersion, String.valueOf(installedContract));
            }
        } else {
            if (installedContract > 0 && installedContract < requiredContract)
                return new PayloadInfo(7, actualVersion,
                        requiredVersion, String.valueOf(installedContract));
            if (requiredPlatform.length() > 0 && installedPlatform.length() > 0
                    && !requiredPlatform.equals(installedPlatform))
                return new PayloadInfo(6, actualVersion,
                        requiredVersion, installedPlatform);
        }

        final Object capabilities = metaData == null
                ? null : metaData.get("mobsik.engineCapabilities");
        final Set<String> engineCapabilities = new LinkedHashSet<>();
        if (capabilities != null) {
            for (String value : String.valueOf(capabilities).split(",")) {
                final String trimmed = value.trim();
                if (trimmed.length() > 0) engineCapabilities.add(trimmed);
            }
        }
        JSONArray required = payloadManifest == null ? null
                : payloadManifest.optJSONArray("requiredCoreCapabilities");
        if (required == null && requirement != null)
            required = requirement.optJSONArray("requiredCoreCapabilities");
        if (required == null) required = new JSONArray();
        for (int i = 0; i < required.length(); i++) {
            final String capability = required.optString(i, "").trim();
            if (capability.length() != 0 && !engineCapabilities.contains(capability)) {
                return new PayloadInfo(8, actualVersion,
                        requiredVersion, capability);
            }
        }

        final String bridgeActivity =
                getTrimmedOption(payloadManifest, requirement, "engineBridgeActivity");
        final String bridgePermission =
                getTrimmedOption(payloadManifest, requirement, "engineSignaturePermission");
        boolean bridgeFound = bridgeActivity.length() == 0 && bridgePermission.length() == 0;
        if (!bridgeFound && packageInfo.activities != null) {
            for (ActivityInfo activity : packageInfo.activities) {
                if (!bridgeActivity.equals(activity.name)) continue;
                bridgeFound = activity.exported
                        && bridgePermission.equals(activity.permission);
                break;
            }
        }
        if (!bridgeFound) {
            return new PayloadInfo(9, actualVersion,
                    requiredVersion, bridgeActivity);
        }

        return new PayloadInfo(1, actualVersion,
                requiredVersion, "");
    }

    public static long getLongOption(JSONObject payloadManifest,
                              JSONObject requirement,
                              String key,
                              long fallback) {
        if (payloadManifest != null && payloadManifest.has(key)) return payloadManifest.optLong(key, fallback);
        if (requirement != null && requirement.has(key)) return requirement.optLong(key, fallback);
        return fallback;
    }

    public static byte[] signatureBytes(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        android.content.pm.Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory();
            if (signatures == null || signatures.length <= 0) {
                // Fall back to the legacy signature field.
                signatures = packageInfo.signatures;
            }
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0)
            throw new SecurityException("missing signature");
        return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
    }

    public static String getTrimmedOption(JSONObject primary,
                                   JSONObject fallback,
                                   String key) {
        String value = primary == null ? "" : primary.optString(key, "").trim();
        if (value.length() == 0 && fallback != null)
            value = fallback.optString(key, "").trim();
        return value.length() == 0 ? "" : value;
    }

    public static void showStatus(Activity activity, String title, String detail) {
        Log.i("MobsikLoaderActivity", title + (detail == null ? "" : ": " + detail));
        record("status", title, detail);
    }

    public static void reportError(Activity activity, String title, Throwable error) {
        Log.w("MobsikLoaderActivity", title, error);
        record("error", title, String.valueOf(error));
    }

    public static void reportFailure(Activity activity, String title, Throwable error) {
        Log.e("MobsikLoaderActivity", title, error);
        record("failure", title, String.valueOf(error));
    }

    /** The journal, oldest entry first and newest last, one line an entry. */
    public static String journal() {
        synchronized (JOURNAL) {
            return String.join("\n", JOURNAL);
        }
    }

    private static void record(String kind, String title, String detail) {
        synchronized (JOURNAL) {
            JOURNAL.addLast(kind + ": " + title + (detail == null ? "" : " — " + detail));
            // Only the 30 newest entries are kept.
            while (JOURNAL.size() > 30) JOURNAL.removeFirst();
        }
    }
}
