/*
 * Drawing interface covering path, brush, options, alpha and flush, plus factories returning a
 * Result; EMPTY shares one NoOpPainter and onEvent defaults to nothing.
 */
package unnamed;

public interface Painter {

    NoOpPainter EMPTY = new NoOpPainter();

    default void onEvent(Event e) {}

    void beginPath();

    void setOptions(Options options);

    Brush getBrush();

    Result createRadius(float radius);

    void setBrush(Brush brush);

    void flush();

    Result createStroke(float width);

    Result createFill(Point fill);

    void setAlpha(int alpha);

    Result createVisibility(boolean visible);
}
