/*
 * A brush for Painter.setBrush; it holds nothing.
 */
package unnamed;

public final class Brush {
}
