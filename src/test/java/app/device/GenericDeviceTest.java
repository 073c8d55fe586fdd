/*
 * Checks GenericDevice under Robolectric with the device shell replaced. Before each test
 * ShellUtils is statically mocked to answer "0", so every shell run reads as exit status 0. Device
 * ownership comes from a mocked DevicePolicyManager served by a spied application context. Each
 * test checks the route an operation takes (owner API, sh or su shell, settings or log) by
 * verifying the exact shell lines and DPM calls. restore() closes the mock and resets the static
 * flags, which are shared between tests.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.common.io.Files;
import com.signage.player.R;

import core.AppConfig;
import core.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import shell.ShellUtils;
import uk.org.xibo.device.DeviceAdmin;

@RunWith(RobolectricTestRunner.class)
public class GenericDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Served for DEVICE_POLICY_SERVICE by every context() spy, so the owner answer is stubbed on
     * it and owner-only calls are verified on it.
     */
    private final DevicePolicyManager dpm = mock(DevicePolicyManager.class);
    /**
     * The component that owner-only calls are expected to pass; ComponentName equality lets verify
     * match it.
     */
    private final ComponentName admin = new ComponentName(app, DeviceAdmin.class);
    /** The device shell: no command reaches a real shell here. */
    private MockedStatic<ShellUtils> shell;

    @Before
    public void mockTheDeviceShell() {
        // A fresh static mock per test. Mockito refuses a second static mock of the same class on
        // one thread, so restore() must close this one.
        shell = mockStatic(ShellUtils.class);
        // DeviceAdmin.runShell reads a last line of "0" as exit status 0, so every shell run
        // succeeds by default.
        shellAnswers("0");
    }

    @After
    public void restore() {
        shell.close();
        // These flags are static and outlive a test, so each one a test may set is reset here.
        ShellUtils.SuperUserMode.enabled = false;
        AppConfig.useAdb = false;
        AppConfig.useLdLibraryPath = false;
        AppConfig.captureAction = null;
    }

    void shellAnswers(String... lines) {
        // Matches any shell and any command list. Stubbing again replaces the answer for later
        // calls, which the time test does midway.
        shell.when(() -> ShellUtils.execute(anyString(), any(String[].class))).thenReturn(Arrays.asList(lines));
    }

    /** The app's context, in which this app is the device owner or not. */
    Context context(boolean owner) {
        // Stubbed on the shared dpm, so the latest context(...) call decides ownership for every
        // spy already made.
        when(dpm.isDeviceOwnerApp(app.getPackageName())).thenReturn(owner);
        Context context = spy(app);
        doReturn(dpm).when(context).getSystemService(Context.DEVICE_POLICY_SERVICE);
        return context;
    }

    static List<String> logs() {
        return ShadowLog.getLogsForTag("GenericDevice").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static NetworkInterface networkInterface(byte[] hardwareAddress, InetAddress... addresses) throws Exception {
        NetworkInterface intf = mock(NetworkInterface.class);
        when(intf.getHardwareAddress()).thenReturn(hardwareAddress);
        // The enumeration is built once, so only the first walk over it sees the addresses.
        when(intf.getInetAddresses()).thenReturn(Collections.enumeration(Arrays.asList(addresses)));
        return intf;
    }

    @Test
    public void wifiMacAddressFallsBackThroughItsSourcesInOrder() throws Exception {
        // Deep stubs let getConnectionInfo().getMacAddress() be stubbed in one chain; until it is
        // stubbed, that MAC is null.
        WifiManager wifi = mock(WifiManager.class, RETURNS_DEEP_STUBS);
        Context owner = context(true);
        doReturn(wifi).when(owner).getSystemService(Context.WIFI_SERVICE);
        // Guava's Files.toString is mocked so that sysfs reads can be answered per path; until
        // stubbed, it returns null.
        try (MockedStatic<NetworkInterface> interfaces = mockStatic(NetworkInterface.class);
             MockedStatic<Files> files = mockStatic(Files.class)) {
            // As owner, the Wi-Fi MAC comes from the owner API first.
            when(dpm.getWifiMacAddress(admin)).thenReturn("aa:00:00:00:00:01");
            assertEquals("aa:00:00:00:00:01", new GenericDevice(owner).getWifiMacAddress());

            GenericDevice device = new GenericDevice(owner);
            // The device was built while owner, yet the next source is expected once the stub says
            // not owner, so ownership is read on each call.
            when(dpm.isDeviceOwnerApp(app.getPackageName())).thenReturn(false);
            NetworkInterface wlan0 = networkInterface(new byte[] {0x0a, (byte) 0xbc, 0, 0, 0, 2});
            interfaces.when(() -> NetworkInterface.getByName("wlan0")).thenReturn(wlan0);
            // Hardware bytes become two-digit lower-case hex joined by colons: {0x0a, 0xbc, 0, 0,
            // 0, 2} gives "0a:bc:00:00:00:02".
            assertEquals("0a:bc:00:00:00:02", device.getWifiMacAddress());

            when(wlan0.getHardwareAddress()).thenReturn(null);
            when(wifi.getConnectionInfo().getMacAddress()).thenReturn("aa:00:00:00:00:03");
            assertEquals("aa:00:00:00:00:03", device.getWifiMacAddress());

            // WifiManager's "02:00:00:00:00:00" counts as no address, so eth0's hardware address
            // is expected instead.
            when(wifi.getConnectionInfo().getMacAddress()).thenReturn("02:00:00:00:00:00");
            NetworkInterface eth0 = networkInterface(new byte[] {0, 0, 0, 0, 0, 4});
            interfaces.when(() -> NetworkInterface.getByName("eth0")).thenReturn(eth0);
            assertEquals("00:00:00:00:00:04", device.getWifiMacAddress());

            interfaces.when(() -> NetworkInterface.getByName("eth0")).thenReturn(null);
            files.when(() -> Files.toString(any(File.class), any(Charset.class))).thenAnswer(call ->
                    ((File) call.getArgument(0)).getPath().equals("/sys/class/net/eth0/address") ? "aa:00:00:00:00:05\n" : "aa:00:00:00:00:06\n");
            // With no eth0 interface the sysfs file is read, and its trailing newline is dropped.
            assertEquals("aa:00:00:00:00:05", device.getWifiMacAddress());

            files.when(() -> Files.toString(eq(new File("/sys/class/net/eth0/address")), any(Charset.class))).thenThrow(new IOException("no eth0"));
            // When that read throws, the trimmed text of another file the device reads is
            // expected.
            assertEquals("aa:00:00:00:00:06", device.getWifiMacAddress());

            files.when(() -> Files.toString(any(File.class), any(Charset.class))).thenReturn("short");
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
            // "short" is not taken as a MAC, so with every source exhausted the Wi-Fi MAC is "",
            // while getMacAddress falls back to ANDROID_ID.
            assertEquals("", device.getWifiMacAddress());
            assertEquals("android-id", device.getMacAddress());
        }
    }

    @Test
    public void ipAddressIsTheFirstNonLoopbackIpv4Address() throws Exception {
        try (MockedStatic<NetworkInterface> interfaces = mockStatic(NetworkInterface.class)) {
            InetAddress ipv4 = Inet4Address.getByAddress(new byte[] {(byte) 192, 0, 2, 7});
            List<NetworkInterface> list = Arrays.asList(networkInterface(null, InetAddress.getLoopbackAddress()),
                    networkInterface(null, Inet6Address.getByAddress(new byte[16]), ipv4));
            interfaces.when(NetworkInterface::getNetworkInterfaces).thenReturn(Collections.enumeration(list));
            GenericDevice device = new GenericDevice(app);
            assertEquals("192.0.2.7", device.getIpAddress());

            interfaces.when(NetworkInterface::getNetworkInterfaces).thenReturn(null);
            // A null interface list gives "" rather than an exception.
            assertEquals("", device.getIpAddress());
            // On a plain application context, serial and display info are null and the maximum
            // volume is 100.
            assertNull(device.getSerialNumber());
            assertNull(device.getDisplayInfo());
            assertEquals(100, device.getMaxVolume());
        }
    }

    @Test
    public void displayCommandsGoToTheDeviceShell() {
        GenericDevice device = new GenericDevice(context(false));
        // Each display command is its own shell run of one CEC write plus "echo $?". Power-on
        // makes two runs through sh, since superuser mode is still off.
        device.powerOnDisplay();
        shell.verify(() -> ShellUtils.execute("sh", "echo 0x40 0x04 > /sys/class/cec/cmd", "echo $?"));
        shell.verify(() -> ShellUtils.execute("sh", "echo 0xF0 0x04 > /sys/class/cec/cmd", "echo $?"));

        // superuser mode runs them through su
        ShellUtils.SuperUserMode.enabled = true;
        // Standby writes to the same two targets with 0x36 where power-on used 0x04.
        device.standbyDisplay();
        shell.verify(() -> ShellUtils.execute("su", "echo 0x40 0x36 > /sys/class/cec/cmd", "echo $?"));
        shell.verify(() -> ShellUtils.execute("su", "echo 0xF0 0x36 > /sys/class/cec/cmd", "echo $?"));

        device.setInputSource("HDMI1");
        shell.verify(() -> ShellUtils.execute("su", "echo 0x2F 0x82 0x10 0x00 > /sys/class/cec/cmd", "echo $?"));
        device.setInputSource("hdmi2");
        assertTrue(logs().contains("screenInputSource: hdmi2 not supported"));
        // Two power-on, two standby and one HDMI1 run make five, which shows hdmi2 ran nothing.
        shell.verify(() -> ShellUtils.execute(anyString(), any(String[].class)), times(5));
    }

    @Test
    public void timeGoesToTheDeviceOwnerApi() {
        GenericDevice device = new GenericDevice(context(true));
        // A Joda LocalDateTime has no zone; toDateTime() places it in the JVM default zone, and
        // setTime must send those same millis.
        LocalDateTime time = new LocalDateTime(2026, 12, 16, 10, 30, 45);
        device.setAutoTimeZone(true);
        device.setAutoTime(false);
        device.setTime(time);
        device.setTimeZone("Europe/Paris");
        device.reboot();

        verify(dpm).setAutoTimeZoneEnabled(admin, true);
        verify(dpm).setAutoTimeEnabled(admin, false);
        verify(dpm).setTime(admin, time.toDateTime().getMillis());
        verify(dpm).setTimeZone(admin, "Europe/Paris");
        verify(dpm).reboot(admin);
        shell.verifyNoInteractions();
    }

    @Test
    public void timeGoesToTheShellOrAlarmManagerWithoutDeviceOwner() {
        // Without an owner, setTimeZone changes the JVM default zone, so the zone is saved here
        // and restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            GenericDevice device = new GenericDevice(context(false));
            device.setAutoTimeZone(true);
            device.setAutoTime(false);
            device.setTime(new LocalDateTime(2026, 12, 16, 10, 30, 45));
            device.reboot();
            // Booleans become 1 and 0 in the settings lines.
            shell.verify(() -> ShellUtils.execute("sh", "settings put global auto_time_zone 1", "echo $?"));
            shell.verify(() -> ShellUtils.execute("sh", "settings put global auto_time 0", "echo $?"));
            // The date argument is month, day, hour, minute, two-digit year, then seconds:
            // 2026-12-16 10:30:45 gives "1216103026.45".
            shell.verify(() -> ShellUtils.execute("sh", "date 1216103026.45", "echo $?"));
            shell.verify(() -> ShellUtils.execute("sh", "reboot", "echo $?"));
            assertTrue(logs().stream().noneMatch(message -> message.endsWith("not available on this device")));

            // a settings line that fails is logged
            shellAnswers("Security exception", "255");
            // The last line "255" is a nonzero status, so runShell fails for each call that
            // follows.
            device.setAutoTimeZone(false);
            device.setAutoTime(true);
            assertTrue(logs().contains("setAutoTimeZone: not available on this device"));
            assertTrue(logs().contains("setAutoTime: not available on this device"));

            device.setTimeZone("Asia/Tokyo");
            assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void launchPlayerStartsThePlayerInANewTask() {
        // Even a null activity name starts the Player class.
        new GenericDevice(app).launchPlayer(null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("uk.org.xibo.player.Player", intent.getComponent().getClassName());
        // Exact equality, so no flag other than these two may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void deviceOwnerInstallsThroughAPackageInstallerSession() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        java.nio.file.Files.write(apk.toPath(), new byte[] {1, 2, 3, 4});
        PackageManager packageManager = mock(PackageManager.class);
        PackageInstaller installer = mock(PackageInstaller.class);
        PackageInstaller.Session session = mock(PackageInstaller.Session.class);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        when(packageManager.getPackageInstaller()).thenReturn(installer);
        when(installer.createSession(any())).thenReturn(7);
        when(installer.openSession(7)).thenReturn(session);
        // Writes from offset 0 with length -1, meaning the size is not given in advance; the bytes
        // land in written.
        when(session.openWrite(anyString(), eq(0L), eq(-1L))).thenReturn(written);

        Context context = context(true);
        doReturn(packageManager).when(context).getPackageManager();
        new GenericDevice(context).installPackage(apk);

        assertEquals(Arrays.toString(new byte[] {1, 2, 3, 4}), Arrays.toString(written.toByteArray()));
        ArgumentCaptor<IntentSender> sender = ArgumentCaptor.forClass(IntentSender.class);
        verify(session).commit(sender.capture());
        // Fires the captured sender as the installer would on success. The result must come back
        // as an INSTALL_COMPLETE broadcast carrying the same status.
        sender.getValue().sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        Intent complete = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("uk.org.xibo.player.INSTALL_COMPLETE", complete.getAction());
        assertEquals(PackageInstaller.STATUS_SUCCESS, complete.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
        shell.verifyNoInteractions();
    }

    @Test
    public void otherwiseInstallsThroughTheShellWhenPrivileged() throws Exception {
        File apk = new File("/data/update.apk");
        try {
            // With neither owner nor superuser mode, installPackage must throw before any shell
            // run.
            new GenericDevice(context(false)).installPackage(apk);
            fail("installed without privilege");
        } catch (Exception expected) {
            shell.verifyNoInteractions();
        }

        ShellUtils.SuperUserMode.enabled = true;
        new GenericDevice(context(false)).installPackage(apk);
        // The two lines go to ShellUtils directly, without "echo $?". The install line starts with
        // a space, where the library-path prefix goes when it is enabled.
        shell.verify(() -> ShellUtils.execute("su", "chmod 644 /data/update.apk", " pm install -r -d /data/update.apk"));

        AppConfig.useAdb = true;
        AppConfig.useLdLibraryPath = true;
        Resources systemUid = mock(Resources.class);
        // is_system_uid makes the shell sh even though superuser mode is still on. With both flags
        // set, adb replaces pm behind the vendor and system library path.
        when(systemUid.getBoolean(R.bool.is_system_uid)).thenReturn(true);
        Context context = context(false);
        doReturn(systemUid).when(context).getResources();
        new GenericDevice(context).installPackage(apk);
        shell.verify(() -> ShellUtils.execute("sh", "chmod 644 /data/update.apk", "LD_LIBRARY_PATH=/vendor/lib:/system/lib adb install -r -d /data/update.apk"));
    }

    @Test
    public void runCommandCapturesTheScreenOrBroadcastsTheAction() throws Exception {
        GenericDevice device = new GenericDevice(context(false));
        assertFalse(device.runCommand());

        AppConfig.captureAction = "screencap";
        File screenshot = new File(Environment.getExternalStorageDirectory(), "screen.jpg");
        // Mocking ErrorReporter keeps the capture off the real worker thread. The captured task
        // runs here instead, so its shell call and log are done before the checks.
        try (MockedStatic<ErrorReporter> reporter = mockStatic(ErrorReporter.class)) {
            assertTrue(device.runCommand());
            ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
            reporter.verify(() -> ErrorReporter.submit(task.capture()));
            task.getValue().run();
        }
        shell.verify(() -> ShellUtils.execute("sh", "/system/bin/screencap -p " + screenshot.getPath(), "echo $?"));
        assertEquals("Screenshot taken: /system/bin/screencap -p " + screenshot.getPath(), ShadowLog.getLogsForTag("ScreenshotTask").get(0).msg);
        // The file exists only after the capture ran, yet 10 s of main-looper time removes it, so
        // its deletion was posted there with a delay of at most 10 s.
        assertTrue(screenshot.createNewFile());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(screenshot.exists());

        AppConfig.captureAction = "com.signage.CAPTURE";
        assertTrue(device.runCommand());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.signage.CAPTURE", broadcast.getAction());
        // Masking requires the 0x01000000 bit and allows other flags.
        assertEquals(0x01000000, broadcast.getFlags() & 0x01000000);
    }

    @Test
    public void submittedTasksRunInTheBackgroundAndTheirFailuresAreLogged() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Both tasks share one worker in submit order. The second counting down shows a throwing
        // task stops neither the worker nor the next task, and that its failure was logged first.
        ErrorReporter.submit(() -> { throw new IllegalStateException("broken"); });
        ErrorReporter.submit(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").get(0).msg.contains("broken"));
    }

    @Test
    public void theShellRunsTheCommandsAndTellsTheirExitStatus() {
        // harmless commands, in this machine's shell
        shell.close();
        // Each command is one stdin line of the real sh, so "echo $?" prints the exit status 0 of
        // the first command.
        assertEquals(Arrays.asList("one", "0"), ShellUtils.execute("sh", "echo one", "echo $?"));
        // Superuser mode is off, so sh is used; "false" leaves a last line of "1", which fails.
        assertTrue(DeviceAdmin.runShell(app, "true").success);
        assertFalse(DeviceAdmin.runShell(app, "false").success);
        // A shell that cannot start makes execute return null.
        assertNull(ShellUtils.execute("/no/such/shell", "true"));
        shell = mockStatic(ShellUtils.class);
    }

    @Test
    public void whatThisDeviceLacksIsLogged() {
        GenericDevice device = new GenericDevice(app);
        device.setMute(true);
        device.installCertificate("ca.pem");
        assertFalse(device.addNetwork("ssid", "key", null, "WPA", null, null));
        device.destroy();
        // On a plain context, each unsupported call logs one line in call order.
        assertEquals(Arrays.asList("setMute: not supported", "installCertificate: not supported on this device",
                "addNetwork: not supported on this device", "destroy"), logs());
    }
}
