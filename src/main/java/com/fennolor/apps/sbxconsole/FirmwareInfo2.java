package com.fennolor.apps.sbxconsole;

/**
 * One instance is filled by parseJsonFile and reused across the min-version passes.
 */
public class FirmwareInfo2
{
    // firmware info parsed from a json file
    public String productName;
    public String version;
    public String minVersion;
    public int buildNumber;
    public int revisionNumber;
}
