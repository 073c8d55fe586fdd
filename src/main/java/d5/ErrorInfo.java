package d5;

import android.content.Context;

/**
 * An error to report: its code, the method it happened in and what happened.
 */
public final class ErrorInfo
{
    public final int code;
    public final String method;
    public final String message;

    public ErrorInfo(Context context, int code, String method, String message)
    {
        this.code = code;
        this.method = method;
        this.message = message;
    }
}
