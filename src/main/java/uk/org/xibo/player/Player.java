package uk.org.xibo.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

import layout.Layout;
import layout.Region;
import xibo.image.ImageMedia;
import xibo.image.MediaOptions;

/**
 * The player's full-screen activity: one layout with one region over the whole screen, showing the
 * image media that the launch intent names. Every string extra is a media option; "uri" is the
 * file in the media library. Without a uri the screen stays empty.
 */
public class Player extends Activity
{
    public AbsoluteLayout host;
    public ImageMedia media;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        host = new AbsoluteLayout(this);
        setContentView(host);

        MediaOptions options = new MediaOptions();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    options.put(key, extras.getString(key));
                }
            }
        }
        if (!options.has("uri")) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        media = new ImageMedia();
        media.player = this;
        media.mediaOptions = options;
        media.region = new Region(1, new Layout(1, host));
        media.regionName = "main";
        media.width = metrics.widthPixels;
        media.height = metrics.heightPixels;

        media.prepare();
        media.preLoad();
        media.start(0);
    }

    @Override
    protected void onDestroy()
    {
        if (media != null) {
            media.stop();
            media.preDestroy();
        }
        super.onDestroy();
    }
}
