/*
 * Drawing options for Painter.setOptions; they hold nothing.
 */
package unnamed;

public final class Options {
}
