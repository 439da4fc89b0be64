/*
 * Stand-in for the UI toolkit's host activity, whose embedding is not served here: a plain
 * Activity that MainActivity extends. The UI layer reaches MainActivity through onMethodCall.
 */
package unnamed;

import android.app.Activity;

public class HostActivity extends Activity {
}
