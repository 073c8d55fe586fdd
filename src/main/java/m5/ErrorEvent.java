package m5;

import org.joda.time.LocalDateTime;

/**
 * An error of a media, posted on the event bus; it stands until it expires.
 */
public final class ErrorEvent
{
    public final int code;
    public final String message;
    public final LocalDateTime expires;
    public final String mediaId;
    public String uri;

    public ErrorEvent(int code, String message, LocalDateTime expires, String mediaId)
    {
        this.code = code;
        this.message = message;
        this.expires = expires;
        this.mediaId = mediaId;
    }
}
