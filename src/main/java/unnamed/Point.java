/*
 * A point for Painter.createFill; it holds nothing.
 */
package unnamed;

public final class Point {
}
