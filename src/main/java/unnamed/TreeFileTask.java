/*
 * Creates fileName with mimeType in a folder the user picked (a document tree), copies the file
 * at sourcePath into it on a background thread, then answers the callback on the UI thread with
 * the new document's Uri, or with SAVE_FAILED.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.example.multistorebilling.MainActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TreeFileTask implements Runnable {
    public final Uri treeUri;
    public final MainActivity activity;
    public final String mimeType;
    public final String fileName;
    public final String sourcePath;
    public final UiCallback callback;

    public TreeFileTask(Uri treeUri, MainActivity activity, String mimeType, String fileName,
                        String sourcePath, UiCallback callback) {
        this.treeUri = treeUri;
        this.activity = activity;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.sourcePath = sourcePath;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            ContentResolver resolver = activity.getContentResolver();
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                    treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Uri document = DocumentsContract.createDocument(resolver, parent, mimeType, fileName);
            if (document == null) throw new FileNotFoundException("Cannot create " + fileName);
            try (InputStream in = new FileInputStream(sourcePath);
                 OutputStream out = resolver.openOutputStream(document)) {
                if (out == null) throw new IOException("Cannot write " + document);
                OpenedFileTask.copy(in, out);
            }
            activity.runOnUiThread(() -> callback.success(document.toString()));
        } catch (Exception e) {
            activity.runOnUiThread(() -> callback.error("SAVE_FAILED", e.getMessage(), null));
        }
    }
}
