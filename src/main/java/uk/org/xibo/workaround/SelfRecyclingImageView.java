/*
 * Skips drawing when its drawable is a BitmapDrawable whose bitmap was recycled, since drawing a
 * recycled bitmap throws. Any other drawable, or a null bitmap, draws as usual. This matters
 * because CachedBitmap.release recycles shared bitmaps.
 */
package uk.org.xibo.workaround;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * An ImageView that draws nothing once its bitmap has been recycled, instead of crashing.
 */
public class SelfRecyclingImageView extends ImageView
{
    public SelfRecyclingImageView(Context context)
    {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);
    }
}
