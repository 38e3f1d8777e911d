/*
 * All fields are static and unsynchronized, so there is one offer per process. Until a check fills
 * them, the ints read 0 and the strings read null.
 */
package com.fennolor.apps.sbxconsole;

/**
 * The firmware offered by the server's last check: FirmwareCheckThread clears it and
 * FirmwareManager.updateUpgradeFirmwareInfo fills it; the upgrade thread and the speaker
 * settings screen read it.
 */
public class FirmwareInfo
{
    public static String productName;
    public static String version;
    public static String minVersion;
    public static String downloadUrl;
    public static String checksum;
    public static String releaseNotes;
    public static String releaseDate;
    // the release notes page
    public static String descUrl;
    public static int fileSize;
    public static int buildNumber;
    // lowest speaker battery level for an upgrade
    public static int batteryLevel;
}
