package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/**
 * The preloader screen, built in code: background, ring, status and tip texts, the download
 * panel, the action buttons of the error screens, the rotating scenes and the related games strip.
 */
public final class PreloaderView extends FrameLayout {
    public final JSONObject config;
    public final JSONObject preloaderConfig;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final boolean showProgress;
    public final boolean shortScreen;
    public final boolean veryShortScreen;
    public final ProgressRingView progressRing;
    public final TextView statusText;
    public final TextView tipText;
    public final TextView sectionTitle;
    public final TextView sectionText;
    public final LinearLayout sectionActions;
    public final LinearLayout downloadPanel;
    public final TextView gameFilesLabel;
    public final TextView percentLabel;
    public final ProgressBar downloadProgress;
    public final TextView sizeText;
    public final TextView speedText;
    public final TextView etaText;
    public final LinearLayout actionRow;
    public final RelatedGamesStrip relatedStrip;
    public final JSONArray enabledScenes = new JSONArray();
    public final Runnable diagnosticsCallback;
    public final int accentColor;
    public VideoView videoView;
    public boolean loadFinished;
    public int sceneIndex;
    // Step bookkeeping of DownloadProgressTask: the last step seen, the bytes of finished steps,
    // and the current step's size and received bytes.
    public int currentStep;
    public long finishedStepBytes;
    public long stepSize;
    public long stepDownloaded;

