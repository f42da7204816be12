// Stand-in for Google Play services' com.google.android.gms.drive.DriveContents (play-services-drive, not served):
// an opened file of the local Drive (see Drive), or new contents; commit puts what was written in place and stores
// the metadata.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveContents {

    /** Where the bytes are written: the Drive file itself (read-write) or a file in contents/. */
    final File m_file;
    /** The Drive file these contents belong to; null for new contents. */
    private final File m_driveFile;
    private final ParcelFileDescriptor m_pfd;
    private OutputStream m_outputStream;

    DriveContents(File file, File driveFile, ParcelFileDescriptor pfd) {
        m_file = file;
        m_driveFile = driveFile;
        m_pfd = pfd;
    }

    public ParcelFileDescriptor getParcelFileDescriptor() {
        return m_pfd;
    }

    public synchronized OutputStream getOutputStream() {
        if (m_outputStream == null) {
            m_outputStream = new FileOutputStream(m_pfd.getFileDescriptor());
        }
        return m_outputStream;
    }

    public DriveId getDriveId() {
        return new DriveId(m_driveFile);
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(Drive.NOT_CONNECTED);
        }
        try {
            m_pfd.getFileDescriptor().sync();
            if (!m_file.equals(m_driveFile) && !m_file.renameTo(m_driveFile)) {
                throw new IOException("could not replace " + m_driveFile);
            }
            if (changeSet != null) {
                Drive.applyChangeSet(m_driveFile, changeSet);
            }
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        } catch (IOException e) {
            return new PendingResult<Status>(new Status(8, e.toString()));
        }
    }

    @Override
    public String toString() {
        return "DriveContents:" + (m_driveFile != null ? m_driveFile : m_file).getName();
    }
}
