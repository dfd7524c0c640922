/*
 * Read-only content provider for JPEG files in the cache's captures folder. The last URI path
 * segment names a file in that folder; openFile hands out a descriptor for it and query reports
 * its name and size. Insert, update and delete change nothing.
 */
package com.evviria.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Serves captured photos from the cache as content:// URIs.
public final class CaptureProvider extends ContentProvider {
    /**
     * Static so code that writes captures uses the same folder; the folder is created on first
     * use.
     */
    public static File getCaptureDir(Context context) {
        File dir = new File(context.getCacheDir(), "captures");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    // Only plain file names inside the capture folder are allowed.
    public final File getCaptureFile(Uri uri) throws FileNotFoundException {
        // getLastPathSegment returns the decoded final segment, e.g. a URI ending in /photo_1.jpg
        // yields photo_1.jpg. A name containing a slash or two dots throws FileNotFoundException,
        // which both openFile and query depend on.
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
        return new File(getCaptureDir(getContext()), name);
    }

    @Override
    public final String getType(Uri uri) {
        // Every URI reports JPEG, whatever file it names.
        return "image/jpeg";
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getCaptureFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = getCaptureFile(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // File.length() is 0 for a file that does not exist, so an accepted name with no file
            // still returns one row.
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
