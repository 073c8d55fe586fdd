/*
 * Declares the device services the player calls. These cover identity strings (serial number, MAC
 * and IP address), display geometry and power, input source, volume, clock and time zone, and
 * reboot. They also cover mute, certificate and Wi-Fi setup, launching the player activity,
 * installing a package file and running a command.
 */
package app.device;

import java.io.File;

import layout.Placement;

import org.joda.time.LocalDateTime;

/**
 * What the player asks of the device it runs on: identity, display, time, installs and capture.
 */
public interface Device
{
    void destroy();

    String getSerialNumber();

    String getMacAddress();

    String getWifiMacAddress();

    Placement getDisplayInfo();

    int getMaxVolume();

    String getIpAddress();

    void powerOnDisplay();

    void standbyDisplay();

    void setInputSource(String input);

    void setAutoTimeZone(boolean autoTimeZone);

    void setAutoTime(boolean autoTime);

    void setTime(LocalDateTime time);

    void setTimeZone(String id);

    void reboot();

    void setMute(boolean mute);

    void installCertificate(String certificateFile);

    boolean addNetwork(String ssid, String key, File cert, String type, String eapMethod, String eapPhase2);

    void launchPlayer(String activityName);

    void installPackage(File file) throws Exception;

    boolean runCommand();
}
