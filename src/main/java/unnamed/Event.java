/*
 * An event handed to Painter.onEvent; it holds nothing.
 */
package unnamed;

public final class Event {
}
