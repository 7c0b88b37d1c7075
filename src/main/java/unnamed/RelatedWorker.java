/*
 * Runs one of five jobs chosen by the type code, with untyped arguments that each case casts back.
 * Type 0 sets a status on the loader view. Type 1 fetches related games for a news id through the
 * shared time-limited cache, then posts type 2. Type 2 builds the related-games strip and submits
 * a type 3 icon download for each card that has an icon URL. Type 3 downloads and downsamples an
 * icon, then posts the final case, which shows it. Cases 1 and 3 always post to the main handler,
 * so the UI step still runs after a failed request.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class RelatedWorker implements Runnable {
    /**
     * Selects the case in run. Codes 0 to 3 have their own cases, and any other value shows a
     * downloaded icon.
     */
    public final int type;
    /**
     * For types 1 to 4, arg1 is the RelatedFetcher. For type 0 it is the ActivityRef.
     */
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public RelatedWorker(Object arg1, Object arg2, Object arg3, int type) {
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                // Status update on the loader screen
                ActivityRef holder = (ActivityRef) this.arg1;
                String label = (String) this.arg2;
                String detail = (String) this.arg3;
                ((MobsikLoaderActivity) holder.activity).preloaderView.setStatus(label, detail);
                return;
            }
            case 1: {
                // Background fetch of related games, backed by the shared response cache
                String rawNewsId = (String) this.arg2;
                RelatedFetcher fetcher = (RelatedFetcher) this.arg1;
                LoaderStateProbe callback = (LoaderStateProbe) this.arg3;
                // Raw ids are normalized, so "0042" and "42" share a cache entry. An empty
                // normalized id gives EMPTY without a request or a cache write.
                String newsId = RelatedApi.normalizeNewsId(rawNewsId);
                RelatedResult result;
                lookup: {
                    if (newsId.isEmpty()) {
                        result = RelatedResult.EMPTY;
                    } else {
                        // Expiry uses elapsedRealtime, which counts time since boot and is not
                        // affected by wall-clock changes.
                        long realtime = SystemClock.elapsedRealtime();
                        LinkedHashMap<String, StampedPayload> cache = RelatedApi.responseCache;
                        // The pool has two threads and both use this map, so every access is
                        // synchronized on it. The lock is not held during the network call.
                        synchronized (cache) {
                            StampedPayload cached = cache.get(newsId);
                            // A cached entry is used only until its expiresAt. An expired entry
                            // falls through to a new request and is overwritten below.
                            if (cached != null && cached.expiresAt > realtime) {
                                result = cached.payload;
                                break lookup;
                            }
                        }
                        // Network failures, non-200 replies and parse errors all leave EMPTY,
                        // which is cached for 30 s so the same id is not requested again at once.
                        result = RelatedResult.EMPTY;
                        long cacheMillis = 30000L;
                        try {
                            // The limit passed here, 65536, matches the body size above which
                            // parseRelated gives up.
                            HttpResponse response = RelatedFetcher.fetch(fetcher, "https://catalog.example/api/related?news_id=".concat(newsId), 65536);
                            if (response.statusCode == 200) {
                                result = RelatedApi.parseRelated(response.body, newsId);
                            }
                            // A 429 reply shortens the caching of the empty result to 5 s, so the
                            // id can be retried sooner.
                            if (response.statusCode == 429) {
                                cacheMillis = 5000L;
                            }
                        } catch (Exception e) {
                        }
                        // An interrupted thread skips caching, but its result is still posted
                        // below.
                        if (!Thread.currentThread().isInterrupted()) {
                            synchronized (cache) {
                                cache.put(newsId, new StampedPayload(result, SystemClock.elapsedRealtime() + cacheMillis));
                                // At most 32 ids are kept, by removing the oldest-inserted keys
                                // first. Putting an existing key again keeps its old position,
                                // because the map uses insertion order.
                                while (cache.size() > 32) {
                                    cache.remove(cache.keySet().iterator().next());
                                }
                            }
                        }
                    }
                }
                fetcher.cancel();
                // Hands the same fetcher, callback and result to the main thread as type 2.
                RelatedApi.MAIN_HANDLER.post(new RelatedWorker(fetcher, callback, result, 2));
                return;
            }
            case 2: {
                // Builds the related games strip on the main thread
                RelatedFetcher fetcher = (RelatedFetcher) this.arg1;
                LoaderStateProbe callback = (LoaderStateProbe) this.arg2;
                RelatedResult result = (RelatedResult) this.arg3;
                // Nothing is built if the fetcher is marked cancelled or the strip is closed.
                if (!fetcher.cancelled) {
                    RelatedGamesStrip strip = (RelatedGamesStrip) callback.host;
                    if (!strip.closed) {
                        int subtitleColor = strip.disabledColor;
                        String subtitle = strip.subtitle;
                        int titleColor = strip.textColor;
                        String heading = strip.title;
                        // Earlier strip content is cleared so that repeated results do not stack.
                        // An empty result only hides the strip.
                        strip.removeAllViews();
                        if (result.items.isEmpty()) {
                            strip.setVisibility(View.GONE);
                        } else {
                            strip.setVisibility(View.VISIBLE);
                            LinearLayout header = new LinearLayout(strip.getContext());
                            header.setGravity(Gravity.CENTER_VERTICAL);
                            LinearLayout titles = new LinearLayout(strip.getContext());
                            titles.setOrientation(LinearLayout.VERTICAL);
                            titles.setPadding(0, 0, strip.dp(8), 0);
                            // The heading and subtitle are added only when they are not blank,
                            // each with its own tag.
                            if (!heading.trim().isEmpty()) {
                                View headingView = strip.createText(heading, 13, titleColor, true);
                                headingView.setTag("mobsik-related-heading");
                                titles.addView(headingView);
                            }
                            if (!subtitle.trim().isEmpty()) {
                                View subtitleView = strip.createText(subtitle, 11, subtitleColor, false);
                                subtitleView.setTag("mobsik-related-subtitle");
                                titles.addView(subtitleView);
                            }
                            header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                            strip.prevButton = strip.createButton("Назад", "Предыдущие игры");
                            strip.nextButton = strip.createButton("Ещё", "Следующие игры");
                            // The button width scales with the font scale clamped to 1–1.5. For
                            // example, a scale of 1.3 gives round(83.2) = 83 dp, 2.0 gives 96 dp,
                            // and 0.85 stays at 64 dp.
                            int buttonWidth = strip.dp(Math.round(Math.max(1.0F,
                                    Math.min(1.5F, strip.getResources().getConfiguration().fontScale)) * 64.0F));
                            header.addView(strip.prevButton, new LinearLayout.LayoutParams(buttonWidth, strip.dp(48)));
                            LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(buttonWidth, strip.dp(48));
                            nextParams.leftMargin = strip.dp(8);
                            header.addView(strip.nextButton, nextParams);
                            strip.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            (strip.scroller = new HorizontalScrollView(strip.getContext())).setHorizontalScrollBarEnabled(false);
                            strip.scroller.setFillViewport(true);
                            (strip.cardRow = new LinearLayout(strip.getContext())).setGravity(Gravity.CENTER_VERTICAL);
                            strip.scroller.addView(strip.cardRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            scrollParams.topMargin = strip.dp(8);
                            strip.addView(strip.scroller, scrollParams);
                            // Code 0 is given to the back button and code 1 to the next button.
                            strip.prevButton.setOnClickListener(new NavButtonListener(strip, 0));
                            strip.nextButton.setOnClickListener(new NavButtonListener(strip, 1));
                            strip.scroller.setOnScrollChangeListener(new StripScrollListener(strip));
                            int index = 0;
                            for (RelatedItem item : result.items) {
                                RelatedCard card = new RelatedCard(strip.getContext());
                                card.setTag("mobsik-related-card");
                                card.setGravity(Gravity.CENTER_VERTICAL);
                                card.setPadding(strip.dp(10), strip.dp(10), strip.dp(10), strip.dp(10));
                                card.setBackground(strip.buttonBackground());
                                card.setFocusable(true);
                                card.setClickable(true);
                                String title = item.title;
                                String iconUrl = item.iconUrl;
                                card.setContentDescription(title.concat(". Открыть страницу игры в браузере"));
                                // Each card opens its own item's URL through the loader's
                                // preloader view, so the strip's context must be the
                                // MobsikLoaderActivity.
                                card.setOnClickListener(view -> ((MobsikLoaderActivity) strip.getContext()).preloaderView.openUrl(item.url));
                                ImageView icon = new ImageView(strip.getContext());
                                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                icon.setBackground(strip.createRoundedBackground(strip.surfaceColor, subtitleColor, 1));
                                icon.setClipToOutline(true);
                                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                card.addView(icon, new LinearLayout.LayoutParams(strip.dp(48), strip.dp(48)));
                                TextView titleView = strip.createText(item.title, 13, titleColor, true);
                                titleView.setMaxLines(3);
                                titleView.setEllipsize(TextUtils.TruncateAt.END);
                                titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                                titleParams.leftMargin = strip.dp(10);
                                card.addView(titleView, titleParams);
                                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(strip.dp(190),
                                        Math.max(strip.dp(76), strip.dp(68)));
                                // Only cards after the first get a left margin, which leaves 8 dp
                                // gaps between cards and no leading gap.
                                if (index > 0) {
                                    cardParams.leftMargin = strip.dp(8);
                                }
                                strip.cardRow.addView(card, cardParams);
                                // parseRelated turns disallowed icons into "", so those cards keep
                                // only the rounded background. The other cards start a download on
                                // the shared two-thread pool.
                                if (!iconUrl.isEmpty()) {
                                    ImageTarget target = new ImageTarget(strip, icon);
                                    RelatedFetcher imageFetcher = new RelatedFetcher();
                                    // The future is stored on the fetcher before scheduleTimeout
                                    // is called.
                                    imageFetcher.task = RelatedApi.EXECUTOR.submit(new RelatedWorker(iconUrl, imageFetcher, target, 3));
                                    imageFetcher.scheduleTimeout();
                                    // Each icon fetcher is kept in the strip's pendingTasks.
                                    strip.pendingTasks.add(imageFetcher);
                                }
                                index++;
                            }
                            // The render step is posted to the strip's queue, so it runs after
                            // this method has added every card.
                            strip.post(new RenderRunnable(strip, 0));
                        }
                    }
                }
                return;
            }
            case 3: {
                // Downloads and downsamples a card icon
                String imageUrl = (String) this.arg2;
                RelatedFetcher fetcher = (RelatedFetcher) this.arg1;
                ImageTarget target = (ImageTarget) this.arg3;
                BitmapMemoryCache bitmapCache = RelatedApi.bitmapCache;
                // The bitmap cache is checked first, and a hit skips both the URL check and the
                // download.
                Bitmap bitmap = bitmapCache.get(imageUrl);
                // The URL is checked again here, so only https catalog.example addresses are ever
                // fetched, whoever submitted the task.
                if (bitmap == null && RelatedApi.isAllowedUrl(imageUrl)) {
                    try {
                        HttpResponse response = RelatedFetcher.fetch(fetcher, imageUrl, 1048576);
                        byte[] bytes = response.body;
                        if (response.statusCode == 200) {
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            // A bounds-only decode reads the width and height without allocating
                            // pixels. Non-positive sizes leave the bitmap null.
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                                bounds.inSampleSize = 1;
                                // The sample size doubles until the longer side fits 192 px. For
                                // example, 1000x600 goes through 1, 2, 4 and 8 and decodes to
                                // about 125x75.
                                while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 192) {
                                    bounds.inSampleSize *= 2;
                                }
                                bounds.inJustDecodeBounds = false;
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                                if (bitmap != null) {
                                    // Only decoded bitmaps are cached, so a failed icon is
                                    // downloaded again the next time it is requested.
                                    bitmapCache.put(imageUrl, bitmap);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                fetcher.cancel();
                // This posts even when the bitmap is null, and the final case then leaves the icon
                // untouched.
                RelatedApi.MAIN_HANDLER.post(new RelatedWorker(fetcher, target, bitmap, 4));
                return;
            }
            default: {
                // Shows a loaded icon unless the strip went away meanwhile
                RelatedFetcher fetcher = (RelatedFetcher) this.arg1;
                ImageTarget target = (ImageTarget) this.arg2;
                Bitmap bitmap = (Bitmap) this.arg3;
                // The icon is set only if the fetcher is not cancelled, the strip is not closed
                // and a bitmap arrived.
                if (!fetcher.cancelled) {
                    RelatedGamesStrip strip = target.strip;
                    ImageView thumb = target.thumb;
                    if (!strip.closed && bitmap != null) {
                        thumb.setImageBitmap(bitmap);
                    }
                }
                return;
            }
        }
    }

    /**
     * Takes the URL first but stores it in arg2 and the fetcher in arg1, the layout that the type
     * 3 case reads.
     */
    public RelatedWorker(String url, RelatedFetcher fetcher, Object arg3, int type) {
        this.type = type;
        this.arg2 = url;
        this.arg1 = fetcher;
        this.arg3 = arg3;
    }
}
