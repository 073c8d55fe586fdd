/*
 * Holds a view's pixel rectangle, with top before left in the constructor. summary() prints width
 * x height at left,top: new Placement(20, 10, 300, 200) gives "300x200 at 10,20".
 */
package layout;

/**
 * Where a view is placed, in pixels.
 */
public final class Placement
{
    public final int top;
    public final int left;
    public final int width;
    public final int height;

    public Placement(int top, int left, int width, int height)
    {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public String summary()
    {
        return width + "x" + height + " at " + left + "," + top;
    }
}
