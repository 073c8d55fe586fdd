package t5;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import o5.BitmapCache;

/**
 * A decoded image in the BitmapCache, with the number of media that use it.
 */
public final class CachedBitmap extends BitmapDrawable
{
    public int usageCount = 0;
    public int bitmapWidth;
    public int bitmapHeight;

    public CachedBitmap(Resources resources, Bitmap bitmap)
    {
        super(resources, bitmap);
        // A bitmap that could not be decoded is null and throws here.
        setBitmapSize(bitmap.getWidth(), bitmap.getHeight());
    }

    public void setBitmapSize(int width, int height)
    {
        bitmapWidth = width;
        bitmapHeight = height;
    }

    /**
     * Once no media uses it, it leaves the cache and its bitmap is recycled.
     */
    public synchronized void release()
    {
        if (usageCount <= 0) {
            BitmapCache.shared.bitmaps.values().remove(this);
            getBitmap().recycle();
        }
    }
}
