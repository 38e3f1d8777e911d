/*
 * Copies bundled assets, including whole asset folders, into the file system. It also writes byte
 * buffers to files. copyAsset opens an asset and hands the stream to copyStream. copyAssetsDir
 * walks the asset tree recursively and calls copyAsset for each leaf. Both writers replace an
 * existing destination file or create its missing parent directories first.
 */
package com.fennolor.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public FileUtils() {
        super();
    }

    /**
     * Failures are logged and then rethrown, so callers still see the IOException.
     */
    public static void copyAsset(Context context, String path, File dst) throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream is;
        try {
            is = assetManager.open(path);
            copyStream(is, dst);
            is.close();
        } catch(IOException error) {
            Logger.logError("CtUtilityFile", "Failed to copy file from assets: " + error.getMessage());
            throw error;
        }
    }

    /**
     * Mirrors assets under dstPath keeping their relative path. For example, assets "fonts/a.ttf"
     * copied with dstPath "/data/x" end up at "/data/x/fonts/a.ttf". Errors are logged, never
     * thrown.
     */
    public static void copyAssetsDir(Context context, String assetSubpath, String dstPath) {
        AssetManager assetManager = context.getAssets();
        try {
            String strs[] = assetManager.list(assetSubpath);
            // An empty listing is treated as a single file. An empty or missing asset folder
            // therefore reaches copyAsset and fails there, and that failure is logged.
            if(strs.length == 0) {
                File dstFile = new File(dstPath + "/" + assetSubpath);
                try {
                    FileUtils.copyAsset(context, assetSubpath, dstFile);
                } catch(Exception error) {
                    Logger.logError("CtUtilityFile", error.getMessage());
                }
            } else {
                File dstFile = new File(dstPath + "/" + assetSubpath);
                if(!dstFile.exists()) {
                    dstFile.mkdir();
                }

                for(int i = 0; i < strs.length; i++) {
                    // dstPath is passed unchanged because the full asset subpath already carries
                    // the folder names.
                    FileUtils.copyAssetsDir(context, assetSubpath + "/" + strs[i], dstPath);
                }
            }
        } catch(IOException error) {
            Logger.logError("CtUtilityFile", "I/O Exception", error);
        }
    }

    /**
     * Streams the source into dstFile in 1 KB chunks. The caller keeps ownership of srcStream and
     * must close it.
     */
    public static void copyStream(InputStream srcStream, File dstFile) throws IOException {
        if(dstFile.exists()) {
            dstFile.delete();
        } else {
            // path not exist, create it
            File dstDir = new File(dstFile.getParent());
            dstDir.mkdirs();
        }

        // create new dst file
        OutputStream os = new FileOutputStream(dstFile);
        byte buffer[] = new byte[1024];
        int length;
        while((length = srcStream.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
        os.flush();
        os.close();
    }

    /**
     * Writes only the first length bytes of buffer, replacing any existing file.
     */
    public static void writeBytes(byte[] buffer, int length, File dstFile) throws IOException {
        if(dstFile.exists()) {
            dstFile.delete();
        } else {
            // path not exist, create it
            File dstDir = new File(dstFile.getParent());
            dstDir.mkdirs();
        }

        // create new dst file
        OutputStream os = new FileOutputStream(dstFile);
        os.write(buffer, 0, length);
        os.flush();
        os.close();
    }
}
