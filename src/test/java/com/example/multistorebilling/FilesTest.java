/*
 * Drives MainActivity's file methods through onMethodCall under Robolectric and checks both the
 * intents they start and the callback answers. DocumentsStub plays the documents app under the
 * DOCS authority: each document is a file in a temp dir named by its id, so a test can seed
 * documents and read back what was written. answerDialog plays the system dialog by handing a
 * result back to the activity, and work that copies bytes off the UI thread is awaited before its
 * value is read. setUp gives every test a fresh activity, stub dir and source file.
 */
package com.example.multistorebilling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.example.multistorebilling.RecordingCallback.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.ChannelCall;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    static final String DOCS = "test.documents";
    /**
     * Bytes of the source file and of seeded documents; each copy path is checked with
     * assertArrayEquals against them, so a dropped, added or reordered byte fails the test.
     */
    static final byte[] BILL = "%PDF-1.4 bill 17".getBytes(StandardCharsets.UTF_8);

    /** Plays the documents app: document id X is the file X in dir, shown under names.get(X). */
    public static final class DocumentsStub extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself from the class; setUp
         * points it at a new temp dir for each test.
         */
        static File dir;
        static final Map<String, String> names = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{names.get(uri.getLastPathSegment())});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent,
                    extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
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

    MainActivity activity;
    File source;

    @Before
    public void setUp() throws Exception {
        // setup() runs the activity through create, start and resume, so it can start dialogs and
        // receive results.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DocumentsStub.dir = Files.createTempDirectory("docs").toFile();
        // Registers the stub so every content Uri with the DOCS authority resolves to it.
        Robolectric.setupContentProvider(DocumentsStub.class, DOCS);
        // Kept in the cache dir because the shared and opened Uris asserted later expect the
        // FileProvider path "cache/bill.pdf".
        source = new File(activity.getCacheDir(), "bill.pdf");
        Files.write(source.toPath(), BILL);
        // Each test has its own data dir, but FileProvider keeps the roots it first read for the
        // process's life.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Takes the oldest unconsumed startActivityForResult intent and delivers the result for it; a
     * null picked Uri sends null data, as a cancelled dialog does, and the started intent is
     * returned so its action and request code can be checked.
     */
    ShadowActivity.IntentForResult answerDialog(int resultCode, Uri picked) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, picked == null ? null : new Intent().setData(picked));
        return started;
    }

    /**
     * Reads back what the stub stored under the given document id.
     */
    static byte[] document(String id) throws Exception {
        return Files.readAllBytes(new File(DocumentsStub.dir, id).toPath());
    }

    @Test
    public void pickedDocumentIsCopiedIntoTheCacheUnderItsName() throws Exception {
        // Document 42 is shown as "stock.csv", so the copy's name proves the display name is used
        // rather than the id.
        Files.write(new File(DocumentsStub.dir, "42").toPath(), BILL);
        DocumentsStub.names.put("42", "stock.csv");
        RecordingCallback pick = call(activity, "openFilePicker", Map.of("mimeTypes", List.of("application/pdf")));
        ShadowActivity.IntentForResult started = answerDialog(Activity.RESULT_OK, DocumentsContract.buildDocumentUri(DOCS, "42"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // With a single MIME type the type goes straight onto the intent; the next test shows the
        // multi-type form.
        assertEquals("application/pdf", started.intent.getType());
        // Request codes are fixed per dialog: 7101 opening a file, 7102 creating one, 7103 picking
        // a folder.
        assertEquals(7101, started.requestCode);
        // The copy runs in OpenedFileTask off the UI thread, so pick.value is only read after
        // waiting for it.
        pick.await();
        assertEquals(new File(activity.getCacheDir(), "stock.csv").getAbsolutePath(), pick.value);
        assertArrayEquals(BILL, Files.readAllBytes(new File((String) pick.value).toPath()));
    }

    @Test
    public void pickerTypesCancelAndBusy() {
        RecordingCallback first = call(activity, "openFilePicker", Map.of("mimeTypes", List.of("text/csv", "application/pdf")));
        // While the file dialog is still open a second dialog request is refused with BUSY, and
        // the dialog answered next is still the file picker's.
        RecordingCallback second = call(activity, "openTreePicker", null);
        assertEquals("BUSY", second.code);
        ShadowActivity.IntentForResult started = answerDialog(Activity.RESULT_CANCELED, null);
        assertEquals("*/*", started.intent.getType());
        assertArrayEquals(new String[]{"text/csv", "application/pdf"},
                started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Cancelling answers success with a null value, and answers exactly once.
        assertEquals("success", first.kind);
        assertNull(first.value);
        assertEquals(1, first.answers);

        // Only sourcePath is given, so the dialog falls back to the title "file" and type
        // application/octet-stream; this callback is never answered because the dialog is left
        // open.
        call(activity, "createFile", Map.of("sourcePath", source.getPath()));
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("file", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/octet-stream", create.getType());
    }

    @Test
    public void createdDocumentGetsTheSourceBytes() throws Exception {
        RecordingCallback create = call(activity, "createFile",
                Map.of("sourcePath", source.getPath(), "mimeType", "text/csv", "fileName", "report.csv"));
        // Id "report.csv" makes the stub write dir/report.csv, which document("report.csv") then
        // reads.
        Uri document = DocumentsContract.buildDocumentUri(DOCS, "report.csv");
        ShadowActivity.IntentForResult started = answerDialog(Activity.RESULT_OK, document);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("text/csv", started.intent.getType());
        assertEquals("report.csv", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(7102, started.requestCode);
        // CreatedFileTask answers with the document Uri string once the source bytes are written.
        assertEquals(document.toString(), create.await().value);
        assertArrayEquals(BILL, document("report.csv"));
    }

    @Test
    public void pickedFolderIsKeptAndSavedInto() throws Exception {
        // Tree document id "bills".
        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCS, "bills");
        RecordingCallback pick = call(activity, "openTreePicker", null);
        ShadowActivity.IntentForResult started = answerDialog(Activity.RESULT_OK, tree);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        assertEquals(7103, started.requestCode);
        assertEquals(tree.toString(), pick.value);
        // Picking a folder also persists the Uri permission for that tree, so the first persisted
        // entry is this tree.
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        RecordingCallback save = call(activity, "saveToTree", Map.of("treeUri", tree.toString(), "fileName", "bill.pdf",
                "mimeType", "application/pdf", "sourcePath", source.getPath()));
        // Because the stub turns the file name into the id, the expected Uri is the tree plus
        // "bill.pdf", and the bytes sit in dir/bill.pdf.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "bill.pdf").toString(), save.await().value);
        assertArrayEquals(BILL, document("bill.pdf"));
    }

    @Test
    public void saveToTreeFailures() throws Exception {
        RecordingCallback noTree = new RecordingCallback();
        // Without treeUri the method throws NullPointerException out of onMethodCall instead of
        // answering, and even after waiting no answer arrives.
        assertThrows(NullPointerException.class, () -> activity.onMethodCall(new ChannelCall("saveToTree",
                Map.of("fileName", "bill.pdf", "sourcePath", source.getPath())), noTree));
        noTree.await();
        assertEquals(0, noTree.answers);

        // gone.pdf is never written: createDocument succeeds through the stub, then TreeFileTask's
        // FileInputStream fails and the catch answers SAVE_FAILED.
        RecordingCallback missing = call(activity, "saveToTree", Map.of("treeUri", DocumentsContract.buildTreeDocumentUri(DOCS, "bills").toString(),
                "fileName", "bill.pdf", "sourcePath", new File(activity.getCacheDir(), "gone.pdf").getPath()));
        assertEquals("SAVE_FAILED", missing.await().code);
    }

    @Test
    public void sharedFileGoesToEmailAppsThroughTheFileProvider() throws Exception {
        RecordingCallback share = call(activity, "shareFile", Map.of("path", source.getPath(), "subject", "Bill 17",
                "text", "Thank you", "emails", List.of("a@shop.test", "b@shop.test"), "emailOnly", true));
        assertEquals(true, share.value);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // A file under the cache dir is shared as a FileProvider Uri with the "cache" root, and
        // reading it back through the resolver returns the original bytes.
        assertEquals("content://com.example.multistorebilling.fileprovider/cache/bill.pdf", stream.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(BILL, in.readAllBytes());
        }
        assertEquals("Bill 17", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Thank you", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"a@shop.test", "b@shop.test"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // emailOnly adds a mailto: selector to the send intent.
        assertEquals(Uri.parse("mailto:"), send.getSelector().getData());
        // ANDing both flag sets with the grant bit is non-zero only when the chooser and the inner
        // send intent both carry read permission.
        assertTrue((send.getFlags() & chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        RecordingCallback outside = new RecordingCallback();
        // A path outside the FileProvider roots makes onMethodCall throw IllegalArgumentException,
        // and no answer is sent.
        assertThrows(IllegalArgumentException.class, () -> activity.onMethodCall(
                new ChannelCall("shareFile", Map.of("path", "/etc/hosts")), outside));
        assertEquals(0, outside.answers);
    }

    @Test
    public void pdfOpensInAViewerOrAnswersNoViewer() {
        RecordingCallback open = call(activity, "openPdf", Map.of("path", source.getPath()));
        assertEquals(true, open.value);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets the same FileProvider Uri as sharing, typed application/pdf.
        assertEquals("content://com.example.multistorebilling.fileprovider/cache/bill.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent; the call is expected to answer NO_VIEWER instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("NO_VIEWER", call(activity, "openPdf", Map.of("path", source.getPath())).code);
    }
}
