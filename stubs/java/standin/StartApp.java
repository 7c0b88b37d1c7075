/*
 * The start: launches MobsikLoaderActivity under Robolectric, its host here, as a device would,
 * with the catalog stand-in running, on a fresh device and then again with everything cached.
 * Prints each screen change and what the host receives, and writes PNGs of the screen under
 * target/. Run: mvn -q test -Dtest=StartApp (see the README for the settings).
 */
package standin;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        CatalogServer.start();
        Host host = new Host(RuntimeEnvironment.getApplication());
        host.verbose = true;
        for (int run = 1; run <= 2; run++) {
            System.out.println("=== start " + run + (run == 1 ? ": fresh device" : ": everything cached"));
            host.launchedGame = null;
            host.lastScreen = "";
            ActivityController<MobsikLoaderActivity> controller = Robolectric.buildActivity(MobsikLoaderActivity.class).setup();
            boolean launched = host.drive(controller, Long.getLong("standin.seconds", 90L) * 1000L,
                    activity -> host.launchedGame != null);
            File png = host.screenshot(controller.get(), new File("target/start-" + run + ".png"));
            System.out.println("screenshot: " + png.getAbsolutePath());
            controller.pause().stop().destroy();
            if (!launched) {
                System.out.println("=== the Loader did not launch the Core; it stands at: " + host.lastScreen);
                System.out.println("journal:\n" + unnamed.ApkInspector.journal());
                break;
            }
        }
    }
}
