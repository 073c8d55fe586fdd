package core;

/**
 * Player settings.
 */
public final class AppConfig
{
    /** Install packages with adb install instead of pm install. */
    public static boolean useAdb = false;

    /** Prefix shell installs with the vendor and system LD_LIBRARY_PATH. */
    public static boolean useLdLibraryPath = false;

    /** "screencap" to capture the screen in the device shell, any other value is broadcast; null for none. */
    public static String captureAction = null;
}
