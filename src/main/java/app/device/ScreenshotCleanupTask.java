/*
 * Deletes a file by path on whatever thread runs it. While the file exists but cannot be deleted,
 * it posts a new copy of itself with tries + 1 to the main looper, 10 s later.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import logging.Logger;

/**
 * Deletes the screenshot file left behind by a capture, trying again later while the delete fails.
 */
public final class ScreenshotCleanupTask implements Runnable
{
    private final String fileName;
    private final int tries;

    public ScreenshotCleanupTask(String fileName, int tries)
    {
        this.fileName = fileName;
        this.tries = tries;
    }

    @Override
    public void run()
    {
        File file = new File(fileName);
        if (file.exists() && !file.delete()) {
            // Starting from tries 0, the delete is tried four times (tries 0 to 3) before the
            // error is logged instead.
            if (tries < 3) {
                new Handler(Looper.getMainLooper()).postDelayed(new ScreenshotCleanupTask(fileName, tries + 1), 10000);
            } else {
                Logger.tag("ScreenshotCleanupTask").error("Unable to delete %s", fileName);
            }
        }
    }
}
