/*
 * Exposes one SQLite table, entry, through a content provider, addressed either as the whole
 * collection (entries) or as one row (entries/<id>). Each of query, insert, update and delete
 * matches the URI against the static matcher and runs the matching SQLite call on a database
 * opened through the helper built in onCreate. Insert, update and delete then send a change
 * notification for the URI. Those notifications request a network sync unless the static uploading
 * flag is set, which SyncAdapter copies from its "upload" extra for the length of a sync. Failures
 * are printed and become a zero count or null result instead of being thrown.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fennolor.apps.sbxconsole.SbxLog;

public class AppdataPreferencesProvider extends ContentProvider {
    /**
     * Any URI other than the two patterns yields NO_MATCH, which no switch below handles, so that
     * call falls through to its default result of 0 or null.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate, which the platform runs before any of the data methods that use it.
     */
    private DatabaseHelper databaseHelper = null;

    // While set, change notifications do not request a sync to the network.
    public static boolean uploading = false;

    /**
     * Match codes: ENTRIES for the collection URI, ENTRY_ID for one row whose last path segment is
     * its id.
     */
    private static final int ENTRIES = 1;
    private static final int ENTRY_ID = 2;

    static {
        uriMatcher.addURI("com.fennolor.apps.sbxconsole.appdatapreferences", "entries", ENTRIES);
        // The * wildcard accepts any single segment, not only digits, so the id is parsed later by
        // ContentUris.parseId, whose NumberFormatException on text such as "abc" is caught by each
        // caller's try block.
        uriMatcher.addURI("com.fennolor.apps.sbxconsole.appdatapreferences", "entries/*", ENTRY_ID);
    }

    /**
     * Returns the numeric last path segment, e.g. 7 for .../entries/7.
     */
    public long getIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }


    /**
     * The third argument is syncToNetwork: false while uploading is set, true otherwise.
     * Exceptions are swallowed so that a failed notification never fails the write that triggered
     * it.
     */
    public void notifyChange(Uri uri) {
        try {
            Context context = getContext();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    if (uploading) {
                        resolver.notifyChange(uri, null, false);
                    } else {
                        resolver.notifyChange(uri, null, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SbxLog.logVerbose("AppdataPreferencesProvider", "[delete]");
        int delCount = 0;

        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
                case ENTRIES:
                    delCount = db.delete("entry", selection, selectionArgs);
                    break;
                case ENTRY_ID:
                    // A single-row delete ignores the caller's selection and arguments and matches
                    // only the id taken from the URI.
                    delCount = db.delete("entry", "_id=" + getIdFromUri(uri), null);
                    break;
            }
            // Runs even when nothing matched; an exception earlier in the try, such as a
            // non-numeric id, skips the notification.
            notifyChange(uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return delCount;
    }

    @Override
    public String getType(Uri uri) {
        SbxLog.logVerbose("AppdataPreferencesProvider", "[getType]");
        String type = null;
        switch (uriMatcher.match(uri)) {
            case ENTRIES:
                type = "vnd.android.cursor.dir/vnd.appdatapreferences.entries";
                break;
            case ENTRY_ID:
                type = "vnd.android.cursor.item/vnd.appdatapreferences.entry";
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SbxLog.logVerbose("AppdataPreferencesProvider", "[insert]");
        Uri insertUri = null;

        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
                case ENTRIES:
                    // insertOrThrow throws on failure instead of returning -1, so a failed insert
                    // lands in the catch, returns null and sends no notification.
                    long id = db.insertOrThrow("entry", null, values);
                    // Builds the new row's URI from its id, e.g. id 12 gives entries/12.
                    insertUri = Uri.parse(EntryColumns.entriesUri + "/" + id);
                    break;
                case ENTRY_ID:
                    // Inserting at a single-row URI writes nothing and returns null, but listeners
                    // are still notified.
                    break;
            }
            notifyChange(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return insertUri;
    }

    @Override
    public boolean onCreate() {
        SbxLog.logVerbose("AppdataPreferencesProvider", "[onCreate]");
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SbxLog.logVerbose("AppdataPreferencesProvider", "[query]");
        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            Context context;
            switch (uriMatcher.match(uri)) {
                case ENTRIES:
                    cursor = db.query("entry", projection, selection, selectionArgs, null, null, sortOrder);
                    context = getContext();
                    if (context != null) {
                        // Lets observers of the cursor hear later notifyChange calls on this URI.
                        cursor.setNotificationUri(context.getContentResolver(), uri);
                    }
                    return cursor;
                case ENTRY_ID:
                    // A single-row query ignores selection, selectionArgs and sortOrder.
                    cursor = db.query("entry", projection, "_id=" + getIdFromUri(uri), null, null, null, null);
                    context = getContext();
                    if (context != null) {
                        cursor.setNotificationUri(context.getContentResolver(), uri);
                    }
                    return cursor;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for unmatched URIs and for any failure, so callers must cope with a null cursor.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SbxLog.logVerbose("AppdataPreferencesProvider", "[update]");
        int updateCount = 0;

        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
                case ENTRIES:
                    updateCount = db.update("entry", values, selection, selectionArgs);
                    break;
                case ENTRY_ID:
                    // As in delete, a single-row update uses only the id from the URI.
                    updateCount = db.update("entry", values, "_id=" + getIdFromUri(uri), null);
                    break;
            }
            notifyChange(uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateCount;
    }

}
