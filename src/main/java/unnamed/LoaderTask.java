/*
 * Performs one step of the loader flow, chosen by an integer action code. Most steps show a
 * message or call into the activity, and longer steps post the next step to the UI thread. Action
 * 10 prepares the payload and routes the outcome to 8, 0, 1 or an error handler. Action 5 waits
 * out the preloader before posting 6, and the default action polls for the engine package and
 * posts 3 or 4. Actions 5, 10 and the default block with sleeps, so running them on the UI thread
 * would stall it.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/** Runs one step of the loader flow, selected by {@code action}. */
public final class LoaderTask implements Runnable {
  public final MobsikLoaderActivity activity;
  public final int action;

  public LoaderTask(MobsikLoaderActivity activity, int action) {
    this.activity = activity;
    this.action = action;
  }

  @Override
  public void run() {
    switch (this.action) {
      case 0:
        // Shown when preparation reports no download link. Its button posts action 9 to retry
        // preparation.
        this.activity.gameScreen.showMessageWithAction("В сборке нет ссылки на игру",
          "Вернитесь в Example Builder, укажите HTTPS-ссылку ROM и соберите Loader заново.",
          "ПОВТОРИТЬ", new LoaderTask(this.activity, 9));
        return;
      case 1:
        // Shown when preparation throws CachedPayloadException. It also offers a retry through
        // action 9.
        this.activity.gameScreen.showMessageWithAction("Игра сохранена без изменений",
          "Найден другой ROM. Автоматическая замена отключена, чтобы не повредить игру и сохранения.",
          "ПОВТОРИТЬ", new LoaderTask(this.activity, 9));
        return;
      case 2:
        MobsikLoaderActivity.requestInstallPermission(this.activity);
        return;
      case 3:
        this.activity.onEngineInstalled();
        return;
      case 4:
        this.activity.installDirectPayload();
        return;
      case 5:
        try {
          JSONObject preloader = this.activity.gameConfig.optJSONObject("preloader");
          if (preloader == null) preloader = new JSONObject();
          boolean repeat = preloader.optBoolean("repeatLaunchPreloader", true);
          // On a repeat launch with repeatLaunchPreloader set to false, the wait and countdown are
          // skipped entirely.
          if (this.activity.engine.repeatLaunch && !repeat) {
            this.activity.runOnUiThread(new LoaderTask(this.activity, 6));
          } else {
            // The minimum display time is clamped to 0 to 15 seconds, so the default 1.5 becomes
            // 1500 ms. Only the part not already spent since startTime is slept.
            long delay = Math.round(Math.max(0.0D, Math.min(15.0D, preloader.optDouble("minimumDisplaySeconds", 1.5D))) * 1000.0D);
            long spent = SystemClock.elapsedRealtime() - this.activity.startTime;
            if (spent < delay) SystemClock.sleep(delay - spent);
            this.activity.runOnUiThread(new ViewAnimator(this.activity.gameScreen, 0));
            if (preloader.optBoolean("showCountdown", true)) {
              // The countdown is clamped to 0 to 10. With the default 2, the screen shows 2 and
              // then 1, one second apart, before posting the launch.
              int seconds = Math.max(0, Math.min(10, preloader.optInt("countdownSeconds", 2)));
              String prefix = preloader.optString("countdownText", "Запуск через");
              while (seconds > 0) {
                this.activity.runOnUiThread(new ProgressReporter(this.activity, prefix, seconds));
                SystemClock.sleep(1000L);
                seconds--;
              }
            }
            this.activity.runOnUiThread(new LoaderTask(this.activity, 6));
          }
        } catch (Throwable throwable) {
          // Any failure in the preloader path resets the launching flag and shows the retry screen
          // through action 7.
          this.activity.launching = false;
          this.activity.runOnUiThread(new LoaderTask(this.activity, 7));
        }
        return;
      case 6:
        MobsikLoaderActivity.launchEnginePackage(this.activity);
        return;
      case 7:
        this.activity.gameScreen.showRetryAction("Не удалось завершить подготовку", "Нажмите «Повторить».", new LoaderTask(this.activity, 8));
        return;
      case 8:
        MobsikLoaderActivity.launchEngine(this.activity);
        return;
      case 9:
        this.activity.retryPreparation();
        return;
      case 10:
        try {
          // Runs synchronously on this thread and stores the returned engine before posting action
          // 8 to launch.
          this.activity.engine = PayloadLoader.prepareGamePayload(this.activity, this.activity.deliveryConfig, new ActivityRef(this.activity), new MessagePoster(this.activity));
          this.activity.runOnUiThread(new LoaderTask(this.activity, 8));
        } catch (DownloadLinkMissingException throwable) {
          this.activity.runOnUiThread(new LoaderTask(this.activity, 0));
        } catch (CachedPayloadException throwable) {
          this.activity.runOnUiThread(new LoaderTask(this.activity, 1));
        } catch (Throwable throwable) {
          Log.e("MobsikLoaderActivity", "Game preparation failed", throwable);
          this.activity.runOnUiThread(new ActivityErrorHandler(this.activity, throwable, 0));
        }
        return;
      default:
        // Polls for the engine package for up to six seconds.
        String packageName = this.activity.deliveryConfig.optString("enginePackageName", "");
        for (int attempt = 0; attempt < 24; attempt++) {
          // A result of 1 counts as found and continues with action 3. After 24 misses, action 4
          // calls installDirectPayload.
          if (this.activity.checkEnginePackage(packageName) == 1) {
            this.activity.runOnUiThread(new LoaderTask(this.activity, 3));
            return;
          }
          SystemClock.sleep(250L);
        }
        this.activity.runOnUiThread(new LoaderTask(this.activity, 4));
        return;
    }
  }
}
