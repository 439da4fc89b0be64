/*
 * Writes a model object to a writer.
 */
package unnamed;

public interface Encoder {
    void encode(Object model, Object writer);
}
