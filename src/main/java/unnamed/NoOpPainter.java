/*
 * A Painter that draws nothing: its create methods return an empty Result and it has no brush.
 */
package unnamed;

public final class NoOpPainter implements Painter {

    @Override
    public void beginPath() {
    }

    @Override
    public void setOptions(Options options) {
    }

    @Override
    public Brush getBrush() {
        return null;
    }

    @Override
    public Result createRadius(float radius) {
        return new Result();
    }

    @Override
    public void setBrush(Brush brush) {
    }

    @Override
    public void flush() {
    }

    @Override
    public Result createStroke(float width) {
        return new Result();
    }

    @Override
    public Result createFill(Point fill) {
        return new Result();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public Result createVisibility(boolean visible) {
        return new Result();
    }
}
