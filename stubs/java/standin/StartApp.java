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
        String press = System.getProperty("standin.press", "");
        host.presses = new java.util.ArrayDeque<>(press.isEmpty() ? java.util.List.of() : java.util.List.of(press.split(",")));
        String installed = System.getProperty("standin.installedCore", "");
        if (!installed.isEmpty()) host.installCore(new File(installed));
        String coreFromPage = System.getProperty("standin.updateCore", "");
        host.coreFromPage = coreFromPage.isEmpty() ? null : new File(coreFromPage);
        for (int run = 1; run <= 2; run++) {
            System.out.println("=== start " + run + (run == 1 ? ": fresh device" : ": everything cached"));
            host.launchedGame = null;
            host.lastScreen = "";
            String usb = System.getProperty("standin.usb", "");
            if (run == 1 && !usb.isEmpty()) System.out.println("host: USB transfer " + host.usbTransfer(new File(usb)));
            ActivityController<MobsikLoaderActivity> controller = Robolectric.buildActivity(MobsikLoaderActivity.class).create();
            host.watch(controller.get());
            controller.start().resume().visible();
            long[] stable = { System.currentTimeMillis() };
            String[] seen = { "" };
            boolean launched = host.drive(controller, Long.getLong("standin.seconds", 90L) * 1000L, activity -> {
                if (!seen[0].equals(host.lastScreen)) {
                    seen[0] = host.lastScreen;
                    stable[0] = System.currentTimeMillis();
                }
                // A screen that waits for a press that the script does not have ends the start too.
                return host.launchedGame != null || (host.presses.isEmpty() && activity.preloaderView.actionRow.getChildCount() > 0
                        && System.currentTimeMillis() - stable[0] > 3000L);
            }) && host.launchedGame != null;
            synchronized (CatalogServer.REQUESTS) {
                System.out.println("catalog answered: " + CatalogServer.REQUESTS);
                CatalogServer.REQUESTS.clear();
            }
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
