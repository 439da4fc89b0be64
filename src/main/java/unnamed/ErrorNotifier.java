/*
 * Posted to the UI thread by DeviceSendTask when sending failed: code 0 answers BT_PRINT_FAILED,
 * any other code USB_PRINT_FAILED, with the exception's message.
 */
package unnamed;

public final class ErrorNotifier implements Runnable {
    public final UiCallback callback;
    public final Exception exception;
    public final int code;

    public ErrorNotifier(UiCallback callback, Exception exception, int code) {
        this.callback = callback;
        this.exception = exception;
        this.code = code;
    }

    @Override
    public final void run() {
        callback.error(code == 0 ? "BT_PRINT_FAILED" : "USB_PRINT_FAILED", exception.getMessage(), null);
    }
}
