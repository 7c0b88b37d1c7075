/*
 * Stand-in for the device around the Loader, under Robolectric: it gives the Loader package the
 * stand-in signer, plays the package parser for the Core APKs that the catalog serves, answers the
 * install-permission screen, "installs" an APK that the installer intent hands over, and receives
 * the Core launch, where the Core stand-in reads the game through the content URI it was given.
 * It drives the main looper as a device would and prints each screen change.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class Host {
    public static final String CORE_PACKAGE = "store.androidapplications.mobsik.core";
    public final Application app;
    public final Signature signer;
    public final List<Intent> received = new ArrayList<>();
    /** The game bytes that the Core stand-in read at its launch, or null before a launch. */
    public byte[] launchedGame;
    public String lastScreen = "";
    public boolean verbose;
    /** Whether the user goes through with an install that the installer is given. */
    public boolean installs = true;
    /** The start's user: button labels pressed in turn as they show; null in the tests, which press themselves. */
    public java.util.Deque<String> presses;
    /** The Core APK that the user installs from the Core page before coming back, or null. */
    public File coreFromPage;
    private android.app.Dialog lastDialog;
    public int shots;

    public Host(Application app) throws Exception {
        this.app = app;
        signer = new Signature(LinkSealer.signer().getEncoded());
        PackageInfo loader = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        sign(loader);
        registerCoreArchive(new File(app.getExternalFilesDir(null), "mobsik-delivery/demo-racer"));
        registerCoreArchive(new File(app.getFilesDir(), "mobsik-delivery/demo-racer"));
    }

    public void sign(PackageInfo info) {
        info.signatures = new Signature[] { signer };
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] { signer });
    }

    /** Parses an APK as the device would; Robolectric reads no signatures, so the stand-in signer is attached. */
    public PackageInfo parse(File apk) {
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        if (info != null) sign(info);
        return info;
    }

    /** The Core APK that the catalog serves now, as the package parser will see it once the Loader saved it. */
    public void registerCoreArchive(File deliveryRoot) {
        PackageInfo info = parse(CatalogServer.data().resolve("core.apk").toFile());
        for (String name : new String[] { "mobsik-core.apk", "mobsik-core.apk.part.apk" }) {
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                    new File(deliveryRoot, "engine/" + name).getAbsolutePath(), info);
        }
    }

    /** A Loader built another way: puts the mode file's "delivery" and "loader" keys into the Loader's settings. */
    public static void applyMode(MobsikLoaderActivity activity, File mode) throws Exception {
        org.json.JSONObject overrides = new org.json.JSONObject(new String(Files.readAllBytes(mode.toPath()), "UTF-8"));
        for (String part : new String[] { "delivery", "loader" }) {
            org.json.JSONObject target = part.equals("delivery") ? activity.buildManifest : activity.loaderConfig;
            org.json.JSONObject values = overrides.getJSONObject(part);
            for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                target.put(key, values.get(key));
            }
        }
    }

    /** The game archive copied over USB into the Loader's transfer folder. */
    public File usbTransfer(File archive) throws Exception {
        File transfer = new File(app.getExternalFilesDir("mobsik-usb"), "game-payload.zip.part");
        Files.copy(archive.toPath(), transfer.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return transfer;
    }

    public void installCore(File apk) {
        shadowOf(app.getPackageManager()).installPackage(parse(apk));
    }

    /**
     * Runs the main looper and the background work until the condition holds or the time is up,
     * answering what the Loader starts. Returns whether the condition held.
     */
    public boolean drive(ActivityController<MobsikLoaderActivity> controller, long maxMillis,
            Predicate<MobsikLoaderActivity> until) throws Exception {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + maxMillis;
        MobsikLoaderActivity watched = controller.get();
        while (System.currentTimeMillis() < deadline) {
            MobsikLoaderActivity activity = controller.get();
            if (activity != watched && verbose) watch(watched = activity);
            if (until.test(activity)) return true;
            if (!main.isIdle()) main.runOneTask();
            else if (main.getNextScheduledTaskTime().toMillis() > 0) {
                Thread.sleep(5);
                main.idleFor(Duration.ofMillis(100));
            } else {
                Thread.sleep(5);
            }
            report(controller.get());
            if (presses != null) actAsUser(controller.get());
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) answer(controller, next);
        }
        return until.test(controller.get());
    }

    private void answer(ActivityController<MobsikLoaderActivity> controller, Intent intent) throws Exception {
        received.add(intent);
        String type = intent.getType();
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            say("host: install permission screen for " + intent.getData() + " -> allowed, back to the Loader");
            controller.pause();
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            controller.resume();
        } else if ("application/vnd.android.package-archive".equals(type)) {
            say("host: installer got " + intent.getData() + " (read grant " + granted(intent) + ")");
            controller.pause();
            // The Loader's UI thread keeps running while the installer is on top; its poll may end meanwhile.
            ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
            for (long end = System.currentTimeMillis() + 5000L; controller.get().waitingForEngine && System.currentTimeMillis() < end; ) {
                if (main.isIdle()) Thread.sleep(5);
                else main.runOneTask();
            }
            main.idle();
            if (installs) {
                File copy = File.createTempFile("installer", ".apk");
                Files.write(copy.toPath(), read(intent));
                installCore(copy);
                say("host: installed " + CORE_PACKAGE + " " + app.getPackageManager().getPackageInfo(CORE_PACKAGE, 0).versionName);
            } else {
                say("host: the installer was closed without installing");
            }
            controller.resume();
        } else if (intent.getComponent() != null && CORE_PACKAGE.equals(intent.getComponent().getPackageName())) {
            try {
                launchedGame = read(intent);
            } catch (java.io.FileNotFoundException unreadable) {
                say("host: Core started, but it could not read " + intent.getData());
                return;
            }
            say("host: Core started: " + intent.getComponent().getClassName() + " with " + intent.getData()
                    + " (read grant " + granted(intent) + "), game read through the provider: " + launchedGame.length + " bytes");
        } else {
            say("host: opened " + intent.getAction() + " " + intent.getData());
            if (presses != null && intent.getData() != null && intent.getData().getScheme().startsWith("http")) {
                controller.pause();
                if (coreFromPage != null && intent.getDataString().contains("newsid=")) {
                    installCore(coreFromPage);
                    say("host: the user installed Core " + app.getPackageManager().getPackageInfo(CORE_PACKAGE, 0).versionName + " from the page");
                }
                say("host: back to the Loader");
                controller.resume();
            }
        }
    }

    /** Prints a dialog that shows, and presses the next button of the script once it is on screen. */
    private void actAsUser(MobsikLoaderActivity activity) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            say("dialog: " + shadowOf((android.app.AlertDialog) dialog).getTitle() + "\n" + shadowOf((android.app.AlertDialog) dialog).getMessage());
            dialog.dismiss();
        }
        Button button = presses.isEmpty() ? null : button(activity.preloaderView, presses.peek());
        if (button != null) {
            // The network is back by the time the user presses.
            System.clearProperty("catalog.cutAfter");
            System.clearProperty("catalog.down");
            say("user: presses " + presses.poll());
            button.performClick();
        }
    }

    private static boolean granted(Intent intent) {
        return (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
    }

    public byte[] read(Intent intent) throws Exception {
        try (InputStream input = app.getContentResolver().openInputStream(intent.getData())) {
            return input.readAllBytes();
        }
    }

    /** Reports every change of the tip, which each screen sets after its status, as it happens. */
    public void watch(MobsikLoaderActivity activity) {
        activity.preloaderView.tipText.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(android.text.Editable text) { report(activity); }
        });
    }

    /** Prints the status, tip and button labels whenever they change. */
    public void report(MobsikLoaderActivity activity) {
        if (activity == null || activity.preloaderView == null) return;
        StringBuilder buttons = new StringBuilder();
        for (int i = 0; i < activity.preloaderView.actionRow.getChildCount(); i++) {
            buttons.append(" [").append(((Button) activity.preloaderView.actionRow.getChildAt(i)).getText()).append(']');
        }
        String screen = activity.preloaderView.statusText.getText() + " | " + activity.preloaderView.tipText.getText() + buttons;
        if (activity.preloaderView.downloadPanel.getVisibility() == View.VISIBLE) {
            screen += " | " + activity.preloaderView.gameFilesLabel.getText() + " " + activity.preloaderView.percentLabel.getText()
                    + " · " + activity.preloaderView.sizeText.getText() + " · " + activity.preloaderView.speedText.getText()
                    + " · " + activity.preloaderView.etaText.getText();
        }
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            say("screen: " + screen);
        }
    }

    public void say(String line) {
        if (verbose) System.out.println(line);
    }

    /** Draws the activity's window into a PNG file. */
    public File screenshot(MobsikLoaderActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    /** Finds the button with the given label on the Loader's screen. */
    public static Button button(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = button((ViewGroup) child, label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
