/*
 * Turns a background failure into an error screen, or opens the system app settings page,
 * depending on kind. With kind 0 the payload is a Throwable. An EngineIncompatibleException picks
 * its title and text by reason code, and any other error is classified by keywords in its
 * lowercased message. Every error screen goes through the activity's gameScreen with a new
 * LoaderTask(activity, 9) as its retry action. Any other kind treats the payload as a package name
 * and opens that app's details page in system settings.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.util.Locale;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/**
 * The payload's expected type is fixed by kind, so a mismatched pair fails with a
 * ClassCastException inside run.
 */
public final class ActivityErrorHandler implements Runnable {

    public final int kind;
    public final MobsikLoaderActivity activity;
    public final Serializable payload;

    public ActivityErrorHandler(MobsikLoaderActivity activity, Serializable payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                {
                    Throwable error = (Throwable) this.payload;
                    MobsikLoaderActivity activity = this.activity;
                    if (error instanceof EngineIncompatibleException) {
                    EngineIncompatibleException eie = (EngineIncompatibleException) error;
                    long actualCode = eie.actualCode;
                    // Example: actualName "X" with actualCode 12 yields "X (код 12)", while a null
                    // or empty name yields just "код 12".
                    String nameSuffix = eie.actualName != null && eie.actualName.length() != 0
                            ? eie.actualName + " (код " + actualCode + ")"
                            : "код " + actualCode;
                    // Reasons 5, 3 and 4 get their own texts, and any other reason value falls
                    // through to the generic incompatible-engine message.
                    if (eie.reason == 5) {
                        activity.gameScreen.showError("Версия ядра устарела",
                                "На сайте доступно ядро " + nameSuffix
                                        + ", а этой игре требуется код " + eie.requiredCode
                                        + ". ROM уже сохранён — после обновления ядра нажмите «Повторить», игра заново скачиваться не будет.",
                                new LoaderTask(activity, 9));
                    } else if (eie.reason == 3) {
                        PreloaderView screen = activity.gameScreen;
                        String title = "Не удалось проверить ядро";
                        String detail = "Подпись игрового компонента не совпадает с Mobsik. "
                                + "ROM уже сохранён и повторно скачиваться не будет.";
                        screen.showError(title, detail, new LoaderTask(activity, 9));
                    } else if (eie.reason == 4) {
                        activity.gameScreen.showError("Загружено другое ядро",
                                "Файл относится к другому игровому компоненту. "
                                        + "ROM уже сохранён; попробуйте снова после обновления файла.",
                                new LoaderTask(activity, 9));
                    } else {
                        activity.gameScreen.showError("Ядро несовместимо",
                                "Для этой игры нужна обновлённая версия игрового компонента. "
                                        + "ROM уже сохранён и повторно скачиваться не будет.",
                                new LoaderTask(activity, 9));
                    }
                } else {
                    String rawMessage = error.getMessage();
                    // Locale.ROOT keeps keyword matching independent of the device language. A
                    // null message becomes empty, matches no keyword, and ends on the generic
                    // "could not finish" screen.
                    String lower = rawMessage == null ? "" : rawMessage.toLowerCase(Locale.ROOT);
                    // Storage keywords are checked first, so a message containing both "storage"
                    // and "network" shows the free-space screen.
                    if (lower.contains("space") || lower.contains("enospc") || lower.contains("storage")) {
                        activity.gameScreen.showError("Нужно освободить место", "Освободите место на телефоне и нажмите «Повторить». Игра и сохранения не пострадают.",
                                new LoaderTask(activity, 9));
                    } else if (!lower.contains("payload file missing") && !lower.contains("payload entry") && !lower.contains("payload hash") && !lower.contains("invalid zip")) {
                        // "engine" is tested before the network words, so a message such as
                        // "engine download timeout" gets the components-updating text.
                        if (lower.contains("engine")) {
                            activity.gameScreen.showError("Компоненты запуска обновляются", "Проверьте интернет и нажмите «Повторить». Игру повторно загружать не придётся.",
                                    new LoaderTask(activity, 9));
                        } else if (lower.contains("network") || lower.contains("offline") || lower.contains("timeout") || lower.contains("http")) {
                            activity.gameScreen.showError("Загрузка приостановлена", "Проверьте интернет и нажмите «Повторить». Игра и сохранения не пострадают.", new LoaderTask(activity, 9));
                        } else {
                            activity.gameScreen.showError("Не удалось завершить подготовку", "Проверьте интернет и свободное место, затем нажмите «Повторить». Игра и сохранения не пострадают.",
                                    new LoaderTask(activity, 9));
                        }
                    } else {
                        activity.gameScreen.showError("Файл игры обновляется", "Сейчас доступна несовместимая версия файла. Попробуйте ещё раз немного позже.", new LoaderTask(activity, 9));
                    }
                }
                return;
            }
            default:
                {
                    // Any non-zero kind lands here and expects the payload to be a package name
                    // String.
                    String packageName = (String) this.payload;
                    try {
                    // The action string is the platform's app-details settings action, and the
                    // "package:" URI selects whose page opens.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
                    // Any failure to start the settings screen is swallowed, so nothing visible
                    // happens.
                    this.activity.startActivity(intent);
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }
}
