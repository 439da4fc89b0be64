/*
 * Builds maps from KeyValue entries.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {

    /** A map holding the entries in the given order; a later entry replaces an earlier key. */
    public static Map<String, Object> mapOf(KeyValue[] entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
