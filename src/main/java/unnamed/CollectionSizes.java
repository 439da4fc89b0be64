/*
 * Sizes of collections, used to presize the lists built from them.
 */
package unnamed;

import java.util.Collection;

public final class CollectionSizes {

    public static int sizeOf(Collection<?> collection) {
        return collection.size();
    }
}
