package xibo.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import d5.ErrorInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import m5.ErrorEvent;
import m5.EventBus;
import logging.Logger;

import o5.BitmapCache;
import o5.FileStore;
import layout.Placement;

import org.joda.time.LocalDateTime;

import t5.CachedBitmap;

import core.ErrorReporter;

import uk.org.xibo.workaround.SelfRecyclingImageView;

/**
 * Image media shown in a region. The image is decoded off the UI thread, cached and then set on an
 * ImageView.
 */
public final class ImageMedia extends MediaView {

    public boolean isBackground;

    /**
     * The view of the image region
     */
    public WeakReference<SelfRecyclingImageView> viewRef;

    public Placement placement;

    public Thread prepareThread = null;
    public boolean prepareStarted = false;
    public boolean startCalled = false;
    public boolean prepareFinished = false;
    public boolean imageStarted = false;

    public String cacheKey = null;
    public CachedBitmap cachedBitmap = null;

    /**
     * Runnable to run on the prepare thread to pre load the image.
     *
     * Prepare the image will do the cache lookup and set up the view for display
     */
    public final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            // Catch null pointer exception that happens for some reason
            try {
                if (!isActive())
                    return;

                boolean viewPrepared = true;

                // Error code reported for general errors, 3001 when the image could not be decoded
                int errorCode = 3000;

                InputStream inputStream = null;

                try {
                    // Try the cache
                    if (cacheKey == null)
                        throw new Exception("Cache Identifier is Null");

                    // Get the bitmap from the cache
                    cachedBitmap = BitmapCache.shared.bitmaps.get(cacheKey);

                    // If we didn't find it, create it
                    if (cachedBitmap == null) {
                        // Create a bitmap factory
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        final String path = mediaOptions.get("uri");

                        // Get an input stream
                        inputStream = FileStore.getInstance(player).openStream(player, path);

                        // Bounds-only decode reads just the dimensions and allocates no pixels; it
                        // consumes the stream, which is why the file is opened a second time for
                        // the real decode.
                        options.inJustDecodeBounds = true;

                        // Simply decode the input stream to see what the native size is
                        BitmapFactory.decodeStream(inputStream, null, options);

                        // Close this stream now we no longer need it.
                        inputStream.close();

                        // Calculate the inSampleSize
                        int maxLength = Math.max(width, height);
                        if (options.outHeight > maxLength || options.outWidth > maxLength) {
                            // Picks the power of two nearest to native/maxLength. Example: a 4000
                            // px image in a region whose longer side is 1000 gives
                            // log(0.25)/log(0.5) = 2, so inSampleSize 4 and a 1000 px bitmap; 3000
                            // px gives 1.58, rounded to 2, so 4 and 750 px, which can be smaller
                            // than the region.
                            options.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(maxLength / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                        } else {
                            // Dont scale at all
                            options.inSampleSize = 1;
                        }

                        // Create us a decoded bitmap from that input stream
                        options.inJustDecodeBounds = false;

                        // Get a new input stream
                        inputStream = FileStore.getInstance(player).openStream(player, path);

                        // Create the drawable and store it in the cache
                        try {
                            // Only a NullPointerException from this line is reported as 3001;
                            // every other failure in this block keeps code 3000.
                            cachedBitmap = new CachedBitmap(player.getResources(), BitmapFactory.decodeStream(inputStream, null, options));
                        } catch (NullPointerException e) {
                            errorCode = 3001;
                            throw new Exception("Unsupported Image. Unable to decode.");
                        }

                        // After a full decode outWidth and outHeight hold the sampled size, not
                        // the file size; computePlacement only uses their ratio.
                        cachedBitmap.setBitmapSize(options.outWidth, options.outHeight);

                        BitmapCache.put(cacheKey, cachedBitmap);
                    }

                    // Get access
                    synchronized (cachedBitmap) {
                        // Every path that keeps cachedBitmap adds exactly one use, here or in
                        // preLoad; destroyView removes it again.
                        cachedBitmap.usageCount++;
                    }
                } catch (final OutOfMemoryError e) {
                    Logger.tag("XFA:Image").error("prepareImage: %s. %s", describe(), "Prepare Image - Out of Memory Error");

                    final String errorMessage = "Prepare Image - Out of Memory Error";

                    // Notify the user that we had an error
                    LocalDateTime scheduleExpireDate = new LocalDateTime().plusSeconds(300);
                    ErrorEvent errorEvent =
                            new ErrorEvent(3002, errorMessage, scheduleExpireDate,
                                    getMediaId());
                    errorEvent.uri = mediaOptions.get("uri");
                    EventBus.post(errorEvent);

                    // Clear things up and take no further action
                    markError();
                    // Releases the use count and nulls cachedBitmap; viewPrepared false keeps
                    // setImageTask from being posted.
                    destroyView();
                    viewPrepared = false;
                } catch (final IOException e) {
                    Logger.tag("XFA:Image").error("prepareImage: %s. %s", describe(), "Prepare Image - I/O Exception, please check your selected storage.");

                    final String errorMessage = "Prepare Image - I/O Exception, please check your selected storage.";

                    // Notify the user that we had an error
                    LocalDateTime scheduleExpireDate = new LocalDateTime().plusSeconds(300);
                    ErrorEvent errorEvent =
                            new ErrorEvent(3000, errorMessage, scheduleExpireDate,
                                    getMediaId());
                    errorEvent.uri = mediaOptions.get("uri");
                    EventBus.post(errorEvent);

                    // Clear things up and take no further action
                    markError();
                    destroyView();
                    viewPrepared = false;
                } catch (final Exception e) {
                    String errorMessage;

                    // An exception without a message is treated as a decode problem; the null
                    // cache key case has a message and goes to the general branch.
                    if (Strings.isNullOrEmpty(e.getMessage())) {
                        errorMessage = "Prepare Image - Problem decoding image, " +
                                "likely an issue with the image DPI.";
                    } else {
                        errorMessage = "Prepare Image - General Error, " +
                                "message = " + e.getMessage();
                    }

                    Logger.tag("XFA:Image").error("prepareImage: %s. %s", describe(), errorMessage);
                    errorMessage = (Strings.isNullOrEmpty(errorMessage)
                            ? "Unsupported Image. Unknown Error."
                            : errorMessage);

                    // Notify the user that we had an error
                    LocalDateTime scheduleExpireDate = new LocalDateTime().plusSeconds(300);
                    ErrorEvent errorEvent =
                            new ErrorEvent(errorCode, errorMessage, scheduleExpireDate,
                                    getMediaId());
                    errorEvent.uri = mediaOptions.get("uri");
                    EventBus.post(errorEvent);

                    // Clear things up and take no further action
                    markError();
                    destroyView();
                    viewPrepared = false;
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        // Not much we can do here
                    }
                }

                // Cleared even after an error, so a later start with cachedBitmap still null
                // launches a fresh prepare.
                prepareStarted = false;

                // So long as we didn't break anywhere then we are prepared
                if (isActive() && viewPrepared) {
                    player.runOnUiThread(setImageTask);
                }
            } catch (NullPointerException nullPointer) {
                Log.e("Runnable", "Unable to prepareImage");
            }
        }
    };

    public static Placement computePlacement(final ImageMedia imageMedia, final int nativeWidth, final int nativeHeight) {
        final int width = imageMedia.width;
        final int height = imageMedia.height;
        final int top = imageMedia.top;
        final int left = imageMedia.left;
        // Calculate scale values
        int finalWidth = width;
        int finalHeight = height;

        // Position & Layout
        // Handle any specified alignment (defaults to centering)
        int horizontalOffset = 0;
        int verticalOffset = 0;

        final String scaleType = imageMedia.mediaOptions.getOrDefault("scaleType", "center");

        // Only "center" letterboxes, and the match is case-sensitive; every other scale type keeps
        // the full region size and leaves fitting to the ImageView scale type.
        if (scaleType.equals("center")) {
            // Zoom all the images to fill the maximum space available whilst maintaining aspect ratio
            float aspectRatio = (float) nativeWidth / (float) nativeHeight;

            // Example: 1920x1080 in a 1000x1000 region gives ratio 1.78 > 1, so height 562 and,
            // for "middle", a vertical offset of (1000 - 562) / 2 = 219.
            if (aspectRatio > (float) width / (float) height) {
                // Constrain to width
                finalHeight = (int) (width / aspectRatio);

                // Handle valign
                final String vertical = imageMedia.mediaOptions.getOrDefault("valign", "middle");

                if (vertical.equals("middle")) {
                    // Any valign other than "middle" or "bottom" keeps the image at the top.
                    verticalOffset = (height - finalHeight) / 2;
                } else if (vertical.equals("bottom")) {
                    verticalOffset = height - finalHeight;
                }
            } else {
                // Constrain to height
                finalWidth = (int) (aspectRatio * height);

                // Handle alignment
                final String horizontal = imageMedia.mediaOptions.getOrDefault("align", "center");

                if (horizontal.equals("center")) {
                    // Any align other than "center" or "right" keeps the image at the left.
                    horizontalOffset = (width - finalWidth) / 2;
                } else if (horizontal.equals("right")) {
                    horizontalOffset = width - finalWidth;
                }
            }
        }
        return new Placement(top + verticalOffset,left +horizontalOffset, finalWidth, finalHeight);
    }

    /**
     * Runnable to run on the UI thread to actually set the image
     */
    public final Runnable setImageTask = new Runnable() {
        /**
         * Need to override run to actually set the image
         */
        public void run() {
            try {
                Logger.tag("XFA:Image").debug("setImage: %s", describe());

                if (!isActive())
                    return;

                // Both prepareTask and start can post this task; this guard stops the second run
                // from building a duplicate view.
                if (prepareFinished) {
                    Logger.tag("XFA:Image").verbose("setImage: %s, prepare already finished.", describe());
                    return;
                }

                // Abort if the bitmap is not ready
                if (cachedBitmap != null) {

                    Bitmap bitmap;
                    boolean bitmapIsOk;
                    synchronized (cachedBitmap) {
                        bitmap = cachedBitmap.getBitmap();
                        bitmapIsOk = bitmap != null && !bitmap.isRecycled();
                    }
                    if (bitmapIsOk) {

                        // Set up a new ImageView
                        final SelfRecyclingImageView imageView = new SelfRecyclingImageView(player.getApplicationContext());
                        // Held weakly, so hasView can still be true after the view is gone and
                        // getView then returns null.
                        viewRef = new WeakReference<SelfRecyclingImageView>(imageView);

                        int nativeWidth, nativeHeight;
                        synchronized(cachedBitmap) {
                            nativeWidth = cachedBitmap.bitmapWidth;
                        }
                        synchronized(cachedBitmap) {
                            nativeHeight = cachedBitmap.bitmapHeight;
                        }
                        placement = computePlacement(ImageMedia.this, nativeWidth, nativeHeight);

                        final String scaleType = mediaOptions.getOrDefault("scaleType", "center");

                        final ImageView.ScaleType scaleId;

                        // Handle scale type
                        if (scaleType.equalsIgnoreCase("stretch")) {
                            scaleId = ImageView.ScaleType.FIT_XY;
                        } else if (scaleType.equalsIgnoreCase("fit")) {
                            scaleId = ImageView.ScaleType.CENTER_CROP;
                        } else {
                            scaleId = ImageView.ScaleType.FIT_CENTER;
                        }

                        // Assign the bitmap
                        imageView.setImageDrawable(cachedBitmap);

                        // set the scale type
                        imageView.setScaleType(scaleId);

                        // Load the resulting data
                        applyPlacement(placement);
                        attachView();

                        prepareFinished = true;

                        Logger.tag("XFA:Image").debug("setImage: %s, should we call startImage? startCalled: %s.", describe(), startCalled);

                        // If startImage has already been called then start ourselves with the prepared image
                        if (startCalled) {
                            startImage();
                        }
                        return;
                    }
                }
                // Reached when the bitmap is missing or recycled; the error is reported and
                // nothing retries.
                throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
            } catch (IllegalArgumentException illegalException) {
                ErrorReporter.report(new ErrorInfo(player.getApplicationContext(), 1, "setImage", "Exception setting image: " + illegalException.getMessage()), true);
            } catch (NullPointerException nullPointer) {
                Log.e("Runnable", "Unable to setImage");
            }
        }
    };

    /**
     * Start the image region, preparing the image first if that has not been started yet
     */
    @Override
    public final void start(int reason) {
        startCalled = true;
        isBackground = regionName.equals("background");

        // Check to see if we have a bitmap
        if (cachedBitmap != null) {
            Logger.tag("XFA:Image").debug("start: %s. Normal run - image set before start: %s", describe(), cacheKey);

            // setImageTask will call startImage itself because startCalled is already set.
            if (!prepareFinished) {
                // Request it
                player.runOnUiThread(setImageTask);
            } else {
                Logger.tag("XFA:Image").debug("start: %s. Prepare has finished.", describe());
                // Start
                if (!imageStarted)
                    startImage();
            }
        } else {
            Logger.tag("XFA:Image").debug("start: %s. Not quite finished caching: %s", describe(), cacheKey);

            // If the prepare methods havent been called then do so now
            if (!prepareStarted) {
                Logger.tag("XFA:Image").debug("start: %s. Not preparing by the time we have reached start: %s", describe(), cacheKey);

                prepareStarted = true;

                // Run it as a thread
                prepareThread = new Thread(prepareTask, "PrepareImage" + regionName);
                // Resets the name
                prepareThread.setName("PrepareImage");
                // Run the thread
                prepareThread.start();
            }
        }

        super.start(0);
    }

    /**
     * This method should only be called from the UIThread as it uses child views etc.
     */
    public final void startImage() {
        // Set before the activity check, so an inactive media still counts as started.
        imageStarted = true;

        // Callers only reach here after setImageTask has set placement.
        Logger.tag("XFA:Image").debug("startImage: %s, dimensions: %s", describe(), placement.summary());
        if (!isActive())
            return;

        if (hasView()) {
            boolean animated = false;

            // In view representation (if we have one)
            if (mediaOptions.has("transIn") && !isBackground) {
                // Background regions never animate in; if the transition fails the static layout
                // below is used instead.
                try {
                    mediaOptions.createInTransition(region.layout.host, getView(), placement).start();
                    animated = true;
                } catch (Exception ignored) {
                }
            }

            if (!animated) {
                // Update layout Size/position
                getView().setLayoutParams(new AbsoluteLayout.LayoutParams(placement.width, placement.height, placement.left, placement.top));
            }
        } else {
            Logger.tag("XFA:Image").warn("startImage: %s, view has gone, this image will be missing.", describe());
        }
    }

    /**
     * Stop the image region - clean up
     */
    @Override
    public final void stop() {
        Logger.tag("XFA:Image").debug("stop: %s", describe());
        // Reset so the next preLoad or start runs the full prepare and set sequence again.
        prepareFinished = false;
        startCalled = false;
        imageStarted = false;

        destroyView();

        // Will make sure we are marked as stopped.
        super.stop();
    }

    /**
     * Removes the image view and releases the bitmap back into the cache
     */
    public final void destroyView() {
        Logger.tag("XFA:Image").debug("destroyView: %s", describe());

        if (viewRef != null) {
            try {
                SelfRecyclingImageView imageView = viewRef.get();

                // If the view is not null
                if (imageView != null) {
                    // The view is hidden and detached before its drawable is dropped, and viewRef
                    // is nulled so hasView reports false afterwards.
                    imageView.setVisibility(View.GONE);
                    detachView();
                    imageView.setImageDrawable(null);
                }
                viewRef.clear();
            } catch (Exception e) {
                Logger.tag("XFA:Image").error("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                viewRef = null;
            }
        }

        // Release the bitmap back into the cache
        if (cachedBitmap != null) {
            try {
                synchronized (cachedBitmap) {
                    // Pairs with the increment made on load; cachedBitmap is nulled in the finally
                    // below so a second destroyView cannot decrement twice.
                    cachedBitmap.usageCount--;
                }
                cachedBitmap.release();
            } catch (Exception e) {
                Logger.tag("XFA:Image").error("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                cachedBitmap = null;
            }
        }
    }


    /**
     * Does this media exist?
     */
    @Override
    public final boolean exists() {
        return FileStore.getInstance(player).exists(player, mediaOptions.get("uri"));
    }

    /**
     * Get this media's view
     */
    @Override
    public final View getView() {
        return (viewRef != null) ? viewRef.get() : null;
    }

    /**
     * Does this media have a view?
     */
    @Override
    public final boolean hasView() {
        // Checks only the reference, not whether the view is still alive.
        return viewRef != null;
    }

    /**
     * Prepare the media and build its cache key
     */
    @Override
    public final void prepare() {
        preparing = true;
        // One cache entry per media, layout and region, e.g. uri "a.jpg", layout 5, region 7 gives
        // "a.jpg_5_7", so the same file in two regions is decoded twice.
        cacheKey = mediaOptions.get("uri") + "_" + region.layout.id + "_" + region.id;
        // Marks prepared without decoding; the image is loaded later in preLoad or start.
        setPrepared(true);
    }

    /**
     * Overrides the base level implementation to also destroy the view.
     */
    @Override
    public final void preDestroy() {
        Logger.tag("XFA:Image").debug("preDestroy: %s", describe());
        destroyView();
        super.preDestroy();
    }

    /**
     * When this region's layout is preloaded, overridden so that we can start loading the image
     */
    @Override
    public final void preLoad() {
        Logger.tag("XFA:Image").debug("preLoad: %s", describe());

        // A preload that arrives while stopping is deferred through preloadPending rather than run
        // now.
        if (stopping) {
            Logger.tag("XFA:Image").debug("preLoad: %s, still stopping", describe());
            preloadPending = true;
            return;
        }

        prepareFinished = false;
        startCalled = false;
        imageStarted = false;

        // Kick off a load
        cachedBitmap = BitmapCache.shared.bitmaps.get(cacheKey);

        // only one load per bitmap
        if (cachedBitmap == null) {
            Logger.tag("XFA:Image").info("Not in Cache: %s, %s", cacheKey, describe());

            // Set before the thread starts so start does not launch another one.
            prepareStarted = true;

            // Run it as a thread
            prepareThread = new Thread(prepareTask, "PrepareImage" + regionName);
            prepareThread.setName("PrepareImage" + regionName);
            prepareThread.start();

        } else {
            Logger.tag("XFA:Image").debug("Serve from Cache: %s, %s", cacheKey, describe());

            // Get our own reference to it and do something with it in setImageTask
            synchronized (cachedBitmap) {
                // A cache hit skips prepareTask, so this media takes its own use here to match the
                // decrement in destroyView.
                cachedBitmap.usageCount += 1;
            }

            if (player != null)
                player.runOnUiThread(setImageTask);
        }
        preloaded = true;
    }
}
