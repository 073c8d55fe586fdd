package layout;

/**
 * A region of a layout, in which media are shown.
 */
public final class Region
{
    public final int id;
    public final Layout layout;

    public Region(int id, Layout layout)
    {
        this.id = id;
        this.layout = layout;
    }
}
