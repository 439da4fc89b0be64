/*
 * Writes the file at sourcePath into a document the user just created (a null sourcePath leaves
 * it empty) on a background thread, then answers the callback on the UI thread with the
 * document's Uri, or with CREATE_FAILED.
 */
package unnamed;

import android.net.Uri;

import com.example.multistorebilling.MainActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CreatedFileTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final String sourcePath;
    public final UiCallback callback;

    public CreatedFileTask(MainActivity activity, Uri uri, String sourcePath, UiCallback callback) {
        this.activity = activity;
        this.uri = uri;
        this.sourcePath = sourcePath;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException("Cannot write " + uri);
                if (sourcePath != null) {
                    try (InputStream in = new FileInputStream(sourcePath)) {
                        OpenedFileTask.copy(in, out);
                    }
                }
            }
            activity.runOnUiThread(() -> callback.success(uri.toString()));
        } catch (Exception e) {
            activity.runOnUiThread(() -> callback.error("CREATE_FAILED", e.getMessage(), null));
        }
    }
}
