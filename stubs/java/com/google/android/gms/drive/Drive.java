// Stand-in for Google Play services' com.google.android.gms.drive.Drive (play-services-drive, not served): Drive
// kept in a local folder per account, <files dir>/drive-standin/<account>/: the files of the app folder in
// appfolder/ (file name = title), their other metadata in metadata.properties, contents being written in
// contents/ until they are committed.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class Drive {

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    /** What an API call on a client that is not connected answers (CommonStatusCodes.API_NOT_CONNECTED). */
    static final Status NOT_CONNECTED = new Status(17, "GoogleApiClient is not connected");

    private Drive() {
    }

    static File accountDir(GoogleApiClient client) {
        String account = client.getAccountName() != null ? client.getAccountName() : "default";
        return new File(client.getContext().getFilesDir(), "drive-standin/" + account);
    }

    static File appFolderDir(GoogleApiClient client) {
        File dir = new File(accountDir(client), "appfolder");
        dir.mkdirs();
        return dir;
    }

    /** A new file for contents that do not yet belong to a Drive file: until createFile or commit. */
    static File newContentsFile(File accountDir) {
        File dir = new File(accountDir, "contents");
        dir.mkdirs();
        return new File(dir, UUID.randomUUID().toString());
    }

    private static File metadataFile(File file) {
        return new File(file.getParentFile().getParentFile(), "metadata.properties");
    }

    /** The metadata of a file of the app folder. */
    static synchronized Metadata metadataOf(File file) {
        Properties properties = load(metadataFile(file));
        return new Metadata(file.getName(), new DriveId(file), properties.getProperty(file.getName() + ".description"),
                properties.getProperty(file.getName() + ".mimeType"));
    }

    /** Stores the fields of changeSet (other than the title, which is the file's name) for file. */
    static synchronized void applyChangeSet(File file, MetadataChangeSet changeSet) throws IOException {
        File metadataFile = metadataFile(file);
        Properties properties = load(metadataFile);
        for (Map.Entry<String, String> field : changeSet.m_fields.entrySet()) {
            if (!"title".equals(field.getKey()) && field.getValue() != null) {
                properties.setProperty(file.getName() + "." + field.getKey(), field.getValue());
            }
        }
        OutputStream out = new FileOutputStream(metadataFile);
        try {
            properties.store(out, "Drive stand-in metadata");
        } finally {
            out.close();
        }
    }

    private static Properties load(File metadataFile) {
        Properties properties = new Properties();
        if (metadataFile.exists()) {
            try {
                InputStream in = new FileInputStream(metadataFile);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }
}
