/*
 * Turns a preparation failure into a screen on the loader. It first clears loader.busy and reports
 * the error through ApkInspector.reportError. It then chooses a message by exception type and,
 * failing that, by lowercase substrings of the message. Non-zero kind uses the core-preparation
 * mapping and zero uses the game-preparation mapping, as the two reportError labels show. Most
 * branches offer LoaderStepTask step 13 as the action. The core-updated case offers step 10, and
 * engine-related cases hand over to handleEngineError.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;
import java.util.zip.ZipException;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class PreparationErrorTask implements Runnable {
    /**
     * Zero selects the game-preparation mapping; any other value selects the core-preparation
     * mapping.
     */
    public final int kind;
    public final MobsikLoaderActivity activity;
    public final Throwable error;

    public PreparationErrorTask(MobsikLoaderActivity activity, Throwable error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        MobsikLoaderActivity loader = this.activity;
        Throwable error = this.error;
        if (kind != 0) {
            loader.busy = false;
            ApkInspector.reportError(loader, "Core preparation error shown", error);
            // A null message becomes "", so the contains() checks below simply fail. Lowercasing
            // with Locale.ROOT keeps matching independent of the device language.
            String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
            // The order of checks sets precedence. A message containing both "engine zip" and
            // "network" goes to handleEngineError, never to the network text.
            if ((error instanceof CoreException) || (error instanceof EngineIncompatibleException) || message.contains("engine apk") || message.contains("engine zip")) {
                loader.handleEngineError();
            } else if (error instanceof CoreUnavailableException) {
                loader.preloaderView.showDiagnosticsAction("Не удалось проверить обновление", "Проверьте интернет и нажмите «Повторить». Загрузка игры ещё не начиналась.", new LoaderStepTask(loader, 13));
            } else if (message.contains("network") || message.contains("offline") || message.contains("timeout") || message.contains("http")) {
                loader.preloaderView.showDiagnosticsAction("Загрузка приостановлена", "Проверьте интернет и нажмите «Повторить». Подготовка игры ещё не начиналась.", new LoaderStepTask(loader, 13));
            } else {
                loader.preloaderView.showDiagnosticsAction("Не удалось подготовить приложение", "Проверьте интернет и свободное место, затем повторите. Файлы игры не затронуты.", new LoaderStepTask(loader, 13));
            }
        } else {
            loader.busy = false;
            ApkInspector.reportError(loader, "Game preparation error shown", error);
            // ZipException is tested first and by type, so a damaged archive gets its own text
            // whatever its message says.
            if (error instanceof ZipException) {
                loader.preloaderView.showDiagnosticsAction("Не удалось прочитать ROM ZIP", "Ссылка вернула неполный или повреждённый архив. Повторите загрузку; если ошибка останется, проверьте ссылку ROM ZIP в Studio.", new LoaderStepTask(loader, 13));
            } else if (error instanceof CoreUpdatedException) {
                // hasPartialDownload picks both the text and the button label. The button runs
                // step 10, unlike the retry actions elsewhere, which run step 13.
                boolean partial = ((CoreUpdatedException) error).hasPartialDownload;
                loader.preloaderView.addActionButton(partial ? "Core обновлён. Загрузка игры не завершена" : "Core обновлён. ROM отсутствует", partial ? "На устройстве есть часть загрузки. Можно продолжить её, если сервер поддерживает докачку. Сохранения останутся на месте." : "Сохранённый ROM на устройстве не найден. Для запуска нужно скачать файлы игры. Сохранения останутся на месте.", partial ? "ПРОДОЛЖИТЬ ЗАГРУЗКУ" : "СКАЧАТЬ ИГРУ", new LoaderStepTask(loader, 10));
            } else if ((error instanceof RequestException) || (error instanceof CoreException) || (error instanceof CoreUnavailableException) || (error instanceof EngineIncompatibleException)) {
                loader.handleEngineError();
            } else if (error instanceof PayloadMismatchException) {
                PayloadMismatchException payloadMismatchException = (PayloadMismatchException) error;
                // Expected and actual values are logged before the user is offered a later
                // re-check.
                Log.w("MobsikLoaderActivity", "Published game payload differs from Loader contract: expected=" + payloadMismatchException.expected + ", actual=" + payloadMismatchException.actual);
                loader.preloaderView.addActionButton("Файлы игры обновляются", "На сайте пока доступна предыдущая версия. Подождите немного и проверьте снова.", "ПРОВЕРИТЬ СНОВА", new LoaderStepTask(loader, 13));
            } else {
                // The message is read only here, after every type check has failed.
                String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
                // Space keywords are checked before the others, so "no space on storage" wins even
                // if the text also contains "http".
                if (message.contains("space") || message.contains("enospc") || message.contains("storage")) {
                    loader.preloaderView.showDiagnosticsAction("Нужно освободить место", "Освободите место на телефоне и нажмите «Повторить». Игра и сохранения не пострадают.", new LoaderStepTask(loader, 13));
                } else if (message.contains("payload file missing") || message.contains("payload entry") || message.contains("payload hash") || message.contains("invalid zip")) {
                    loader.preloaderView.showDiagnosticsAction("Файл игры обновляется", "Сейчас доступна несовместимая версия файла. Попробуйте ещё раз немного позже.", new LoaderStepTask(loader, 13));
                } else if (message.contains("engine")) {
                    loader.handleEngineError();
                } else if (message.contains("network") || message.contains("offline") || message.contains("timeout") || message.contains("http")) {
                    loader.preloaderView.showDiagnosticsAction("Загрузка приостановлена", "Проверьте интернет и нажмите «Повторить». Игра и сохранения не пострадают.", new LoaderStepTask(loader, 13));
                } else {
                    loader.preloaderView.showDiagnosticsAction("Не удалось завершить подготовку", "Проверьте интернет и свободное место, затем нажмите «Повторить». Игра и сохранения не пострадают.", new LoaderStepTask(loader, 13));
                }
            }
        }
    }
}
