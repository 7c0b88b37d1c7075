/*
 * Holds process-wide state for the related-games feature: a main-thread handler, a two-thread
 * pool, a single-thread scheduler, a response cache keyed by news id and a BitmapMemoryCache
 * created with 4194304. parseRelated turns a catalog reply into at most six RelatedItem entries.
 * isAllowedUrl and normalizeNewsId are the link and id checks that both parseRelated and
 * RelatedWorker apply.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RelatedApi {
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    public static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();
    public static final LinkedHashMap<String, StampedPayload> responseCache = new LinkedHashMap<>();
    public static final BitmapMemoryCache bitmapCache = new BitmapMemoryCache(4194304);

    public static RelatedResult parseRelated(byte[] bytes, String requestedNewsId) throws JSONException {
        // Bodies over 65536 bytes give EMPTY without being parsed. Malformed JSON throws
        // JSONException to the caller.
        if (bytes.length > 65536) {
            return RelatedResult.EMPTY;
        }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The reply must have the boolean ok set to true and a news_id that normalizes to the
        // requested id, so a reply for another id yields EMPTY.
        if (!Boolean.TRUE.equals(json.opt("ok")) || !requestedNewsId.equals(normalizeNewsId(String.valueOf(json.opt("news_id"))))) {
            return RelatedResult.EMPTY;
        }
        JSONArray items = json.optJSONArray("items");
        if (items == null) {
            return RelatedResult.EMPTY;
        }
        ArrayList<RelatedItem> list = new ArrayList<>();
        HashSet<String> seenUrls = new HashSet<>();
        // Only the first six array slots are examined, so rejected entries lower the count instead
        // of being replaced by later ones.
        for (int i = 0; i < Math.min(items.length(), 6); i++) {
            JSONObject entry = items.optJSONObject(i);
            if (entry != null && (entry.opt("title") instanceof String) && (entry.opt("url") instanceof String)) {
                String title = entry.getString("title").trim();
                String link = entry.getString("url");
                String iconUrl = entry.opt("icon") instanceof String ? entry.getString("icon") : "";
                // A title must be 1–300 characters after trimming, and a link must pass
                // isAllowedUrl and not repeat an earlier one. A disallowed icon becomes "" but the
                // item is kept.
                if (!title.isEmpty() && title.length() <= 300 && isAllowedUrl(link) && seenUrls.add(link)) {
                    list.add(new RelatedItem(title, link, isAllowedUrl(iconUrl) ? iconUrl : ""));
                }
            }
        }
        json.optString("source", "related");
        return new RelatedResult(list);
    }

    /**
     * Accepts only https URLs on host catalog.example, in any letter case, with no user info and
     * either no port or port 443. Unparsable input returns false.
     */
    public static boolean isAllowedUrl(String url) {
        try {
            URL parsed = new URL(url);
            return "https".equals(parsed.getProtocol()) && "catalog.example".equalsIgnoreCase(parsed.getHost()) && parsed.getUserInfo() == null && (parsed.getPort() == -1 || parsed.getPort() == 443);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts 1 to 10 digits and drops leading zeros. For example, "007" gives "7", while "0" and
     * "12345678901" both give "".
     */
    public static String normalizeNewsId(String value) {
        if (value == null || !value.matches("[0-9]{1,10}")) {
            return "";
        }
        long id = Long.parseLong(value);
        return id > 0 ? Long.toString(id) : "";
    }
}
