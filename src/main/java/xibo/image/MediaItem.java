package xibo.image;

import android.app.Activity;
import android.net.Uri;

import layout.Region;

/**
 * Base of every media shown in a region. Whoever creates a media sets the player, its options, its
 * region and where it is placed; the region then runs its lifecycle.
 */
public abstract class MediaItem {

    public Activity player;
    public MediaOptions mediaOptions;
    public Region region;
    public String regionName;
    public int left;
    public int top;
    public int width;
    public int height;

    public Uri mediaUri;
    public boolean preparing = false;
    public boolean prepared = false;
    public boolean stopping = false;
    public boolean preloadPending = false;
    public boolean preloaded = false;
    public boolean error = false;

    private boolean active = true;

    /**
     * Active from creation until preDestroy.
     */
    public boolean isActive() {
        return active;
    }

    public String describe() {
        return getClass().getSimpleName() + " " + mediaOptions.get("uri") + " in region " + regionName;
    }

    public String getMediaId() {
        return mediaOptions.get("id");
    }

    public void markError() {
        error = true;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
        preparing = false;
    }

    public abstract boolean exists();

    public void prepare() {
        preparing = true;
    }

    public void preLoad() {
        preloaded = true;
    }

    public void start(int reason) {
    }

    /**
     * Marks the media stopped, then runs a preload that arrived while it was stopping.
     */
    public void stop() {
        stopping = false;
        preloaded = false;
        if (preloadPending) {
            preloadPending = false;
            preLoad();
        }
    }

    public void preDestroy() {
        active = false;
    }
}
