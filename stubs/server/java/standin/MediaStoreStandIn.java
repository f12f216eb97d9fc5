package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's media store (android.provider.MediaStore, authority "media"), which
 * Robolectric does not have: the pictures in the phone's DCIM/Camera folder, each one a row of
 * images/media (and of files); a camera app's new picture is inserted here and then written.
 * Selections are not applied: every query sees every picture.
 */
public class MediaStoreStandIn extends ContentProvider {
    private final List<File> pictures = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A picture that is already on the phone (in the gallery); returns its content URI. */
    public synchronized Uri add(String name, byte[] jpeg) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File file = new File(dir, name);
        dir.mkdirs();
        java.nio.file.Files.write(file.toPath(), jpeg);
        pictures.add(file);
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size());
        // read and written as streams of the file (Robolectric's file descriptors need java.io opened)
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> open(() -> new FileInputStream(file)));
        resolver.registerOutputStreamSupplier(uri, () -> open(() -> new FileOutputStream(file)));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        // a page of the rows, as the media store's "android:query-arg-sql-limit" ("N offset M") asks
        String page = queryArgs == null ? null : queryArgs.getString("android:query-arg-sql-limit");
        if (page == null) {
            return query(uri, projection, 0, Integer.MAX_VALUE);
        }
        String[] limitOffset = page.split(" offset ");
        return query(uri, projection, Integer.parseInt(limitOffset[1].trim()), Integer.parseInt(limitOffset[0].trim()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, 0, Integer.MAX_VALUE);
    }

    private synchronized Cursor query(Uri uri, String[] projection, int offset, int limit) {
        String[] columns = projection != null ? projection.clone() : new String[]{"_id", "_data", "mime_type", "_size", "_display_name", "bucket_id", "date_added"};
        for (int i = 0; i < columns.length; i++) {
            // "COUNT(*) AS count" and the like name their column after AS
            columns[i] = columns[i].replaceAll("(?i).* as ", "");
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        long only = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : 0;
        for (int id = 1 + offset; id <= pictures.size() && id <= offset + (long) limit; id++) {
            if (only != 0 && only != id) {
                continue;
            }
            File file = pictures.get(id - 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], id, file);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, int id, File file) {
        switch (column) {
            case "_id":
                return id;
            case "_data":
                return file.getAbsolutePath();
            case "mime_type":
                return "image/jpeg";
            case "media_type":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "_size":
                return file.length();
            case "_display_name":
                return file.getName();
            case "bucket_id":
                return file.getParentFile().getName().hashCode();
            case "bucket_display_name":
                return file.getParentFile().getName();
            case "date_added":
            case "date_modified":
                return file.lastModified() / 1000;
            case "count":
                // Each row counts 1, so "COUNT(*) AS count" yields one row per picture here, while
                // the real media store returns a single row holding the total.
                return 1;
            default:
                // A column this stub does not know reads 0 here, whereas the real media store
                // rejects a query naming an unknown column.
                return 0;
        }
    }

    /** A camera app's new picture: an empty file it then writes through openFile. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        try {
            String name = values != null && values.getAsString("_display_name") != null ? values.getAsString("_display_name") : "IMG_" + System.currentTimeMillis() + ".jpg";
            return add(name, new byte[0]);
        } catch (IOException e) {
            return null;
        }
    }

    private interface Opener<T> {
        T open() throws IOException;
    }

    private static <T> T open(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed here, unlike the real media store, which deletes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
