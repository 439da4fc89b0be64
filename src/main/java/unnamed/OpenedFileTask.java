/*
 * Copies a picked document into the app's cache dir under its display name (else the Uri's last
 * segment) on a background thread, then answers the callback on the UI thread with the copy's
 * absolute path, or with OPEN_FAILED.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.example.multistorebilling.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class OpenedFileTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final UiCallback callback;

    public OpenedFileTask(MainActivity activity, Uri uri, UiCallback callback) {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            File copy = new File(activity.getCacheDir(), displayName());
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                if (in == null) throw new IOException("Cannot read " + uri);
                copy(in, out);
            }
            activity.runOnUiThread(() -> callback.success(copy.getAbsolutePath()));
        } catch (Exception e) {
            activity.runOnUiThread(() -> callback.error("OPEN_FAILED", e.getMessage(), null));
        }
    }

    private String displayName() {
        try (Cursor cursor = activity.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    /** Copies in to out; the callers close both. Used by the other file tasks too. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
