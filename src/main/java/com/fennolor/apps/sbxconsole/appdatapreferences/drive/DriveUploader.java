/*
 * Stores the settings JSON in the Drive app-data space. It uses the same file lookup as
 * DriveDownloader, so it updates exactly the file a later download will read, or creates that file
 * the first time.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences.drive;

import com.fennolor.apps.sbxconsole.SbxLog;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Collections;

/**
 * Writes the app's one settings file into the app-data folder of the user's Drive: the file is
 * replaced when it exists and created otherwise.
 */
public class DriveUploader {
    private final Drive drive;

    public DriveUploader(Drive drive) {
        this.drive = drive;
    }

    public void upload(String json) throws IOException {
        ByteArrayContent content = ByteArrayContent.fromString("application/json", json);
        // A null id means no untrashed settings file exists yet, so a new one is created with the
        // app-data folder as its parent.
        String fileId = DriveDownloader.findFileId(drive);
        if (fileId == null) {
            SbxLog.logDebug("SbxConsole.DriveUploader", "[upload] creating the remote preferences file.");
            File metadata = new File()
                    .setName(DriveDownloader.FILE_NAME)
                    .setParents(Collections.singletonList(DriveDownloader.FOLDER));
            Drive.Files.Create create = drive.files().create(metadata, content).setFields("id");
            // the file is small: one multipart request instead of a resumable session
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            create.execute();
        } else {
            // An empty File as metadata leaves the name and parents as they are and replaces only
            // the content.
            Drive.Files.Update update = drive.files().update(fileId, new File(), content);
            update.getMediaHttpUploader().setDirectUploadEnabled(true);
            update.execute();
        }
    }
}
