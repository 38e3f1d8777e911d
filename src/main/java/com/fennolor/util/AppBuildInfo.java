/*
 * Reads the modification time stored for the classes.dex entry inside the installed APK. It serves
 * as a build timestamp in milliseconds. It returns 0 if the package or archive cannot be read.
 */
package com.fennolor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppBuildInfo {
    public AppBuildInfo() {
        super();
    }

    public static long getBuildTime(Context context) {
        long buildTime = 0;

        try {
            ApplicationInfo info;
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);

            // The sourceDir is the path of the installed APK, which is opened as an ordinary zip
            // archive.
            ZipFile zf = new ZipFile(info.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            // If the entry is absent, ze is null and the resulting exception leaves buildTime at
            // 0.
            buildTime = ze.getTime();
            zf.close();
        } catch(Exception error) {
            // build time stays 0 when the APK can't be read
        }

        return buildTime;
    }
}
