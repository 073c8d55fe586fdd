/*
 * Adds view handling to MediaItem. applyPlacement turns a Placement into absolute layout params,
 * and attachView and detachView add or remove the view on the region's layout host, so region must
 * be set before either is called.
 */
package xibo.image;

import android.view.View;
import android.widget.AbsoluteLayout;

import layout.Placement;

/**
 * A media shown through a view on its layout's host.
 */
public abstract class MediaView extends MediaItem {

    public abstract View getView();

    public abstract boolean hasView();

    public void applyPlacement(Placement placement) {
        getView().setLayoutParams(new AbsoluteLayout.LayoutParams(placement.width, placement.height, placement.left, placement.top));
    }

    public void attachView() {
        region.layout.host.addView(getView());
    }

    public void detachView() {
        region.layout.host.removeView(getView());
    }
}
