// Stand-in for the device's media store (authority "media"), a host part that Robolectric lacks.
// It keeps a row (_id, _data) per file that is added or scanned, answers queries on its rows, and
// takes the "scan_file" call that MediaScannerConnection makes. Tests and runs register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media"), as the device has it.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = { "_id", "_data" };

    /** The _data of each row; a row's _id is its index plus one. */
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers a whole table, the row whose id ends the URI, or the rows of a "_id=?" selection. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        // Any selection is read as "_id=?" and sortOrder is ignored; the real media store runs
        // both as SQL.
        String id = selection == null ? lastNumericSegment(uri) : selectionArgs[0];
        for (int i = 0; i < paths.size(); i++) {
            String rowId = String.valueOf(i + 1);
            if (id != null && !id.equals(rowId)) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = "_id".equals(columns[c]) ? rowId : "_data".equals(columns[c]) ? paths.get(i) : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString("_data"));
        return ContentUris.withAppendedId(uri, paths.size());
    }

    /** "scan_file" adds a row for the file unless it has one, and hands back its URI. */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        int index = paths.indexOf(arg);
        if (index < 0) {
            paths.add(arg);
            index = paths.size() - 1;
        }
        Bundle result = new Bundle();
        result.putParcelable("android.intent.extra.STREAM", ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), index + 1));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The real media store deletes matching rows; this stub throws.
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    private static String lastNumericSegment(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }
}
