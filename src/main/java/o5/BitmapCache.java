package o5;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import t5.CachedBitmap;

/**
 * Decoded images, by cache key, shared by the media that show them.
 */
public final class BitmapCache
{
    public static final BitmapCache shared = new BitmapCache();

    public final Map<String, CachedBitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, CachedBitmap>());

    public static void put(String key, CachedBitmap bitmap)
    {
        shared.bitmaps.put(key, bitmap);
    }
}
