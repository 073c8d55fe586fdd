/*
 * Implements the Device interface for generic Android hardware: it reports identity data (MAC
 * address, IPv4 address) and runs control actions such as display power, time settings, reboot,
 * package install and screen capture. Most control methods branch on DeviceAdmin.isDeviceAdmin,
 * using device-owner APIs when the app holds that role and otherwise a shell command through
 * DeviceAdmin.runShell or ShellUtils. The only state is the Context given to the constructor, and
 * every call reads its configuration afresh. Several methods are stubs that only log, or return
 * null, false or a fixed value.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.player.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import layout.Placement;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import core.AppConfig;
import core.ErrorReporter;
import core.IdentityUtils;

import uk.org.xibo.device.DeviceAdmin;

import shell.ShellUtils;
import tasks.ScreenshotTask;
import logging.Logger;

/**
 * Generic Device implementation
 */
public class GenericDevice implements Device
{
    /**
     * Set once by the constructor and used for system services, the package name, resources and
     * every DeviceAdmin call.
     */
    public final Context context;

    public GenericDevice(Context context)
    {
        this.context = context;
    }

    /**
     * Holds no resources, so teardown only logs.
     */
    @Override
    public void destroy()
    {
        Logger.tag("GenericDevice").info("destroy");
    }

    /*
     * Device Information Population Methods
     */

    @Override
    public String getSerialNumber()
    {
        return null;
    }

    /**
     * The result is not always a MAC address: when the whole Wi-Fi lookup chain ends with a value
     * isInvalidMacAddress rejects, the IdentityUtils value is returned instead.
     */
    @Override
    public String getMacAddress()
    {
        // Try to get the Wi-Fi MAC address.
        String macAddress = getWifiMacAddress();

        // If the Wi-Fi MAC is invalid, fall back to another identifier.
        if (isInvalidMacAddress(macAddress)) {
            // This fallback is not checked again, so it is returned as IdentityUtils supplies it.
            macAddress = IdentityUtils.getAndroidId(context);
        }

        return macAddress;
    }

    /**
     * True for null, for empty, or for an exact match with one of four fixed placeholder strings.
     * The match is case-sensitive, so an uppercase spelling of those strings counts as valid.
     */
    public static boolean isInvalidMacAddress(String macAddress) {
        return (Strings.isNullOrEmpty(macAddress) ||
                macAddress.equals("00:00:00:00:00:00") ||
                macAddress.equals("02:00:00:00:00:00") ||
                macAddress.equals("00:90:4c:11:22:33")||
                macAddress.equals("00:15:18:01:81:31"));
    }

