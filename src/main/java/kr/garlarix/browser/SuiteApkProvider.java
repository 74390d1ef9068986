package kr.garlarix.browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a downloaded suite APK from the cache directory to Android's installer. Only names of the
 * form "suite-<random UUID>.apk" are served, read-only; the provider is not exported and the
 * installer reaches it through a read grant.
 */
public class SuiteApkProvider extends ContentProvider {
    static final String AUTHORITY = "kr.garlarix.browser.suite-apk";

    static boolean validName(String name) {
        return name != null && name.matches("suite-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.apk");
    }

    /**
     * Null for a name that validName rejects, so a caller can never reach outside the cache.
     */
    static File file(Context context, String name) {
        return validName(name) ? new File(context.getCacheDir(), name) : null;
    }

    static Uri uri(Context context, String name) {
        if (!validName(name)) throw new IllegalArgumentException("Invalid APK cache file");
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = uri.getPathSegments().size() == 1 ? file(getContext(), uri.getLastPathSegment()) : null;
        if (file == null || !"r".equals(mode) || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return DownloadPanel.APK_MIME; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
