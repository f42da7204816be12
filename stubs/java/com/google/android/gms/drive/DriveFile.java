// Stand-in for Google Play services' com.google.android.gms.drive.DriveFile (play-services-drive, not served): a
// file of the local Drive (see Drive): MODE_READ_WRITE opens the file itself (reads and writes share one descriptor,
// so one file position); MODE_WRITE_ONLY opens new contents that replace the file on commit.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

/**
 * Opens a local file as the contents a Drive file would download.
 */
public class DriveFile {

    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
    public static final int MODE_READ_WRITE = ParcelFileDescriptor.MODE_READ_WRITE;
    public static final int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId m_driveId;

    DriveFile(DriveId driveId) {
        m_driveId = driveId;
    }

    public DriveId getDriveId() {
        return m_driveId;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        if (!client.isConnected()) {
            return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(Drive.NOT_CONNECTED, null));
        }
        File file = m_driveId.m_file;
        try {
            if (!file.isFile()) {
                throw new IOException(file.getName() + " does not exist");
            }
            // The listener is called once, with the whole length as both counts, before the
            // contents are handed over, rather than as bytes arrive.
            if (listener != null) {
                listener.onProgress(file.length(), file.length());
            }
            File written = mode == MODE_WRITE_ONLY ? Drive.newContentsFile(file.getParentFile().getParentFile()) : file;
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(written, mode | ParcelFileDescriptor.MODE_CREATE);
            return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents(written, file, pfd)));
        } catch (IOException e) {
            return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(new Status(1502, e.toString()), null));
        }
    }
}
