/*
 * Finds and reads the settings JSON in the Drive app-data space. findFileId is shared with
 * DriveUploader, so both sides pick the same file: the newest untrashed file of the fixed name.
 * The Drive client is passed in and used as given.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences.drive;

import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.appdatapreferences.PreferencesIo;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.List;

/**
 * Reads the app's one settings file from the app-data folder of the user's Drive.
 */
public class DriveDownloader {
    static final String FOLDER = "appDataFolder";
    static final String FILE_NAME = "preferences.json";

    private final Drive drive;

    public DriveDownloader(Drive drive) {
        this.drive = drive;
    }

    /**
     * The id of the newest settings file in the app-data folder, or null when there is none.
     */
    static String findFileId(Drive drive) throws IOException {
        // The query is limited to the app-data space and to untrashed files of the fixed name,
        // newest modification first, and only ids are fetched, so when several files share the
        // name, the first in the list is the newest.
        List<File> files = drive.files().list()
                .setSpaces(FOLDER)
                .setQ("name = '" + FILE_NAME + "' and trashed = false")
                .setOrderBy("modifiedTime desc")
                .setFields("files(id)")
                .execute()
                .getFiles();
        // Both a missing list and an empty one count as "no file".
        return (files == null || files.isEmpty()) ? null : files.get(0).getId();
    }

    /**
     * Returns the file's JSON, or null when the folder holds no settings file yet.
     */
    public String download() throws IOException {
        String fileId = findFileId(drive);
        if (fileId == null) {
            SbxLog.logDebug("SbxConsole.DriveDownloader", "[download] no remote preferences file.");
            return null;
        }
        // The file's media content is read as a stream and turned into text by
        // PreferencesIo.readStream; a failed request surfaces as an IOException to the caller.
        return PreferencesIo.readStream(drive.files().get(fileId).executeMediaAsInputStream());
    }
}
