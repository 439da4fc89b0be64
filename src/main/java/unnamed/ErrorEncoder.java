/*
 * Encoder singleton whose encode always throws the exception that Registry.encodingError builds
 * for the model. Loading the class also registers three Message entries with descriptors 1, 2 and
 * 3 at default priority.
 */
package unnamed;

public final class ErrorEncoder implements Encoder {
    public static final ErrorEncoder INSTANCE = new ErrorEncoder();

    @Override
    public final void encode(Object model, Object writer) {
        throw Registry.encodingError(model);
    }

    static {
        Registry.register(Registry.entry(
                Message.class,
                new Descriptor(1, Priority.DEFAULT)));
        Registry.register(Registry.entry(
                Message.class,
                new Descriptor(2, Priority.DEFAULT)));
        Registry.register(Registry.entry(
                Message.class,
                new Descriptor(3, Priority.DEFAULT)));
    }
}
