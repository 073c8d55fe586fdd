/*
 * Posts events to greenrobot's default EventBus, and tells whether a string is null or only
 * whitespace.
 */
package m5;

public final class EventBus
{
    public static void post(Object event)
    {
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    public static boolean isBlank(String text)
    {
        return text == null || text.trim().isEmpty();
    }
}
