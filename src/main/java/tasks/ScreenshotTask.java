/*
 * Runs one command through DeviceAdmin.runShell on whatever thread executes it. It logs success at
 * debug level and failure at error level; success means the shell printed exit status 0 for the
 * command.
 */
package tasks;

import android.content.Context;

import logging.Logger;
import uk.org.xibo.device.DeviceAdmin;

/**
 * Takes a screenshot by running the capture command in the device shell.
 */
public final class ScreenshotTask implements Runnable
{
    private final Context context;
    private final String command;

    public ScreenshotTask(Context context, String command)
    {
        this.context = context;
        this.command = command;
    }

    @Override
    public void run()
    {
        if (DeviceAdmin.runShell(context, command).success) {
            Logger.tag("ScreenshotTask").debug("Screenshot taken: %s", command);
        } else {
            Logger.tag("ScreenshotTask").error("Screenshot failed: %s", command);
        }
    }
}
