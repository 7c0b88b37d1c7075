/*
 * Drives MobsikLoaderActivity with the StandInCase helpers and watches the activity's fields, the
 * intents recorded by host and the request lines that CatalogServer logs. The tests follow the
 * flow in order. The Core gate picks the minimum Core version and yields a verified Core file. The
 * game is downloaded once and then reused. The Core is launched with the game through the payload
 * provider. Installing the Core first opens the unknown app sources setting and then the package
 * installer.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CatalogServer;
import unnamed.RemotePayloadManager;

/** The jobs from the Core gate to the Core launch, against the catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreFlowTest extends StandInCase {

    @Test
    public void coreGateDownloadsAndVerifiesTheLatestCore() throws Exception {
        MobsikLoaderActivity activity = start();
        // Waits until selectedGame is set, then checks its minimum Core version name and code.
        assertTrue(drive(loader -> loader.selectedGame != null));
        assertEquals("2.0", activity.selectedGame.minimumVersion);
        assertEquals(20L, activity.selectedGame.minimumVersionCode);
        // The verified Core file for the build manifest is expected at engine/mobsik-core.apk
        // under the delivery root.
        File engine = RemotePayloadManager.getVerifiedEngineFile(activity, activity.buildManifest);
        assertEquals(new File(deliveryRoot(), "engine/mobsik-core.apk"), engine);
    }

    @Test
    public void gameDownloadsOnceAndIsReusedOnTheNextStart() throws Exception {
        // With the Core installed first, the flow goes past the Core gate to the game download.
        installCore();
        MobsikLoaderActivity activity = start();
        assertTrue(drive(loader -> loader.preparedPayload != null));
        assertTrue(activity.preloaderView.sizeText.getText().toString().startsWith("Загружено"));
        // The ready marker must exist in the delivery root, and the SHA-256 of the extracted game
        // must equal gameSHA256 of the payload manifest.
        assertTrue(new File(deliveryRoot(), ".game-ready.json").isFile());
        byte[] game = Files.readAllBytes(activity.preparedPayload.gameFile.toPath());
        assertEquals(activity.payloadManifest().getString("gameSHA256"),
                RemotePayloadManager.sha256Hex(new java.io.ByteArrayInputStream(game)));
        controller.pause().stop().destroy();

        // This count is the baseline for the second start, which must not add a game archive
        // request.
        int downloads = downloads();
        MobsikLoaderActivity again = start();
        assertTrue(drive(loader -> loader.preparedPayload != null));
        // The second start finds the game ready, so repeatLaunch is true.
        assertTrue(again.preparedPayload.repeatLaunch);
        assertEquals(downloads, downloads());
        controller.pause().stop().destroy();

        // Built with create only, so the manifest can be edited before start runs the preparation.
        controller = Robolectric.buildActivity(MobsikLoaderActivity.class).create();
        JSONObject manifest = controller.get().payloadManifest();
        // The hash is upper-cased, so ab12 becomes AB12; the game must still be reused without a
        // download, so the test expects the hash comparison to ignore hex case.
        manifest.put("gameSHA256", manifest.getString("gameSHA256").toUpperCase(Locale.ROOT));
        controller.start().resume().visible();
        assertTrue(drive(loader -> loader.preparedPayload != null));
        assertEquals("upper-case hash", downloads, downloads());
    }

    @Test
    public void finalGateLaunchesTheCoreWithTheGameThroughTheProvider() throws Exception {
        installCore();
        MobsikLoaderActivity activity = start();
        // host.launchedGame is set by the Core launch, and the last received intent is that
        // launch.
        assertTrue(drive(loader -> host.launchedGame != null));
        Intent launch = host.received.get(host.received.size() - 1);
        assertEquals("store.androidapplications.mobsik.core.BridgeActivity", launch.getComponent().getClassName());
        // The game is handed over as a content URI on the provider's asset path and made readable
        // through FLAG_GRANT_READ_URI_PERMISSION.
        assertEquals("content://store.androidapplications.mobsik.loader.payload/asset/demo-game.rom", launch.getDataString());
        assertTrue((launch.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes the Core received must equal the prepared game file, and the loader must be
        // finishing after the launch.
        assertArrayEquals(Files.readAllBytes(activity.preparedPayload.gameFile.toPath()), host.launchedGame);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coreIsInstalledThroughTheProviderThenLaunched() throws Exception {
        // Without installCore the Core is missing, so it must be installed before the launch.
        start();
        assertTrue(drive(loader -> host.launchedGame != null));
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.received) actions.add(intent.getAction() + " " + intent.getType());
        // The first intent is the unknown app sources setting, which has no type; the second is an
        // ACTION_VIEW of the APK with the package archive type.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " null", actions.get(0));
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", actions.get(1));
        assertEquals("content://store.androidapplications.mobsik.loader.payload/asset/mobsik-core.apk",
                host.received.get(1).getDataString());
        // After the install the Core package must be known to the package manager.
        assertNotNull(controller.get().getPackageManager().getPackageInfo(standin.Host.CORE_PACKAGE, 0));
    }

    @Test
    public void installTimeoutOffersTheInstallAgain() throws Exception {
        // With host.installs false the Core never gets installed, so the loader stops on its
        // not-installed screen with an install button.
        host.installs = false;
        start();
        driveToScreen("Core ещё не установлен");
        int before = host.received.size();
        press("УСТАНОВИТЬ CORE");
        // Pressing the button must send at least one more intent, and the first new one must carry
        // the APK type.
        assertTrue(drive(loader -> host.received.size() > before));
        assertEquals("application/vnd.android.package-archive", host.received.get(before).getType());
    }

    /**
     * Counts the logged GETs of the game archive, synchronized on REQUESTS so the list is read
     * consistently.
     */
    private static int downloads() {
        synchronized (CatalogServer.REQUESTS) {
            return (int) CatalogServer.REQUESTS.stream().filter(line -> line.startsWith("GET /files/game-payload.zip")).count();
        }
    }
}
