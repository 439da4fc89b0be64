/*
 * What Painter's create methods return; it holds nothing.
 */
package unnamed;

public final class Result {
}
