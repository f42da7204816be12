// Stand-in for Google Play services' com.google.android.gms.drive.DriveFolder (play-services-drive, not served): a
// folder of the local Drive (see Drive); creates and lists its files.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

/**
 * Moves written contents into the folder to make a file; listing goes through DriveApi.list.
 */
public class DriveFolder {

    public static class DriveFileResult {
        private final Status m_status;
        private final DriveFile m_file;

        DriveFileResult(Status status, DriveFile file) {
            m_status = status;
            m_file = file;
        }

        public Status getStatus() {
            return m_status;
        }

        public DriveFile getDriveFile() {
            return m_file;
        }
    }

    private final File m_dir;

    DriveFolder(File dir) {
        m_dir = dir;
    }

    /** Makes the file titled as changeSet says, holding what was written to contents (from newDriveContents). */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        if (!client.isConnected()) {
            return new PendingResult<DriveFileResult>(new DriveFileResult(Drive.NOT_CONNECTED, null));
        }
        String title = changeSet.m_fields.get("title");
        File file = new File(m_dir, title != null ? title : "Untitled");
        try {
            contents.getParcelFileDescriptor().close();
            // An existing file with the same title is replaced, whereas Drive lets titles repeat
            // and keeps both files.
            if (!contents.m_file.renameTo(file)) {
                throw new IOException("could not create " + file);
            }
            Drive.applyChangeSet(file, changeSet);
            return new PendingResult<DriveFileResult>(new DriveFileResult(Status.RESULT_SUCCESS, new DriveFile(new DriveId(file))));
        } catch (IOException e) {
            return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(8, e.toString()), null));
        }
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        return DriveApi.list(client, m_dir, null);
    }
}
