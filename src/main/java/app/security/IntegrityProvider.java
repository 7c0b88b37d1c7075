/*
 * Empty content provider whose creation runs IntegrityGuard.enforce, which ends the process unless
 * the native check passes; query, getType and insert return null, and delete and update return
 * zero.
 */
package app.security;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Üres provider, amely létrehozáskor lefuttatja az integritás-ellenőrzést.
 */
public final class IntegrityProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // This requests only a light check if an earlier enforce, such as GuardApplication's,
        // already set fullVerified; otherwise it requests a full check.
        IntegrityGuard.enforce(getContext());
        
        // This line runs only when the check passed, because a failure terminates the process
        // inside enforce.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
