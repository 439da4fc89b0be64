/*
 * Stand-in for the UI toolkit's method-channel call: the method's name and its arguments, a map
 * from argument name to value, or null when the call has none.
 */
package unnamed;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key, or null when the call has no such argument. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