    public PreloaderView(MobsikLoaderActivity activity, JSONObject config) {
        super(activity);
        this.config = config;
        JSONObject preloader = config.optJSONObject("preloader");
        preloaderConfig = preloader == null ? new JSONObject() : preloader;
        showProgress = preloaderConfig.optBoolean("showProgress", true);
        int heightDp = getResources().getConfiguration().screenHeightDp;
        shortScreen = heightDp < 520;
        veryShortScreen = heightDp < 400;
        setBackgroundColor(0xFF10131A);

        String video = preloaderConfig.optString("backgroundVideo", "");
        String image = preloaderConfig.optString("backgroundImage", "");
        if (!video.isEmpty()) {
            // The video is read through the Loader's own provider, like the game.
            videoView = new VideoView(activity);
            videoView.setOnPreparedListener(new VideoPreparedListener(this));
            videoView.setVideoURI(activity.assetUri(video));
            addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else if (!image.isEmpty()) {
            try (InputStream input = activity.getAssets().open(image)) {
                KenBurnsView background = new KenBurnsView(activity, BitmapFactory.decodeStream(input),
                        preloaderConfig.optString("backgroundMotion", "slowZoom"));
                background.running = true;
                addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } catch (Exception missing) {
                ApkInspector.reportError(activity, "Preloader background missing", missing);
            }
        }
        ThemeDecorView decor = new ThemeDecorView(activity, preloaderConfig);
        accentColor = decor.accentColor;
        addView(decor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setOnApplyWindowInsetsListener(new InsetsListener(this));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressRing = new ProgressRingView(activity, preloaderConfig.optString("ringStyle", "ring"), accentColor);
        int ringSize = dp(veryShortScreen ? 72f : shortScreen ? 96f : 128f);
        LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(ringSize, ringSize);
        ringParams.topMargin = dp(shortScreen ? 8f : 32f);
        content.addView(progressRing, ringParams);
        progressRing.start();

        statusText = text(20, Color.WHITE, true);
        statusText.setText(preloaderConfig.optString("loadingText", "Готовим игру"));
        content.addView(statusText, wrap(12f));
        tipText = text(14, 0xFFC9CED8, false);
        tipText.setText(preloaderConfig.optString("loadingTip", "Не закрывайте приложение — всё произойдёт автоматически."));
        content.addView(tipText, wrap(6f));

        downloadPanel = new LinearLayout(activity);
        downloadPanel.setOrientation(LinearLayout.VERTICAL);
        downloadPanel.setVisibility(View.GONE);
        LinearLayout labels = new LinearLayout(activity);
        gameFilesLabel = text(12, accentColor, true);
        labels.addView(gameFilesLabel, new LinearLayout.LayoutParams(0, -2, 1f));
        percentLabel = text(12, Color.WHITE, true);
        labels.addView(percentLabel);
        downloadPanel.addView(labels);
        downloadProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        downloadProgress.setMax(1000);
        downloadPanel.addView(downloadProgress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(10f)));
        sizeText = text(12, 0xFFC9CED8, false);
        speedText = text(12, 0xFFC9CED8, false);
        etaText = text(12, 0xFFC9CED8, false);
        downloadPanel.addView(sizeText);
        LinearLayout rates = new LinearLayout(activity);
        rates.addView(speedText, new LinearLayout.LayoutParams(0, -2, 1f));
        rates.addView(etaText);
        downloadPanel.addView(rates);
        content.addView(downloadPanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        actionRow = new LinearLayout(activity);
        actionRow.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(actionRow, wrap(12f));

        sectionTitle = text(15, Color.WHITE, true);
        sectionText = text(13, 0xFFC9CED8, false);
        sectionActions = new LinearLayout(activity);
        content.addView(sectionTitle, wrap(shortScreen ? 8f : 20f));
        content.addView(sectionText, wrap(4f));
        content.addView(sectionActions, wrap(6f));

        relatedStrip = new RelatedGamesStrip(activity, preloaderConfig.optString("relatedTitle", "Ещё игры"),
                preloaderConfig.optString("relatedSubtitle", ""), 0xFF1E2230, Color.WHITE, 0xFF8A8F99, accentColor);
        LinearLayout.LayoutParams stripParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        stripParams.topMargin = dp(12f);
        content.addView(relatedStrip, stripParams);

        LinearLayout links = new LinearLayout(activity);
        links.setGravity(Gravity.CENTER_HORIZONTAL);
        links.addView(button("Telegram", new ButtonClickListener(this, 1)));
        links.addView(button("Каталог", new ButtonClickListener(this, 2)));
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linkParams.topMargin = dp(8f);
        content.addView(links, linkParams);

        diagnosticsCallback = () -> new AlertDialog.Builder(getContext())
                .setTitle("Диагностика")
                .setMessage(ApkInspector.journal())
                .setPositiveButton("OK", null)
                .show();

        // Scenes are shown in turn until the download starts; a scene is on unless it says otherwise.
        JSONArray scenes = preloaderConfig.optJSONArray("scenes");
        for (int i = 0; scenes != null && i < scenes.length(); i++) {
            JSONObject scene = scenes.optJSONObject(i);
            if (scene != null && scene.optBoolean("enabled", true)) enabledScenes.put(scene);
        }
        if (enabledScenes.length() > 0) mainHandler.post(new RotationTask(this));
        else showSection("game", null);

        // The related games of the Core's catalog page fill the strip in the background.
        JSONObject engineUpdates = config.optJSONObject("engineUpdates");
        RelatedFetcher fetcher = new RelatedFetcher();
        relatedStrip.pendingTasks.add(fetcher);
        fetcher.task = RelatedApi.EXECUTOR.submit(new RelatedWorker(fetcher,
                engineUpdates == null ? "" : engineUpdates.optString("newsID", ""), new LoaderStateProbe(relatedStrip, 1), 1));
        fetcher.scheduleTimeout();
    }

    public void setStatus(String label, String detail) {
        downloadPanel.setVisibility(View.GONE);
        statusText.setText(label);
        tipText.setText(detail == null ? "" : detail);
    }

    /** Shows one scene below the status: its title, text and, for a link scene, its button. */
    public void showSection(String kind, JSONObject scene) {
        JSONObject source = scene == null ? preloaderConfig : scene;
        sectionTitle.setText(source.optString("title", preloaderConfig.optString("gameTitle", "")));
        sectionText.setText(source.optString("text", preloaderConfig.optString("gameText", "")));
        sectionActions.removeAllViews();
        if ("telegram".equals(kind)) sectionActions.addView(button("Открыть Telegram", new ActionClickListener(this, 0)));
        else if ("store".equals(kind)) sectionActions.addView(button("Открыть каталог", new ActionClickListener(this, 1)));
    }

    public void clearActionViews() {
        actionRow.removeAllViews();
    }

    /** An error screen: title, text, a retry button that runs the given step and the diagnostics button. */
    public void showDiagnosticsAction(String title, String text, Runnable retry) {
        showProblem(title, text);
        actionRow.addView(button("Повторить", new ActionClickListener(retry, 3)));
        actionRow.addView(button("Диагностика", new ButtonClickListener(this, 0)));
    }

    /** A screen with one action: title, text and a button with the given label that runs the action. */
    public void addActionButton(String title, String text, String label, Runnable action) {
        showProblem(title, text);
        actionRow.addView(button(label, new ActionClickListener(action, 3)));
    }

    public void showProblem(String title, String text) {
        clearActionViews();
        setStatus(title, text);
        downloadPanel.setVisibility(View.GONE);
        progressRing.stopAnimator();
        progressRing.count = 0;
        progressRing.percent = -1;
        progressRing.label = "!";
        progressRing.invalidate();
    }

    public void openUrl(String url) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception failure) {
            ApkInspector.reportError((MobsikLoaderActivity) getContext(), "Link could not be opened: " + url, failure);
        }
    }

    public Button button(String label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        GradientDrawable background = new GradientDrawable();
        background.setColor(withAlpha(accentColor, 110));
        background.setStroke(dp(1f), accentColor);
        background.setCornerRadius(dp(10f));
        button.setBackground(background);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(44f));
        params.setMargins(dp(4f), 0, dp(4f), 0);
        button.setLayoutParams(params);
        return button;
    }

    public TextView text(int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public LinearLayout.LayoutParams wrap(float topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMarginDp);
        return params;
    }

    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " Б";
        String[] units = { "КБ", "МБ", "ГБ", "ТБ" };
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
