/*
 * Runs submitted tasks one at a time on one background thread, and writes info and error lines
 * under the ErrorReporter tag. log and report only format their arguments; their context and
 * ErrorInfo are not kept.
 */
package core;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import d5.ErrorInfo;
import logging.Logger;

/**
 * Runs background tasks and writes log and error records.
 */
public final class ErrorReporter
{
    /**
     * One worker for all callers, so tasks run in the order they were submitted and never at the
     * same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void submit(final Runnable task)
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable here means a failing task is logged rather than lost, and
                // later tasks still run.
                try {
                    task.run();
                } catch (Throwable e) {
                    Logger.tag("ErrorReporter").error("submit: task failed, e = %s", e);
                }
            }
        });
    }

    public static void log(Context context, String category, String event, String id, String message)
    {
        Logger.tag("ErrorReporter").info("%s/%s [%s] %s", category, event, id, message);
    }

    public static void report(ErrorInfo errorInfo, boolean alert)
    {
        Logger.tag("ErrorReporter").error("%s: %d %s (alert: %s)", errorInfo.method, errorInfo.code, errorInfo.message, alert);
    }
}
