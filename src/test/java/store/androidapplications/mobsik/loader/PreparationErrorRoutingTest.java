/*
 * Runs PreparationErrorTask directly with one error at a time and reads the status text and the
 * first action button it leaves on the preloader. Kind 1 is the Core preparation and kind 0 the
 * game preparation. Some errors would match more than one rule, and the cases show which check
 * wins: exception types come before message text, and among messages the earlier rule wins.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import java.io.IOException;
import java.util.zip.ZipException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CoreException;
import unnamed.CoreUnavailableException;
import unnamed.CoreUpdatedException;
import unnamed.EngineIncompatibleException;
import unnamed.PayloadInfo;
import unnamed.PayloadMismatchException;
import unnamed.PreparationErrorTask;
import unnamed.RequestException;
import unnamed.VersionRule;

/** Which error gives which screen, kind 1 (Core preparation) and kind 0 (game preparation), in the order of the checks. */
@RunWith(RobolectricTestRunner.class)
public class PreparationErrorRoutingTest {
    private static final String ENGINE = "Нужно обновить Mobsik Core";
    private MobsikLoaderActivity activity;

    @Before
    public void createLoader() {
        // Created only: the Loader's own steps stay queued, so each error is shown on its own.
        activity = Robolectric.buildActivity(MobsikLoaderActivity.class).create().get();
    }

    /**
     * busy is set before each run and must be false afterwards, so every routed error also frees
     * the loader.
     */
    private String screen(Throwable error, int kind) {
        activity.busy = true;
        new PreparationErrorTask(activity, error, kind).run();
        assertEquals(false, activity.busy);
        return activity.preloaderView.statusText.getText().toString();
    }

    private String firstButton() {
        return ((Button) activity.preloaderView.actionRow.getChildAt(0)).getText().toString();
    }

    @Test
    public void corePreparationErrors() {
        // Under kind 1, a CoreException, an EngineIncompatibleException and an IOException naming
        // the engine APK all lead to the Core update screen.
        VersionRule rule = new VersionRule("2.0", 20L, false, 0);
        assertEquals(ENGINE, screen(new CoreException(rule, null), 1));
        assertEquals(ENGINE, screen(new EngineIncompatibleException(new PayloadInfo(5, 10L, 20L, "1.0")), 1));
        assertEquals(ENGINE, screen(new IOException("engine APK missing or too large"), 1));
        assertEquals("Не удалось проверить обновление", screen(new CoreUnavailableException(), 1));
        // A download HTTP 503 message gives the paused-download screen, and a null message gives
        // the generic screen whose first button is Повторить.
        assertEquals("Загрузка приостановлена", screen(new IOException("download HTTP 503"), 1));
        assertEquals("Не удалось подготовить приложение", screen(new IOException((String) null), 1));
        assertEquals("Повторить", firstButton());
    }

    @Test
    public void gamePreparationErrorsTypesBeforeMessages() {
        // The message says engine, yet the ZipException type wins and shows the ROM ZIP screen.
        assertEquals("Не удалось прочитать ROM ZIP", screen(new ZipException("engine zip"), 0));
        // The CoreUpdatedException flag picks the screen: true means an unfinished download with a
        // continue button, false means a missing ROM with a download button.
        assertEquals("Core обновлён. Загрузка игры не завершена", screen(new CoreUpdatedException(true), 0));
        assertEquals("ПРОДОЛЖИТЬ ЗАГРУЗКУ", firstButton());
        assertEquals("Core обновлён. ROM отсутствует", screen(new CoreUpdatedException(false), 0));
        assertEquals("СКАЧАТЬ ИГРУ", firstButton());
        assertEquals(ENGINE, screen(new RequestException(new VersionRule("2.0", 20L, false, 0), null), 0));
        assertEquals(ENGINE, screen(new CoreUnavailableException(), 0));
        // PayloadMismatchException gives the game-files-updating screen with a check-again button.
        assertEquals("Файлы игры обновляются", screen(new PayloadMismatchException(0L), 0));
        assertEquals("ПРОВЕРИТЬ СНОВА", firstButton());
    }

    @Test
    public void gamePreparationMessagesInOrder() {
        // An ENOSPC message wins over the word engine in the same text, and a hash mismatch wins
        // although the text also says http. Engine alone gives the Core update screen, HTTP 503
        // gives the paused screen, and a null message gives the generic game screen.
        assertEquals("Нужно освободить место", screen(new IOException("ENOSPC: no space left, engine"), 0));
        assertEquals("Файл игры обновляется", screen(new IOException("payload hash mismatch over http"), 0));
        assertEquals(ENGINE, screen(new IOException("engine timeout"), 0));
        assertEquals("Загрузка приостановлена", screen(new IOException("download HTTP 503"), 0));
        assertEquals("Не удалось завершить подготовку", screen(new IOException((String) null), 0));
    }
}
