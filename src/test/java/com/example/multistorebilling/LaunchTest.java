package com.example.multistorebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChannelCall;

/** Starts the app: launches MainActivity and plays the UI layer through onMethodCall. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startsAndAnswersTheChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());

        RecordingCallback printers = new RecordingCallback();
        activity.onMethodCall(new ChannelCall("listUsbPrinters", null), printers);
        assertEquals("success", printers.kind);
        assertEquals(Collections.emptyList(), (List<?>) printers.value);

        RecordingCallback unknown = new RecordingCallback();
        activity.onMethodCall(new ChannelCall("formatDisk", null), unknown);
        assertEquals("notImplemented", unknown.kind);
        assertEquals(1, unknown.answers);
    }
}
