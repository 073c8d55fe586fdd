package logging;

import android.util.Log;

/**
 * Tagged logger writing to android.util.Log; messages are String.format patterns.
 */
public final class Logger
{
    public final String tag;

    private Logger(String tag)
    {
        this.tag = tag;
    }

    public static Logger tag(String tag)
    {
        return new Logger(tag);
    }

    public void verbose(String format, Object... args)
    {
        Log.v(tag, format(format, args));
    }

    public void debug(String format, Object... args)
    {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args)
    {
        Log.i(tag, format(format, args));
    }

    public void warn(String format, Object... args)
    {
        Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args)
    {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args)
    {
        // A message without arguments is written as it is, so a '%' in it is no pattern.
        return (args.length == 0) ? format : String.format(format, args);
    }
}
