/*
 * Posted to the UI thread by DeviceSendTask when the bytes were sent: answers success(true). The
 * code tells which transport sent them.
 */
package unnamed;

public final class SuccessNotifier implements Runnable {
    public final UiCallback callback;
    public final int code;

    public SuccessNotifier(UiCallback callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public final void run() {
        callback.success(true);
    }
}
