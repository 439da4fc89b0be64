/*
 * Stand-in for the UI toolkit's method-channel result: each call is answered once, with one of
 * these.
 */
package unnamed;

public interface UiCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
