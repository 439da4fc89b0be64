/*
 * Smoke test of launching: the activity comes up without finishing, listing USB printers with no
 * devices attached answers an empty list, and an unknown method name is answered as notImplemented
 * exactly once.
 */
package com.example.multistorebilling;

import static com.example.multistorebilling.RecordingCallback.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: launches MainActivity and plays the UI layer through onMethodCall. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startsAndAnswersTheChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());

        RecordingCallback printers = call(activity, "listUsbPrinters", null);
        assertEquals("success", printers.kind);
        assertEquals(Collections.emptyList(), (List<?>) printers.value);

        // Any unrecognised method name takes the notImplemented branch rather than throwing.
        RecordingCallback unknown = call(activity, "formatDisk", null);
        assertEquals("notImplemented", unknown.kind);
        assertEquals(1, unknown.answers);
    }
}
