package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.joda.time.DateTime;
import org.joda.time.Period;

import core.ConnectionStats;
import core.ErrorReporter;
import logging.Logger;

/**
 * Class responsible for network info utilities.
 */
public final class NetworkManager
{

    /**
     * Shared by all callers; non-null only while an outage is being tracked, and used by
     * getDowntime as the start of that outage.
     */
    public static DateTime disconnectTime;

    /**
     * Get Wifi info for network connection
     *
     * @param context the context used to reach the Wifi service
     * @return WifiInfo
     */
    public static WifiInfo getWifiInfo(Context context)
    {
        // The application context is used so the Wifi service is not tied to a shorter-lived
        // context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    public static boolean isNetworkConnected(Context context)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected. A missing active network
            // counts as disconnected.
            return (ni != null && ni.isConnectedOrConnecting());
        }
        catch (NullPointerException ex)
        {
            // Assume connected when the state can't be read
            return true;
        }
    }

    public static void trackNetworkState(Context context)
    {
        boolean isNetworkConnected = isNetworkConnected(context);

        // A timestamp is recorded only on the first disconnected check while none is held; the
        // first connected check after it logs the outage and clears it.
        if (!isNetworkConnected && disconnectTime == null)
        {
            // Start tracking downtime.
            disconnectTime = new DateTime();

            ErrorReporter.log(context, "Network Cycle", "start", null, "Network down");
        }
        else if (isNetworkConnected && disconnectTime != null)
        {
            // Log result.
            ErrorReporter.log(context, "Network Cycle", "end", null, "Network up after " + getDowntime());

            // Restart tracking downtime.
            disconnectTime = null;
        }
    }

    /**
     * The time since we were disconnected.
     *
     * @return the downtime, or null when no disconnect is being tracked
     */
    public static Period getDowntime()
    {
        if (disconnectTime == null)
        {
            return null;
        }

        // Example: a disconnect 90 seconds ago gives a Period of 1 minute 30 seconds.
        return new Period(disconnectTime, new DateTime());
    }

    public static void cycleWifi(Context context, boolean onlyIfDisconnected)
    {
        Logger.tag("NetworkManager").debug("cycleWifi");
        try
        {
            if (onlyIfDisconnected && isNetworkConnected(context))
            {
                Logger.tag("NetworkManager").warn("cycleWifi: already connected and onlyIfDisconnected is true");
                return;
        	}

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Wifi is turned off first only if it is on; it is then always switched on, so a
            // disabled radio is simply enabled.
            if (wifiManager.isWifiEnabled())
            {
                wifiManager.setWifiEnabled(false);
            }

            wifiManager.setWifiEnabled(true);

            ErrorReporter.log(context, "Network Cycle", "both", null, "Wifi cycled");

            Logger.tag("NetworkManager").warn("cycleWifi: Wifi cycled after %s failed connections", ConnectionStats.failedConnections);
        }
        catch (Exception e)
        {
            // Any failure, including a missing Wifi service, is logged with the failure count and
            // not rethrown.
            Logger.tag("NetworkManager").error("cycleWifi: Unable to cycle wifi after %s failed connections", ConnectionStats.failedConnections);
        }
    }
}