    /**
     * Formats the interface's hardware address as lowercase colon-separated hex. For example,
     * bytes 0x0a, -1 become "0a:ff", because %02x prints a negative byte as its unsigned value. It
     * returns "" when no interface has that name or when any exception occurs.
     */
    public static String getMacAddressFromInterface(String interfaceName) {
        try {
            NetworkInterface info = NetworkInterface.getByName(interfaceName);
            if(info == null) return "";

            // Can be null for interfaces without a hardware address; the loop then throws, and the
            // catch turns that into "".
            byte[] address = info.getHardwareAddress();
            // 18 chars covers six two-digit bytes plus five colons (17).
            StringBuilder builder = new StringBuilder(18);
            for (byte b : address) {
                // Puts a colon before every byte except the first.
                if (builder.length() > 0) builder.append(':');
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            Logger.tag("GenericDevice").debug("getMacAddressFromNetworkInterface: e = %s", e.getMessage());
            return "";
        }
    }

    /**
     * Tries up to six sources in a fixed order, each only when the previous result is invalid:
     * device policy (device admin only), the wlan0 interface, WifiManager, the eth0 interface, the
     * eth0 sysfs file, then the wlan0 sysfs file. The last value tried is returned even if still
     * invalid, so callers may get "" or an Ethernet address.
     */
    @Override
    public String getWifiMacAddress()
    {
        // Starts empty so that, without device admin, the first validity check fails and the
        // interface lookup runs.
        String macAddress = "";

        // First try with Device Admin API
        if ( DeviceAdmin.isDeviceAdmin(context) ) {
            DevicePolicyManager dpm = DeviceAdmin.getDpm(context);
            macAddress = dpm.getWifiMacAddress(DeviceAdmin.getComponentName(context));
        }

        // If that was unavailable or invalid
        if (isInvalidMacAddress(macAddress)) {
            // Try to read from the network interfaces
            macAddress = getMacAddressFromInterface("wlan0");

            // If that was unavailable or invalid
            if (isInvalidMacAddress(macAddress)) {
                // Try to get from the WifiManager
                try {
                    // Any exception here, including a null service or connection info, resets the
                    // value to "" so the chain continues.
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    macAddress = wifiManager.getConnectionInfo().getMacAddress();
                } catch (Exception e) {
                    Logger.tag("GenericDevice").debug("getWifiMacAddress: e = %s", e.getMessage());
                    macAddress = "";
                }

                if (isInvalidMacAddress(macAddress)) {
                    // Also can try from the built in ethernet
                    macAddress = getMacAddressFromInterface("eth0");

                    if (isInvalidMacAddress(macAddress)) {

                        try {
                            // substring(0, 17) keeps exactly "aa:bb:cc:dd:ee:ff" and drops the
                            // file's trailing newline; a shorter file throws and is turned into
                            // "".
                            macAddress = Files.toString(new File("/sys/class/net/eth0/address"), Charsets.UTF_8).substring(0, 17);
                        } catch (Exception e) {
                            Logger.tag("GenericDevice").debug("getEthernetMacAddressFromFile: e = %s", e.getMessage());
                            macAddress = "";
                        }
                        if (isInvalidMacAddress(macAddress)) {
                            // Try the filesystem next
                            try {
                                macAddress = Files.toString(new File("/sys/class/net/wlan0/address"), Charsets.UTF_8).substring(0, 17);
                            } catch (Exception e) {
                                Logger.tag("GenericDevice").debug("getWifiMacAddressFromFile: e = %s", e.getMessage());
                                macAddress = "";
                            }
                        }

                    }
                }
            }
        }

        return macAddress;

    }

    @Override
    public Placement getDisplayInfo()
    {
        return null;
    }

    /**
     * Volume is reported on a fixed 0–100 scale.
     */
    @Override
    public int getMaxVolume()
    {
        return 100;
    }

    /**
     * Get our local IP address
     * @return the first non-loopback IPv4 address, or an empty string
     */
    @Override
    public String getIpAddress()
    {
        // Walks interfaces and their addresses in enumeration order and returns the first
        // non-loopback IPv4 address, so IPv6 addresses are skipped. Any exception, such as a null
        // interface enumeration, falls through to "".
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if ( ! addr.isLoopbackAddress()) {
                        if ( addr instanceof Inet4Address){
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // for now eat exceptions
        }
        return "";
    }

    /*
     * Device Control Methods
     */
    @Override
    public void powerOnDisplay()
    {
        // Two separate writes to the CEC command file; the runShell results are not checked.
        DeviceAdmin.runShell(context, "echo 0x40 0x04 > /sys/class/cec/cmd");
        DeviceAdmin.runShell(context, "echo 0xF0 0x04 > /sys/class/cec/cmd");
    }

    @Override
    public void standbyDisplay()
    {
        // As in powerOnDisplay, each command runs on its own and failures are not reported.
        DeviceAdmin.runShell(context, "echo 0x40 0x36 > /sys/class/cec/cmd");
        DeviceAdmin.runShell(context, "echo 0xF0 0x36 > /sys/class/cec/cmd");
    }

    @Override
    public void setInputSource(String input)
    {
        // Only "hdmi1" (any case) is handled; a null input throws NullPointerException.
        if (input.equalsIgnoreCase("hdmi1"))
        {
            DeviceAdmin.runShell(context, "echo 0x2F 0x82 0x10 0x00 > /sys/class/cec/cmd");
        }
        else
        {
            Logger.tag("GenericDevice").warn("screenInputSource: %s not supported", input);
        }
    }

    @Override
    public void setAutoTimeZone(boolean autoTimeZone)
    {
        // Device-owner path first; otherwise the global setting is written through the shell and
        // only a failed shell result is logged.
        if (DeviceAdmin.isDeviceAdmin(context))
        {
            DeviceAdmin.setAutoTimeZone(context, autoTimeZone);
        } else {
            // Writes 1 or 0 to the global setting.
            if (!DeviceAdmin.runShell(context, "settings put global auto_time_zone " + ((autoTimeZone) ? "1" : "0")).success) {
                Logger.tag("GenericDevice").error("setAutoTimeZone: not available on this device");
            }
        }
    }

    @Override
    public void setAutoTime(boolean autoTime)
    {
        if (DeviceAdmin.isDeviceAdmin(context))
        {
            DeviceAdmin.setAutoTime(context, autoTime);
        } else {
            // Same pattern as setAutoTimeZone, for the auto_time global setting.
            if (!DeviceAdmin.runShell(context, "settings put global auto_time " + ((autoTime) ? "1" : "0")).success) {
                Logger.tag("GenericDevice").error("setAutoTime: not available on this device");
            }
        }
    }

    @Override
    public void setTime(LocalDateTime time)
    {
        // Without device admin this falls back to the shell date command; its result is not
        // checked.
        if (DeviceAdmin.isDeviceAdmin(context))
        {
            DeviceAdmin.setTime(context, time);
        }
        else
        {
            // The argument is month, day, hour and minute as two digits each, then the year field
            // from the YY pattern, a dot and the seconds.
            final String command = "date " + time.toString(DateTimeFormat.forPattern("MMddHHmmYY.ss"));

            Logger.tag("GenericDevice").debug("setTime: Running %s", command);

            DeviceAdmin.runShell(context, command);
        }
    }

    @Override
    public void setTimeZone(String id) {
        if (DeviceAdmin.isDeviceAdmin(context)) {
            DeviceAdmin.setTimeZone(context, id);
        } else {
            // Exceptions from AlarmManager, such as a missing time-zone permission, are not caught
            // here and reach the caller.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setTimeZone(id);
        }
    }

    @Override
    public void reboot()
    {
        if (DeviceAdmin.isDeviceAdmin(context))
        {
            DeviceAdmin.reboot(context);
        }
        else
        {
            // The shell result is ignored; on success the process does not continue anyway.
            DeviceAdmin.runShell(context, "reboot");
        }
    }

    @Override
    public void setMute(boolean mute)
    {
        Logger.tag("GenericDevice").warn("setMute: not supported");
    }

    @Override
    public void installCertificate(String certificateFile)
    {
        Logger.tag("GenericDevice").error("installCertificate: not supported on this device");
    }

    @Override
    public boolean addNetwork(String ssid, String key, File cert, String type, String eapMethod, String eapPhase2)
    {
        Logger.tag("GenericDevice").error("addNetwork: not supported on this device");
        return false;
    }

    /**
     * Starts the player activity by fixed class name within this app's package; failures are
     * logged, not thrown.
     */
    @Override
    public void launchPlayer(String activityName)
    {
        try 
        {
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), "uk.org.xibo.player.Player");
            // NEW_TASK is needed to start an activity from a non-Activity context, and CLEAR_TASK,
            // which only works together with it, drops any existing task so the player starts
            // fresh.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } 
        catch (Exception e)
        {
            Logger.tag("GenericDevice").error("launchPlayer: unable to launch activity, e = %s", e.getMessage());
        }
	}

    /**
     * Device owners stream the APK into a PackageInstaller session, and the outcome arrives later
     * by broadcast. Otherwise the app must be a system app or have SuperUser mode, and it runs
     * chmod plus pm or adb install in a shell. Install success is never checked; shell output is
     * only logged.
     */
    @Override
    public void installPackage(File file) throws Exception {
        if (DeviceAdmin.isDeviceAdmin(context)) {

            try (InputStream in = new FileInputStream(file)) {

                String packageName = context.getPackageName();
                PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Binds the session to this app's own package name, so the APK must carry that
                // name.
                params.setAppPackageName(packageName);
                int sessionId = packageInstaller.createSession(params);
                try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                    // A length of -1 tells the session the total size is unknown. The data is fsynced
                    // before the stream closes, and the session is committed only after the write
                    // stream closes.
                    try (OutputStream out = session.openWrite("COSU", 0, -1)) {
                        // Copies the file in 64 KiB chunks until read returns -1.
                        byte[] buffer = new byte[65536];
                        int c;
                        while ((c = in.read(buffer)) != -1) {
                            out.write(buffer, 0, c);
                        }
                        session.fsync(out);
                    }

                    // commit returns at once; the result is reported through the IntentSender from
                    // createIntentSender.
                    session.commit(createIntentSender(context, sessionId));
                }
            }
        } else {
            // A resource flag marks builds that run with the system UID and may install packages
            // through a plain sh shell.
            boolean isPrivileged = context.getResources().getBoolean(R.bool.is_system_uid);

            if (!isPrivileged && !ShellUtils.SuperUserMode.isEnabled()) {
                throw new Exception("Not a system application and SuperUser Mode not enabled, cannot continue.");
            }

            List<String> commands = new ArrayList<>();
            // Makes the APK world-readable so the installer process can read it.
            commands.add("chmod 644 " + file.getAbsolutePath());

            if (AppConfig.useAdb) {
                // -r replaces the installed app and -d allows a version downgrade; without the
                // LD_LIBRARY_PATH option the command just starts with a harmless space.
                commands.add(((AppConfig.useLdLibraryPath) ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " adb install -r -d " + file.getAbsolutePath());
            } else {
                commands.add(((AppConfig.useLdLibraryPath) ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " pm install -r -d " + file.getAbsolutePath());
            }

            List<String> response;

            // A system-UID shell can install directly, while other builds need su.
            if (isPrivileged) {
                // The shell has permission to install apps
                response = ShellUtils.execute("sh", commands.toArray(new String[commands.size()]));
            } else {
                // We need to be a su shell - in super user mode
                response = ShellUtils.execute("su", commands.toArray(new String[commands.size()]));
            }

            // Output goes to the debug log line by line and is not parsed for success.
            if (response != null && response.size() > 0) {
                Logger.tag("GenericDevice").debug("Install command output: ");

                for (String text : response) {
                    Logger.tag("GenericDevice").debug(text);
                }
            }
        }
    }

    /**
     * Using the session id as request code gives each session its own PendingIntent. FLAG_MUTABLE
     * lets the installer add its status extras to the broadcast.
     */
    private IntentSender createIntentSender(Context context, int sessionId) {
        Intent broadcastIntent = new Intent("uk.org.xibo.player.INSTALL_COMPLETE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, broadcastIntent, PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    @SuppressLint("WrongConstant")
    @Override
    public boolean runCommand() {
        // "screencap" (any case) captures through the system screencap binary on a background
        // task, with the file removed after 10 seconds. Any other non-empty action is sent as an
        // implicit broadcast for another app to handle. Returns false only when no action is
        // configured.
        if (!Strings.isNullOrEmpty(AppConfig.captureAction) && AppConfig.captureAction.equalsIgnoreCase("screencap")) {
            final String screenshotFileName = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";
            final String command = "/system/bin/screencap -p " + screenshotFileName;
            ErrorReporter.submit(new ScreenshotTask(context, command));
            // Set a timer for x seconds to clear up the file that has been left over
            new Handler().postDelayed(new ScreenshotCleanupTask(screenshotFileName, 0), 10000);
        } else {
            if (Strings.isNullOrEmpty(AppConfig.captureAction))
                return false;

            // No component is set, so any receiver registered for the action can handle the
            // request.
            final Intent i = new Intent();
            i.setAction(AppConfig.captureAction);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Also deliver to receivers of apps in the background (hidden broadcast flag)
                i.addFlags(0x01000000);
            }

            context.sendBroadcast(i);
        }

        return true;
    }
}
