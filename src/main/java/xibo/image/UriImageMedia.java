/*
 * Exposes the "uri" media option as a playable Uri in one of two ways chosen by mode: mode 0
 * treats the option as a URL-encoded URI, any other mode resolves it to a file through FileStore.
 * Both exists and prepare switch on the same mode, and both report false or unprepared when their
 * check fails.
 */
package xibo.image;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import m5.EventBus;

import o5.FileStore;

public final class UriImageMedia extends MediaItem {

    public final int mode;

    public UriImageMedia(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final boolean exists() {
        switch (mode) {
            case 0 :
                // Mode 0 does no storage lookup; it only checks the uri option with
                // EventBus.isBlank.
                return isActive() && !EventBus.isBlank(mediaOptions.get("uri"));
            default:
                return isActive() && FileStore.getInstance(player).exists(player, mediaOptions.get("uri"));

        }
    }

    @Override
    public final void prepare() {
        switch (mode) {
            case 0 :
                super.prepare();

                // Our media Uri is just the decoded uri option
                try {
                    // Percent-escapes are decoded as UTF-8 before parsing, so "a%20b" becomes "a
                    // b".
                    mediaUri = Uri.parse(URLDecoder.decode(mediaOptions.get("uri"), "UTF-8"));
                    setPrepared(true);
                }
                catch (UnsupportedEncodingException uee) {
                    setPrepared(false);
                }
                break;
            default:
                super.prepare();

                boolean processed;

                File file = FileStore.getFile(player, mediaOptions.get("uri"));

                // Check the file exists and is a regular file
                if (file.exists() && file.isFile()) {
                    // It does exist
                    mediaUri = Uri.parse("file://" + file.getAbsolutePath());
                    processed = true;
                } else {
                    // File does not exist
                    processed = false;
                }
                setPrepared(processed);
                break;
        }


    }

}
