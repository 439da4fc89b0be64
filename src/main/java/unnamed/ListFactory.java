/*
 * Builds lists.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ListFactory {

    /** An immutable list holding only element. */
    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }
}
