// Stand-in for Google Play services' com.google.android.gms.drive.DriveApi (play-services-drive, not served): new
// contents, the app folder, queries and sync over the local folder described in Drive.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers the Play services calls from the local folder through a PendingResult that is already
 * complete, so a callback runs on the main thread without waiting on a network.
 */
public class DriveApi {

    public static class DriveContentsResult {
        private final Status m_status;
        private final DriveContents m_contents;

        DriveContentsResult(Status status, DriveContents contents) {
            m_status = status;
            m_contents = contents;
        }

        public Status getStatus() {
            return m_status;
        }

        public DriveContents getDriveContents() {
            return m_contents;
        }
    }

    public static class MetadataBufferResult {
        private final Status m_status;
        private final MetadataBuffer m_buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            m_status = status;
            m_buffer = buffer;
        }

        public Status getStatus() {
            return m_status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return m_buffer;
        }
    }

    DriveApi() {
    }

    /** Empty contents for a file createFile will make. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult<DriveContentsResult>(new DriveContentsResult(Drive.NOT_CONNECTED, null));
        }
        try {
            File file = Drive.newContentsFile(Drive.accountDir(client));
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            return new PendingResult<DriveContentsResult>(new DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents(file, null, pfd)));
        } catch (IOException e) {
            return new PendingResult<DriveContentsResult>(new DriveContentsResult(new Status(8, e.toString()), null));
        }
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(Drive.appFolderDir(client));
    }

    /** The files of the app folder that match query. */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        // Unlike Play services, whose query reaches every Drive file the app may see, this one
        // looks only in the app folder.
        return list(client, Drive.appFolderDir(client), query);
    }

    /** The local folder is the store itself, so there is nothing to fetch: a connected client syncs at once. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<Status>(client.isConnected() ? Status.RESULT_SUCCESS : Drive.NOT_CONNECTED);
    }

    static PendingResult<MetadataBufferResult> list(GoogleApiClient client, File dir, Query query) {
        if (!client.isConnected()) {
            return new PendingResult<MetadataBufferResult>(new MetadataBufferResult(Drive.NOT_CONNECTED, null));
        }
        File[] files = dir.listFiles();
        Arrays.sort(files);
        List<Metadata> entries = new ArrayList<Metadata>();
        for (File file : files) {
            if (file.isFile() && (query == null || query.matches(Drive.metadataOf(file)))) {
                entries.add(Drive.metadataOf(file));
            }
        }
        return new PendingResult<MetadataBufferResult>(new MetadataBufferResult(Status.RESULT_SUCCESS, new MetadataBuffer(entries)));
    }
}
