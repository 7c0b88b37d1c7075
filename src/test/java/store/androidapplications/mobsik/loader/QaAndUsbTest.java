/*
 * Starts the loader with a QA or USB mode file from stubs, with the Core already installed, and
 * tells downloads from reuse by the GET /files/ lines the catalog server logs. The QA tests expect
 * the setup bundle to be fetched before the game archive and both to be reused on the next start.
 * The USB tests expect a transferred archive to replace the download and then be removed, and a
 * zeroed transfer to be downloaded instead.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CatalogServer;
import standin.Host;

/** The local QA setup import and the USB game transfer, with the Core already installed. */
@RunWith(RobolectricTestRunner.class)
public class QaAndUsbTest extends StandInCase {

    /**
     * Built with create only, so Host.applyMode and dropping the build manifest key named by
     * withoutKey both happen before start.
     */
    private MobsikLoaderActivity startIn(String mode, String withoutKey) throws Exception {
        controller = Robolectric.buildActivity(MobsikLoaderActivity.class).create();
        Host.applyMode(controller.get(), new File("stubs/" + mode));
        controller.get().buildManifest.remove(withoutKey);
        controller.start().resume().visible();
        return controller.get();
    }

    /**
     * Lists every logged file request in order, synchronized on REQUESTS.
     */
    private static List<String> downloads() {
        synchronized (CatalogServer.REQUESTS) {
            return CatalogServer.REQUESTS.stream().filter(line -> line.startsWith("GET /files/")).collect(Collectors.toList());
        }
    }

    @Test
    public void qaSetupIsImportedBeforeTheGameAndReusedOnTheNextStart() throws Exception {
        installCore();
        int before = downloads().size();
        MobsikLoaderActivity activity = startIn("qa-mode.json", "");
        assertTrue(drive(loader -> loader.preparedPayload != null));
        // qaReady and qaSetup show the setup was imported, and its ready marker must sit under the
        // internal files dir.
        assertTrue(activity.qaReady);
        assertNotNull(activity.qaSetup);
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mobsik-delivery/demo-racer");
        assertTrue(new File(root, ".qa-setup-ready.json").isFile());
        // Only this start's requests are kept: the setup bundle must come first and the game
        // archive last.
        List<String> fetched = downloads().subList(before, downloads().size());
        assertEquals("GET /files/qa-setup.zip", fetched.get(0));
        assertEquals("GET /files/game-payload.zip", fetched.get(fetched.size() - 1));
        controller.pause().stop().destroy();

        int second = downloads().size();
        MobsikLoaderActivity again = startIn("qa-mode.json", "");
        assertTrue(drive(loader -> loader.preparedPayload != null));
        assertTrue(again.qaReady);
        // The second start must add no file request, so both the setup and the game are reused.
        assertEquals(second, downloads().size());
    }

    @Test
    public void usbTransferPreparesTheGameWithoutADownload() throws Exception {
        installCore();
        // The catalog's game archive is handed to host.usbTransfer, and the loader must prepare
        // from the transfer without any download and remove it afterwards.
        File transfer = host.usbTransfer(CatalogServer.data().resolve("files/game-payload.zip").toFile());
        int before = downloads().size();
        startIn("usb-mode.json", "");
        assertTrue(drive(loader -> loader.preparedPayload != null));
        assertEquals(before, downloads().size());
        assertFalse(transfer.exists());
    }

    @Test
    public void rejectedSetupsStopAndARejectedTransferIsDownloadedInstead() throws Exception {
        installCore();
        // Without qaSetupBundleSHA256 in the build manifest, the setup is rejected and the loader
        // stops on the test environment error screen.
        startIn("qa-mode.json", "qaSetupBundleSHA256");
        driveToScreen("Не удалось подготовить тестовую среду");
        controller.pause().stop().destroy();

        // A served copy whose setup bundle is overwritten with zeros of the same size is rejected
        // the same way.
        Path data = serveCopy();
        Path bundle = data.resolve("files/qa-setup.zip");
        Files.write(bundle, new byte[(int) Files.size(bundle)]);
        startIn("qa-mode.json", "");
        driveToScreen("Не удалось подготовить тестовую среду");
        controller.pause().stop().destroy();
        // catalog.data is cleared before the USB part, so the transfer below does not come from
        // the altered copy.
        System.clearProperty("catalog.data");

        File transfer = host.usbTransfer(CatalogServer.data().resolve("files/game-payload.zip").toFile());
        // The transfer keeps its length but is zeroed, so it is rejected; the game archive is
        // downloaded instead and preparation still finishes.
        Files.write(transfer.toPath(), new byte[(int) transfer.length()]);
        int before = downloads().size();
        startIn("usb-mode.json", "");
        assertTrue(drive(loader -> loader.preparedPayload != null));
        assertTrue(downloads().subList(before, downloads().size()).contains("GET /files/game-payload.zip"));
    }
}
