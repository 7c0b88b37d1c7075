/*
 * Serves read-only files through content URIs of the form asset/<name>. openFile, query and
 * getType each check the name with assetNameFromUri first. For the game or engine asset named in
 * the bundled delivery config, a ready downloaded copy (or a verified engine file) is served in
 * place of the packaged asset. Other names fall back to the app's assets, streamed through a pipe.
 * query reports the display name and size from the same source, getType picks a MIME type by
 * extension, and insert, delete and update change nothing.
 */
package store.androidapplications.mobsik.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PayloadPipeWriter;
import unnamed.ReadyPayload;
import unnamed.RemotePayloadManager;

public final class MobsikPayloadProvider extends ContentProvider {
  private static final int DEFAULT_FLAGS = ParcelFileDescriptor.MODE_READ_ONLY;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than exactly "r" is refused, so "rw" or "w" requests fail before any lookup.
    if (!"r".equals(mode)) throw new FileNotFoundException("read only");
    String assetName = assetNameFromUri(uri);
    File cached = findCachedFile(assetName);
    // A cached file takes priority over the packaged asset and is opened directly, with no pipe.
    if (cached != null && cached.isFile()) return ParcelFileDescriptor.open(cached, DEFAULT_FLAGS);
    try {
      // Opening and closing the asset only checks that it exists, so a missing asset fails here
      // with FileNotFoundException rather than later inside the pipe writer.
      getContext().getAssets().open(assetName).close();
    } catch (Exception exception) {
      throw new FileNotFoundException(assetName);
    }
    // The asset name goes to the writer as the pipe helper's argument, and the writer fills the
    // pipe on a separate thread while the caller reads.
    return openPipeHelper(uri, getType(uri), null, assetName, new PayloadPipeWriter(this));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    // A null projection yields the two standard openable columns.
    if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    MatrixCursor.RowBuilder row = cursor.newRow();
    String assetName = assetNameFromUri(uri);
    File cached = findCachedFile(assetName);
    // Unknown columns get null, so the single row always matches the projection's width and order.
    for (String column : projection) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(assetName);
      else if (OpenableColumns.SIZE.equals(column)) {
        long assetSize;
        if (cached != null && cached.isFile()) {
          assetSize = cached.length();
        } else {
          try (AssetFileDescriptor fd = getContext().getAssets().openFd(assetName)) {
            assetSize = fd.getLength();
          } catch (Exception exception) {
            // Size -1 marks an asset whose length can't be read, for example a compressed asset
            // for which openFd throws.
            assetSize = -1L;
          }
        }
        row.add(assetSize);
      }
      else row.add(null);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    String assetName = assetNameFromUri(uri);
    // Matching is case-sensitive, so "game.APK" falls through to application/octet-stream.
    if (assetName.endsWith(".apk")) return "application/vnd.android.package-archive";
    if (assetName.endsWith(".json")) return "application/json";
    if (assetName.endsWith(".png")) return "image/png";
    return "application/octet-stream";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  /**
   * Only a URI with exactly two path segments, the first being "asset", is accepted. Anything else
   * throws SecurityException rather than returning null.
   */
  public static String assetNameFromUri(Uri uri) {
    List<String> path = uri.getPathSegments();
    if (path.size() != 2 || !"asset".equals(path.get(0))) throw new SecurityException("invalid asset URI");
    String assetName = path.get(1);
    if (assetName == null || assetName.isEmpty() || assetName.length() > 240
      || assetName.startsWith("/") || assetName.endsWith("/") || assetName.contains("\\") || assetName.indexOf(0) >= 0) {
      throw new SecurityException("invalid asset name");
    }
    // The -1 limit keeps trailing empty parts, so "a//b" is rejected for its empty segment, and
    // "." or ".." parts can't step outside the asset root.
    for (String part : assetName.split("/", -1)) {
      if (part.isEmpty() || ".".equals(part) || "..".equals(part)) throw new SecurityException("invalid asset name");
    }
    return assetName;
  }

  public File findCachedFile(String assetName) {
    try {
      JSONObject config = readDeliveryConfig();
      String game = config.optString("gameAsset", "");
      String engine = config.optString("engineAsset", "");
      // Only the config's game and engine names can map to a cached file. Every other name returns
      // null and is served from the packaged assets.
      if (!assetName.equals(game) && !assetName.equals(engine)) return null;
      // The verified Core APK is served before the game is ready too, so that it can be installed first.
      File verifiedEngine = assetName.equals(engine) ? RemotePayloadManager.getVerifiedEngineFile(getContext(), config) : null;
      if (verifiedEngine != null) return verifiedEngine;
      // Apart from a verified engine, a cached file is used only once the whole payload is ready.
      ReadyPayload files = RemotePayloadManager.findReadyPayload(getContext(), config);
      if (files == null) return null;
      return assetName.equals(game) ? files.gameFile : assetName.equals(engine) ? files.engineFile : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  public JSONObject readDeliveryConfig() throws IOException, JSONException {
    // Reads the whole config asset into memory on every call and parses it as UTF-8 JSON. Nothing
    // is cached between calls.
    try (InputStream input = getContext().getAssets().open("mobsik_delivery.json")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
      return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
    }
  }
}
