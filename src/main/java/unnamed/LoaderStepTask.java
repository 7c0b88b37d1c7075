/*
 * Dispatches one loader step by action code and chains steps by posting new instances with other
 * codes through runOnUiThread. Blocking work such as sleeps, engine polling and payload
 * preparation runs on whatever thread executes the starting action, while screen updates go to the
 * UI thread. Results pass through activity fields such as preparedPayload and the busy,
 * waitingForEngine and engineCheckQueued flags. Failures are logged, reported through ApkInspector
 * and shown on a diagnostics screen whose button posts action 13, which calls restart.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/* Runs one loader step, chosen by action: Core gate, preloader countdown, engine wait, QA setup and payload preparation. */
public final class LoaderStepTask implements Runnable {
    public final MobsikLoaderActivity activity;
    public final int action;
    public LoaderStepTask(MobsikLoaderActivity activity, int action) { this.activity = activity; this.action = action; }

    @Override public void run() {
        switch (action) {
            case 0:
                try {
                    JSONObject manifest = activity.buildManifest;
                    // The Core gate check runs first; any exception skips the preloader and ends
                    // in action 13 through the catch below.
                    RemotePayloadManager.enforceCoreGate(activity, manifest == null ? null : manifest.optJSONObject("payloadManifest"), activity.selectedGame);
                    JSONObject preloader = activity.loaderConfig.optJSONObject("preloader");
                    if (preloader == null) preloader = new JSONObject();
                    boolean repeat = preloader.optBoolean("repeatLaunchPreloader", true);
                    // On a repeat launch with repeatLaunchPreloader false, the minimum display
                    // time and the countdown are skipped and launch (action 9) is posted at once.
                    if (activity.preparedPayload.repeatLaunch && !repeat) activity.runOnUiThread(new LoaderStepTask(activity, 9));
                    else {
                        // Display time is clamped to 0..15 s; the default 1.5 s gives required
                        // 1500 ms, so if 400 ms have passed since startedAt the thread sleeps 1100
                        // ms.
                        double seconds = Math.max(0, Math.min(15, preloader.optDouble("minimumDisplaySeconds", 1.5)));
                        long required = Math.round(seconds * 1000);
                        long elapsed = SystemClock.elapsedRealtime() - activity.startedAt;
                        if (elapsed < required) SystemClock.sleep(required - elapsed);
                        activity.runOnUiThread(new LoadingViewUpdater(activity.preloaderView, 0));
                        if (preloader.optBoolean("showCountdown", true)) {
                            // Countdown is clamped to 0..10; the default 2 posts ReadyNotifier for
                            // 2 and then 1, sleeping a second after each, before action 9 is
                            // posted.
                            int count = Math.max(0, Math.min(10, preloader.optInt("countdownSeconds", 2)));
                            String template = preloader.optString("countdownText", "Запуск через");
                            for (int second = count; second > 0; second--) {
                                activity.runOnUiThread(new ReadyNotifier(activity, template, second));
                                SystemClock.sleep(1000);
                            }
                        }
                        activity.runOnUiThread(new LoaderStepTask(activity, 9));
                    }
                } catch (Throwable error) { Log.e("MobsikLoaderActivity", "Final Core gate failed", error); ApkInspector.reportFailure(activity, "Final Core gate failed", error); activity.runOnUiThread(new LoaderStepTask(activity, 13)); }
                return;
            case 1: MobsikLoaderActivity.continueLoading(activity); return;
            case 2:
                String enginePackage = activity.buildManifest.optString("enginePackageName", "");
                // Polls up to 120 times at 500 ms intervals, about 60 seconds, and stops early
                // once the activity is destroyed; a checkEngine result of 1 posts action 3.
                for (int i = 0; i < 120 && !activity.destroyed; i++) {
                    if (activity.checkEngine(enginePackage) == 1) { activity.runOnUiThread(new LoaderStepTask(activity, 3)); return; }
                    SystemClock.sleep(500);
                }
                // The timeout step is posted only if the loop ended without the activity being
                // destroyed.
                if (!activity.destroyed) activity.runOnUiThread(new LoaderStepTask(activity, 4));
                return;
            // Actions 3 and 4 clear waitingForEngine; the callback and the engineCheckQueued reset
            // happen only while the activity is resumed, otherwise engineCheckQueued keeps its
            // value.
            case 3: if (!activity.destroyed) { activity.waitingForEngine = false; if (activity.resumed) { activity.engineCheckQueued = false; activity.onEngineReady(); } } return;
            case 4: if (!activity.destroyed) { activity.waitingForEngine = false; if (activity.resumed) { activity.engineCheckQueued = false; activity.onEngineTimeout(); } } return;
            // Actions 5, 7 and 8 clear busy and show a diagnostics message whose button posts
            // action 13.
            case 5: activity.busy = false; activity.preloaderView.showDiagnosticsAction("Не удалось подготовить тестовую среду", "Проверьте QA-пакет на сайте и нажмите «Повторить». Загрузка ROM ещё не начиналась.", new LoaderStepTask(activity, 13)); return;
            case 6: activity.busy = false; activity.continueWithGame(); return;
            case 7: activity.busy = false; activity.preloaderView.showDiagnosticsAction("В сборке нет ссылки на игру", "Вернитесь в Mobsik Studio, укажите HTTPS-ссылку ROM и соберите Loader заново.", new LoaderStepTask(activity, 13)); return;
            case 8: activity.busy = false; activity.preloaderView.showDiagnosticsAction("Игра сохранена без изменений", "Найден другой ROM. Автоматическая замена отключена, чтобы не повредить игру и сохранения.", new LoaderStepTask(activity, 13)); return;
            case 9: MobsikLoaderActivity.launchAfterPreloader(activity); return;
            case 10:
                try {
                    // Restart follows only a successful approval; on failure the flow stays on the
                    // diagnostics screen.
                    RemotePayloadManager.allowRomDownload(activity, activity.buildManifest);
                    activity.restart();
                } catch (Throwable error) {
                    ApkInspector.reportFailure(activity, "ROM download approval failed", error);
                    activity.preloaderView.showDiagnosticsAction("Не удалось продолжить загрузку", "Проверьте свободное место и повторите. Файлы не удалялись.", new LoaderStepTask(activity, 13));
                }
                return;
            case 11: MobsikLoaderActivity.resumeAfterPrompt(activity); return;
            case 12:
                JSONObject engineUpdate = activity.loaderConfig.optJSONObject("engineUpdates");
                String pageURL = engineUpdate == null ? "" : engineUpdate.optString("pageURL", "").trim();
                // newsID keeps digits only, so "id-42" becomes "42"; when pageURL is empty or just
                // the store root and digits remain, a news page URL is built from them.
                String newsID = engineUpdate == null ? "" : engineUpdate.optString("newsID", "").replaceAll("[^0-9]", "");
                if ((pageURL.isEmpty() || pageURL.matches("https://(?:www\\.)?gamehub\\.example/?")) && !newsID.isEmpty()) pageURL = "https://gamehub.example/index.php?newsid=" + newsID + "#updatelink";
                try {
                    /* Only open HTTPS pages on the trusted store host in an external browser. */
                    URL parsed = new URL(pageURL);
                    String host = parsed.getHost().toLowerCase(Locale.ROOT);
                    // The host must equal the store domain or end with it after a dot, so a name
                    // like evilgamehub.example is rejected.
                    if (!"https".equalsIgnoreCase(parsed.getProtocol()) || (!host.equals("gamehub.example") && !host.endsWith(".gamehub.example"))) throw new SecurityException("untrusted Core update page");
                    // openedCorePage is set before startActivity and reset to false in the catch
                    // if opening fails.
                    activity.openedCorePage = true;
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parsed.toString())));
                    activity.preloaderView.addActionButton("Завершите обновление Core", "После установки вернитесь сюда. Сохранённые файлы останутся на месте; загрузчик проверит установленный Core и продолжит подготовку ROM.", "ПРОВЕРИТЬ CORE", new LoaderStepTask(activity, 13));
                } catch (Throwable error) {
                    activity.openedCorePage = false;
                    ApkInspector.reportFailure(activity, "Core update page could not be opened", error);
                    activity.preloaderView.showDiagnosticsAction("Не удалось открыть страницу обновления", "Откройте GameHub.example в браузере, обновите Mobsik Core и затем нажмите «Повторить».", new LoaderStepTask(activity, 13));
                }
                return;
            case 13: activity.restart(); return;
            case 14:
                try {
                    // Each preparation call gets a LoaderStateProbe reporting the activity's
                    // destroyed flag and a new ActivityRef wrapping the activity; the QA result
                    // returns through LoaderResultTask kind 0, failures post action 5.
                    ActivityRef qaSetup = RemotePayloadManager.importRemoteQaSetup(activity, activity.buildManifest, activity.loaderConfig, new LoaderStateProbe(activity, 0), new ActivityRef(activity));
                    activity.runOnUiThread(new LoaderResultTask(activity, qaSetup, 0));
                } catch (Throwable error) { Log.e("MobsikLoaderActivity", "Remote QA setup failed", error); ApkInspector.reportFailure(activity, "Remote QA setup failed", error); activity.runOnUiThread(new LoaderStepTask(activity, 5)); }
                return;
            case 15:
                try {
                    // Core-first preparation yields the selected game, handed to LoaderResultTask
                    // kind 1; failures go to PreparationErrorTask kind 1.
                    GameEntry selected = RemotePayloadManager.prepareCoreGate(activity, activity.buildManifest, activity.loaderConfig, new LoaderStateProbe(activity, 2), new ActivityRef(activity));
                    activity.runOnUiThread(new LoaderResultTask(activity, selected, 1));
                } catch (Throwable error) { Log.e("MobsikLoaderActivity", "Core-first preparation failed", error); ApkInspector.reportFailure(activity, "Core-first preparation failed", error); activity.runOnUiThread(new PreparationErrorTask(activity, error, 1)); }
                return;
            default:
                try {
                    // preparedPayload is written on this thread before action 6 is posted to
                    // continue with the game on the UI thread.
                    ReadyPayload result = RemotePayloadManager.preparePayload(activity, activity.buildManifest, activity.loaderConfig, activity.selectedGame, activity.qaReady, new LoaderStateProbe(activity, 1), new ActivityRef(activity));
                    activity.preparedPayload = result;
                    activity.runOnUiThread(new LoaderStepTask(activity, 6));
                } catch (MissingLinkException error) { ApkInspector.reportFailure(activity, "Game download link is missing", error); activity.runOnUiThread(new LoaderStepTask(activity, 7)); }
                catch (PayloadConflictException error) { ApkInspector.reportFailure(activity, "Published game differs from saved game", error); activity.runOnUiThread(new LoaderStepTask(activity, 8)); }
                catch (Throwable error) { Log.e("MobsikLoaderActivity", "Game preparation failed", error); ApkInspector.reportFailure(activity, "Game payload preparation failed", error); activity.runOnUiThread(new PreparationErrorTask(activity, error, 0)); }
                return;
        }
    }
}
