/*
 * The registered model classes, each with its descriptor, in the order they were registered.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Registry {

    public static final class Entry {
        public final Class<?> type;
        public final Descriptor descriptor;

        Entry(Class<?> type, Descriptor descriptor) {
            this.type = type;
            this.descriptor = descriptor;
        }
    }

    public static final List<Entry> entries = new ArrayList<>();

    public static Entry entry(Class<?> type, Descriptor descriptor) {
        return new Entry(type, descriptor);
    }

    public static void register(Entry entry) {
        entries.add(entry);
    }

    /** The exception for a model that no encoder can write, naming the model's class. */
    public static RuntimeException encodingError(Object model) {
        return new IllegalArgumentException("No encoder for " + model.getClass().getName());
    }
}
