/*
 * A model that ErrorEncoder registers; it holds nothing.
 */
package unnamed;

public final class Message {
}
