/*
 * Drives MobsikLoaderActivity through its recovery screens under Robolectric, on the catalog
 * server and Host that StandInCase prepares. Each test first sets catalog system properties,
 * delivery files or installed packages, and then calls start(). It waits with driveToScreen until
 * a given status text shows and presses a labelled button. It then checks the intent the
 * application started, or the marker file in the delivery folder. StandInCase clears catalog.data,
 * catalog.down and catalog.cutAfter after each test, so a test clears one itself only when it
 * needs the change part-way through.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CatalogServer;
import standin.Host;

/** The recovery screens: Core update, Core updated, interrupted download, diagnostics and links. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest extends StandInCase {

    @Test
    public void olderCoreLeadsToTheCorePageAndBackToAFreshStart() throws Exception {
        // CatalogServer reads this on every request, so from here the old Core folder is served.
        System.setProperty("catalog.data", "target/catalog/data-old");
        // Host's constructor registered the Core from the default data folder before the property
        // changed, so the archive now served is registered again under this delivery folder's
        // engine paths.
        host.registerCoreArchive(deliveryRoot());
        MobsikLoaderActivity first = start();
        driveToScreen("Нужно обновить Mobsik Core");
        assertTrue(new File(deliveryRoot(), ".core-update-required.json").isFile());
        press("ОБНОВИТЬ CORE");
        // Taken before the next drive, whose loop would otherwise consume this intent through
        // Host's answer.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://gamehub.example/index.php?newsid=1207#updatelink", page.getDataString());
        assertNotNull(Host.button(first.preloaderView, "ПРОВЕРИТЬ CORE"));
        // Pausing and resuming, as when coming back from the page, must bring up a different
        // activity; drive passes only once the controller holds one other than first.
        controller.pause().resume();
        assertTrue(drive(loader -> loader != first));
        driveToScreen("Нужно обновить Mobsik Core");
    }

    @Test
    public void installedIncompatibleCoreOffersItsSettingsPage() throws Exception {
        // Installed straight from data-old while the catalog keeps serving the default data
        // folder.
        host.installCore(new File("target/catalog/data-old/core.apk"));
        start();
        driveToScreen("Нужно обновить Mobsik Core");
        press("О ПРИЛОЖЕНИИ CORE");
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + Host.CORE_PACKAGE, details.getDataString());
    }

    @Test
    public void updatedCoreAsksBeforeTheGameDownloadsThenDownloadsIt() throws Exception {
        deliveryRoot().mkdirs();
        // A marker like the one the first test expects, written as if an earlier run had required
        // the update.
        Files.write(new File(deliveryRoot(), ".core-update-required.json").toPath(),
                "{\"version\":\"2.0\",\"versionCode\":20}".getBytes("UTF-8"));
        installCore();
        start();
        driveToScreen("Core обновлён. ROM отсутствует");
        press("СКАЧАТЬ ИГРУ");
        assertTrue(drive(loader -> host.launchedGame != null));
        // The marker must be gone once the game has been downloaded and launched.
        assertTrue(!new File(deliveryRoot(), ".core-update-required.json").exists());
    }

    @Test
    public void interruptedDownloadResumesFromTheKeptPart() throws Exception {
        installCore();
        // CatalogServer then ends each download body after byte 400000, though its headers promise
        // the full length, and answers 503 to ranges that start at or past it.
        System.setProperty("catalog.cutAfter", "400000");
        MobsikLoaderActivity activity = start();
        driveToScreen("Загрузка приостановлена");
        // The paused screen must survive a pause and resume without the download restarting by
        // itself.
        controller.pause().resume();
        assertEquals("Загрузка приостановлена", activity.preloaderView.statusText.getText().toString());
        // Cleared before the retry so that the ranged request gets the rest of the file.
        System.clearProperty("catalog.cutAfter");
        press("Повторить");
        assertTrue(drive(loader -> host.launchedGame != null));
        // Worker threads of CatalogServer append to this ArrayList under its lock, so it is read
        // under the same lock.
        synchronized (CatalogServer.REQUESTS) {
            // A range such as "bytes=400000-" proves the retry asked for the rest; "bytes=0-"
            // would not match, because the first digit must be 1 to 9.
            assertTrue(CatalogServer.REQUESTS.toString(), CatalogServer.REQUESTS.stream()
                    .anyMatch(line -> line.matches("GET /files/game-payload.zip bytes=[1-9][0-9]*-")));
        }
    }

    @Test
    public void diagnosticsShowTheJournalAndLinksOpenTheConfiguredPages() throws Exception {
        // Every connection is dropped without an answer, so the Core check fails.
        System.setProperty("catalog.down", "true");
        MobsikLoaderActivity activity = start();
        driveToScreen("Не удалось проверить обновление");
        press("Диагностика");
        String journal = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        String[] lines = journal.split("\n");
        assertTrue(journal, journal.contains("failure: Core-first preparation failed"));
        // The last journal line must be the error entry that came with showing this screen.
        assertTrue(journal, lines[lines.length - 1].startsWith("error: Core preparation error shown"));
        press("Telegram");
        assertEquals("https://t.me/example_channel", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Without storeUrl in the loader config, the catalog button is expected to open the
        // catalog's home page.
        activity.loaderConfig.remove("storeUrl");
        press("Каталог");
        assertEquals("https://catalog.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
