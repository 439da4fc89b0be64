package com.example.multistorebilling;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import unnamed.ChannelCall;
import unnamed.UiCallback;

/** The UI layer's side of one call: records each answer the activity gives. */
final class RecordingCallback implements UiCallback {
    int answers;
    String kind;
    Object value;
    String code;
    String message;

    @Override
    public void success(Object result) {
        answer("success");
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answer("error");
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        answer("notImplemented");
    }

    private void answer(String kind) {
        answers++;
        this.kind = kind;
    }

    /** Plays the UI layer: sends one channel call to the activity. */
    static RecordingCallback call(MainActivity activity, String method, Map<String, Object> arguments) {
        RecordingCallback result = new RecordingCallback();
        activity.onMethodCall(new ChannelCall(method, arguments), result);
        return result;
    }

    /** Runs the main looper until a background task's answer arrives, for five seconds at most. */
    RecordingCallback await() throws InterruptedException {
        for (int i = 0; i < 500 && answers == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answers == 0) Thread.sleep(10);
        }
        return this;
    }
}
