/*
 * Exercises the payload provider only through a ContentResolver: reading the game and packaged
 * assets, the name and size query, MIME types, and refusal of writes, other paths and unsafe
 * names. The game is prepared by hand. The ROM is copied out of the catalog's game archive, and
 * the ready marker holds the delivery spec's payload manifest, so the provider finds a finished
 * game without the loader running.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.RemotePayloadManager;

/** MobsikPayloadProvider through the ContentResolver, as the Core and the installer use it. */
@RunWith(RobolectricTestRunner.class)
public class PayloadProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The name is appended as given, so callers pass it already percent-encoded, such as ..%2F.
     */
    private static Uri asset(String encodedName) {
        return Uri.parse("content://store.androidapplications.mobsik.loader.payload/asset/" + encodedName);
    }

    /**
     * Reads the whole stream and closes it; FileNotFoundException or SecurityException from
     * openInputStream reaches the caller unchanged.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void servesThePreparedGameAndPackagedAssets() throws Exception {
        JSONObject spec = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/mobsik_delivery.json")), "UTF-8"));
        // The game is placed under mobsik-delivery/demo-racer in the app's external files dir.
        File root = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "mobsik-delivery/demo-racer");
        File game = new File(root, "game/demo-game.rom");
        game.getParentFile().mkdirs();
        try (ZipFile archive = new ZipFile("target/catalog/data/files/game-payload.zip")) {
            Files.write(game.toPath(), archive.getInputStream(archive.getEntry("demo-game.rom")).readAllBytes());
        }
        // The marker is written atomically with the payloadManifest object of the delivery spec.
        RemotePayloadManager.writeFileAtomically(new File(root, ".game-ready.json"),
                spec.getJSONObject("payloadManifest").toString().getBytes("UTF-8"));

        // The game read through the provider must equal the file placed above, byte for byte.
        assertArrayEquals(Files.readAllBytes(game.toPath()), read(asset("demo-game.rom")));
        // The pipe's writer runs at once, so that the whole asset is in the pipe when it is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        byte[] background = Files.readAllBytes(Paths.get("src/main/assets/mobsik_background.png"));
        assertArrayEquals(background, read(asset("mobsik_background.png")));
        // The query gives a row whose display name is the asset name and whose size is the game
        // file's length.
        try (Cursor cursor = resolver.query(asset("demo-game.rom"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("demo-game.rom", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(game.length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The .apk, .json and .png assets get their own types, and the .rom game is served as
        // application/octet-stream.
        assertEquals("application/vnd.android.package-archive", resolver.getType(asset("mobsik-core.apk")));
        assertEquals("application/json", resolver.getType(asset("mobsik_loader.json")));
        assertEquals("image/png", resolver.getType(asset("mobsik_background.png")));
        assertEquals("application/octet-stream", resolver.getType(asset("demo-game.rom")));
    }

    @Test
    public void refusesWritesOtherPathsAndMissingAssets() throws Exception {
        // Each write mode fails with the message read only, even for an asset that exists.
        for (String mode : new String[] { "w", "rw", "wt" }) {
            try {
                resolver.openFileDescriptor(asset("mobsik_loader.json"), mode);
                fail(mode);
            } catch (FileNotFoundException expected) {
                assertEquals("read only", expected.getMessage());
            }
        }
        // Refused URIs: a path outside /asset/, a nested name, and encoded traversal, a doubled
        // slash, a backslash or a leading slash; each must raise SecurityException.
        Uri[] refused = {
            Uri.parse("content://store.androidapplications.mobsik.loader.payload/other/mobsik_loader.json"),
            Uri.parse("content://store.androidapplications.mobsik.loader.payload/asset/a/b"),
            asset("..%2Fmobsik_loader.json"), asset("a%2F%2Fb"), asset("a%5Cb"), asset("%2Fetc")
        };
        for (Uri uri : refused) {
            try {
                read(uri);
                fail(uri.toString());
            } catch (SecurityException expected) {
                // refused before any file is touched
            }
        }
        // A well-formed name with no asset behind it gives FileNotFoundException carrying that
        // name.
        try {
            read(asset("missing.bin"));
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals("missing.bin", expected.getMessage());
        }
    }
}
