/*
 * Each test breaks one input the loader depends on and waits with driveToScreen for the matching
 * error screen. The broken inputs are: a catalog switched off by a system property, a game archive
 * overwritten with junk, a build manifest without romDownload, and a different game already saved
 * in place.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** The error screens of the Core gate and the game download, each with its retry. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreensTest extends StandInCase {

    @Test
    public void catalogDownShowsTheUpdateCheckScreen() throws Exception {
        // With the catalog down the update check fails, and the screen must offer both retry and
        // diagnostics buttons.
        System.setProperty("catalog.down", "true");
        start();
        driveToScreen("Не удалось проверить обновление");
        assertNotNull(Host.button(controller.get().preloaderView, "Повторить"));
        assertNotNull(Host.button(controller.get().preloaderView, "Диагностика"));
    }

    @Test
    public void corruptArchiveShowsTheRomZipScreen() throws Exception {
        Path data = serveCopy();
        Path archive = data.resolve("files/game-payload.zip");
        // The archive keeps its size but every byte becomes 7, so it no longer reads as a ZIP, and
        // no ready marker may be left behind.
        byte[] junk = new byte[(int) Files.size(archive)];
        java.util.Arrays.fill(junk, (byte) 7);
        Files.write(archive, junk);
        installCore();
        start();
        driveToScreen("Не удалось прочитать ROM ZIP");
        assertFalse(new File(deliveryRoot(), ".game-ready.json").exists());
    }

    @Test
    public void specWithoutGameLinkShowsTheMissingLinkScreen() throws Exception {
        installCore();
        // Built with create only, so romDownload can be removed from the build manifest before
        // start.
        controller = Robolectric.buildActivity(MobsikLoaderActivity.class).create();
        controller.get().buildManifest.remove("romDownload");
        controller.start().resume().visible();
        driveToScreen("В сборке нет ссылки на игру");
    }

    @Test
    public void otherSavedGameWithoutUpdatesShowsTheKeptGameScreen() throws Exception {
        installCore();
        // A game saved in advance with other content; after the kept-game screen, the file must
        // still hold exactly that text.
        File saved = new File(deliveryRoot(), "game/demo-game.rom");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "another game".getBytes("UTF-8"));
        start();
        driveToScreen("Игра сохранена без изменений");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").equals("another game"));
    }
}
