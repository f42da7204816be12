// Stand-in for Google Play services' com.google.android.gms.drive.DriveId (play-services-drive, not served): the id
// of a file of the local Drive (see Drive), i.e. its path.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    final File m_file;

    DriveId(File file) {
        m_file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public String toString() {
        return "DriveId:" + m_file.getName();
    }
}
