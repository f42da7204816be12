// Stand-in for Google Play services' com.google.android.gms.drive.Metadata (play-services-drive, not served): the
// metadata of a file of the local Drive (see Drive).
package com.google.android.gms.drive;

public class Metadata {

    private final String m_title;
    private final DriveId m_driveId;
    private final String m_description;
    private final String m_mimeType;

    Metadata(String title, DriveId driveId, String description, String mimeType) {
        m_title = title;
        m_driveId = driveId;
        m_description = description;
        m_mimeType = mimeType;
    }

    public String getTitle() {
        return m_title;
    }

    public DriveId getDriveId() {
        return m_driveId;
    }

    public String getDescription() {
        return m_description;
    }

    public String getMimeType() {
        return m_mimeType;
    }
}
