package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for AndroidX core's FileProvider (an AAR): content:// URIs for files in the app's
 * external files folder, opened for the app that the URI is granted to.
 */
public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        String root = context.getExternalFilesDir(null).getAbsolutePath();
        if (!file.getAbsolutePath().startsWith(root + File.separator)) {
            throw new IllegalArgumentException("Not in " + root + ": " + file);
        }
        // The path is the file's path below the external files folder. AndroidX instead reads
        // roots from a paths XML and prefixes the configured root name.
        return new Uri.Builder().scheme("content").authority(authority)
                .path(file.getAbsolutePath().substring(root.length())).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File root = getContext().getExternalFilesDir(null);
        File file = new File(root, uri.getPath());
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Gives null here; AndroidX answers with display name and size columns.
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
