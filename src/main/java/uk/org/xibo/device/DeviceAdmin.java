package uk.org.xibo.device;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.signage.player.R;

import java.util.List;

import org.joda.time.LocalDateTime;

import shell.ShellUtils;

/**
 * The player's device admin receiver, with helpers for what only the device owner may do and for
 * the device shell.
 */
public class DeviceAdmin extends DeviceAdminReceiver
{
    /**
     * The outcome of a shell command.
     */
    public static final class ShellResult
    {
        public final boolean success;

        public ShellResult(boolean success)
        {
            this.success = success;
        }
    }

    public static DevicePolicyManager getDpm(Context context)
    {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static ComponentName getComponentName(Context context)
    {
        return new ComponentName(context, DeviceAdmin.class);
    }

    /**
     * True when this app is the device owner, which the owner-only calls below need.
     */
    public static boolean isDeviceAdmin(Context context)
    {
        return getDpm(context).isDeviceOwnerApp(context.getPackageName());
    }

    public static void setAutoTimeZone(Context context, boolean autoTimeZone)
    {
        getDpm(context).setAutoTimeZoneEnabled(getComponentName(context), autoTimeZone);
    }

    public static void setAutoTime(Context context, boolean autoTime)
    {
        getDpm(context).setAutoTimeEnabled(getComponentName(context), autoTime);
    }

    public static void setTime(Context context, LocalDateTime time)
    {
        getDpm(context).setTime(getComponentName(context), time.toDateTime().getMillis());
    }

    public static void setTimeZone(Context context, String id)
    {
        getDpm(context).setTimeZone(getComponentName(context), id);
    }

    public static void reboot(Context context)
    {
        getDpm(context).reboot(getComponentName(context));
    }

    /**
     * Runs one command in the device shell: su in superuser mode unless the app is the system uid,
     * else sh. It succeeds when the shell ran it with exit status 0, which the shell prints last.
     */
    public static ShellResult runShell(Context context, String command)
    {
        String shell = (ShellUtils.SuperUserMode.isEnabled() && !context.getResources().getBoolean(R.bool.is_system_uid)) ? "su" : "sh";
        List<String> output = ShellUtils.execute(shell, command, "echo $?");
        return new ShellResult(output != null && !output.isEmpty() && output.get(output.size() - 1).equals("0"));
    }
}
