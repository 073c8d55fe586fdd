package layout;

import android.widget.AbsoluteLayout;

/**
 * A layout being shown, drawn on its host view.
 */
public final class Layout
{
    public final int id;
    public final AbsoluteLayout host;

    public Layout(int id, AbsoluteLayout host)
    {
        this.id = id;
        this.host = host;
    }
}
