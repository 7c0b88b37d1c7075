/*
 * Base class for the Robolectric tests of MobsikLoaderActivity. Before each test it clears the
 * catalog settings and starts CatalogServer, whose start() returns at once after the first call.
 * It then creates a Host for the application; after each test it destroys any live activity and
 * clears the settings again. Subclasses call start() to build the activity. They use drive or
 * driveToScreen to run the looper until a condition holds, and press to click a labelled button.
 * serveCopy and installCore change what the catalog serves or what the device has installed.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CatalogServer;
import standin.Host;
import unnamed.ApkInspector;

/** Starts the catalog stand-in and the host; each test starts the Loader on a fresh device. */
public abstract class StandInCase {
    public Host host;
    public ActivityController<MobsikLoaderActivity> controller;

    @Before
    public void startStandIns() throws Exception {
        // catalog.stallMillis is not in this list, so a test that sets it must clear it.
        for (String setting : new String[] { "catalog.data", "catalog.down", "catalog.cutAfter" }) System.clearProperty(setting);
        CatalogServer.start();
        host = new Host(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopLoader() {
        // A test that already destroyed its activity leaves nothing to tear down.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        for (String setting : new String[] { "catalog.data", "catalog.down", "catalog.cutAfter" }) System.clearProperty(setting);
    }

    public MobsikLoaderActivity start() {
        // setup() creates, starts and resumes the activity; replacing the controller makes later
        // drive and press calls act on the newest activity.
        controller = Robolectric.buildActivity(MobsikLoaderActivity.class).setup();
        return controller.get();
    }

    public boolean drive(Predicate<MobsikLoaderActivity> until) throws Exception {
        // Gives up after 60,000 ms of wall-clock time, returning whether the condition held.
        return host.drive(controller, 60_000L, until);
    }

    public void driveToScreen(String status) throws Exception {
        // On failure the message carries the screen that Host last recorded and the ApkInspector
        // journal.
        assertTrue("stands at " + host.lastScreen + "\n" + ApkInspector.journal(),
                drive(activity -> status.contentEquals(activity.preloaderView.statusText.getText())));
    }

    public void press(String label) {
        View button = Host.button(controller.get().preloaderView, label);
        assertNotNull("button " + label, button);
        button.performClick();
    }

    public File deliveryRoot() {
        // The same delivery folder under which Host's constructor registers the Core archive.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "mobsik-delivery/demo-racer");
    }

    /** A copy of the catalog's data folder, served from now on, so that a test may change its files. */
    public Path serveCopy() throws Exception {
        Path copy = Files.createTempDirectory("catalog");
        Path data = CatalogServer.data();
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk yields the data folder itself first; its relative path is empty, so
                // target is the copy's root, and createDirectories accepts that existing folder.
                Path target = copy.resolve(data.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Cleared again in stopLoader, so later tests are served the default folder.
        System.setProperty("catalog.data", copy.toString());
        return copy;
    }

    public void installCore() {
        // Installs the Core of whichever data folder is being served at the time of the call.
        host.installCore(CatalogServer.data().resolve("core.apk").toFile());
    }
}
