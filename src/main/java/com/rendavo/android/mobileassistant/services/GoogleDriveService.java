/*
 * Keeps five encrypted text files in the Drive app folder (accounts, settings, favorites, history
 * and billing references) in step with the local managers, and can also read or store a
 * certificate subject string in its own file. startSync asks Drive to sync, lists the folder,
 * creates each missing file and opens each one; the matching opened callback then merges cloud
 * records into local data and may upload local-only ones. The static add, edit and delete methods
 * put their target in static fields, list the folder again and rewrite the one file involved. List
 * records are encrypted through GoogleDriveAdapter and each ends with the "XxXx" separator.
 */
package com.rendavo.android.mobileassistant.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Query;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.BillingReference;
import com.rendavo.android.mobileassistant.models.BillingReferenceManager;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import daldario.log.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@Instrumented
public class GoogleDriveService extends Service {

    /**
     * Log tag used only by the billing reference and certificate-upload paths, which log through
     * android.util.Log. The other paths log through Logger with DEBUG_DRIVE_TAGS.
     */
    private static final String TAG ="drive-quickstart";

    /**
     * Handed out by onBind. It lets in-process clients reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Static, so the instance callbacks and the static add/edit/delete methods share one client.
     * Only getCertificate and startSync assign it. Each static entry point except the queueing in
     * addOldFavoriteToDrive and addOldHistoryToDrive does nothing on Drive while it is still null.
     */
    private static GoogleApiClient mGoogleApiClient;

    /**
     * Set by driveQueryCallback, either from the stored file's description or from getNewCert.
     * driveContentsCallback reads it when it builds the new file's metadata, so it must hold the
     * new value before writeCertToGoogleDrive runs.
     */
    private String mCertValue = "";

    /**
     * Serves both as the title searched for in getCertificate and as the title given to the file
     * created in driveContentsCallback, so a stored value is found by the next query.
     */
    private String mFileName = "cert.crt";

    /**
     * These five flags become true in childrenRetrievedCallback when a file with the matching
     * title is listed. Nothing in this class sets them back to false, so a file seen once is not
     * created again on later syncs by the same instance.
     */
    private boolean accountsCreated = false;
    private boolean settingsCreated = false;
    private boolean historyCreated = false;
    private boolean favoritesCreated = false;
    private boolean billingReferencesCreated = false;
    /**
     * Starts true. While it is true the opened callbacks do not upload local-only records, and the
     * favorites and billing paths instead delete local records that are absent from the cloud
     * file. setWasConnected is the only way to change it.
     */
    private boolean wasDriveConnected = true;

    /**
     * DriveIds are filled only from the folder listing in childrenRetrievedCallback. On the create
     * path the new file is opened through the create result, so these stay null, which the billing
     * and favorites opened callbacks check.
     */
    private DriveId accountsFile = null;
    private DriveId settingsFile = null;
    private DriveId historyFile = null;
    private DriveId favoritesFile = null;
    private DriveId billingReferencesFile = null;

    private static final String className = GoogleDriveService.class.getSimpleName();

    /**
     * Tag sets passed to Logger. The INFO set is used only by editAccountInDrive and
     * deleteAccountInDrive, the DEBUG set everywhere else that uses Logger.
     */
    private static final String[] DEBUG_DRIVE_TAGS = new String[] { className, "mm.googleDrive.debug", "mm.debug" };
    private static final String[] INFO_DRIVE_TAGS = new String[] { className, "mm.googleDrive.info", "mm.info" };

    /**
     * Binder for in-process clients. getService returns this running instance, on which a client
     * then calls getCertificate or startSync to set the shared client and start work.
     */
    public class LocalBinder extends Binder {
        public GoogleDriveService getService() {
            return GoogleDriveService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder object is returned for every bind, so all clients reach the same
        // instance and share its flags and DriveIds.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Stores the client in the shared static field and queries Drive for files whose title equals
     * mFileName. driveQueryCallback handles the answer, and a failed query leads to fetching and
     * uploading a fresh value.
     */
    public void getCertificate(GoogleApiClient googleApiClient){
        mGoogleApiClient = googleApiClient;
        Query query = new Query.Builder()
                .addFilter(com.google.android.gms.drive.query.Filters.eq(com.google.android.gms.drive.query.SearchableField.TITLE, mFileName)).build();
        Drive.DriveApi.query(mGoogleApiClient, query)
                .setResultCallback(driveQueryCallback);
    }

    /**
     * Returns the subject of the last certificate the server presents on a TLS connection to a
     * fixed host. On any exception it returns the exception message instead, so the caller always
     * gets a string to show and store.
     */
    private String getNewCert(){
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // KeyStore.load(null, null) creates an empty store, and the trust manager factory is
            // then initialized from that empty store rather than from the system default.
            KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            localTrustStore.load(null, null);
            tmf.init(localTrustStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            // SSLContext.setDefault changes the process-wide default context, so any later code
            // that asks SSLContext for its default gets this one as well.
            SSLContext.setDefault(ctx);
            URL url = new URL("https://github.com");
            HttpsURLConnection connection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
            // getResponseCode sends the request and completes the handshake. getServerCertificates
            // below needs an established connection and throws IllegalStateException if called
            // before one exists.
            Log.d("CERT_PINNING", String.valueOf(connection.getResponseCode()));

            Certificate[] certs = connection.getServerCertificates();
            String returnString = "";
            // Each pass overwrites returnString, so only the last certificate's subject survives.
            // For a chain of three certificates the result is the third one's subject, while all
            // three have their type and expiry logged.
            for (Certificate cert : certs) {
                returnString = ((X509Certificate)cert).getSubjectDN().toString();
                Log.d("CERT_PINNING", cert.getType());
                Log.d("CERT_PINNING",((X509Certificate)cert).getNotAfter().toString());
            }

            connection.disconnect();
            return returnString;
        } catch (Exception e) {
            // The returned message becomes mCertValue in driveQueryCallback and is then shown and
            // uploaded like a real subject string.
            Log.e("CERT_PINNING",e.getMessage());
            return e.getMessage();
        }
    }

    private void writeCertToGoogleDrive(){
        // Requests empty contents; driveContentsCallback then creates the certificate file from
        // them. The value travels in metadata, not in the contents, so mCertValue must be set
        // before this call.
        Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(driveContentsCallback);
    }

    /**
     * Only the last entry's getDescription() is returned. A successful listing with no entries gives "".
     */
    private String getDriveCert(final DriveApi.MetadataBufferResult result){
        String certValue = "";
        for (Metadata metadata : result.getMetadataBuffer()) {
            certValue = metadata.getDescription();
        }
        return certValue;
    }

    /**
     * Builds the certificate file's metadata from mCertValue. The value goes into both the
     * description and the indexable text while the file body stays empty, which is why
     * getDriveCert reads getDescription rather than the contents.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.d("DRIVE","Error while trying to create new file contents");
                        return;
                    }
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(mFileName)
                            .setIndexableText(mCertValue)
                            .setDescription(mCertValue)
                            .setMimeType("text/plain")
                            .build();
                    // Creates the file in the app folder with the empty contents from the result.
                    // fileCallback reports success or failure with a toast.
                    Drive.DriveApi.getAppFolder(mGoogleApiClient).createFile(mGoogleApiClient, changeSet, result.getDriveContents())
                            .setResultCallback(fileCallback);
                }
            };

    /**
     * Final step of the certificate upload. It only reports the outcome, showing the new DriveId
     * on success.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> fileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        showMessage("Error while trying to create the file");
                        return;
                    }
                    showMessage("Created a file in App Folder: "
                            + result.getDriveFile().getDriveId());
                }
            };

    /**
     * A successful query is used as is, even when it matched no file and getDriveCert returns "".
     * A new value is fetched and uploaded only when result.getStatus().isSuccess() is false.
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> driveQueryCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (result.getStatus().isSuccess()){
                mCertValue = getDriveCert(result);
                showMessage(mCertValue);
            }else {
                // getNewCert runs synchronously here and must assign mCertValue before
                // writeCertToGoogleDrive, because driveContentsCallback reads the field later to
                // fill the metadata.
                mCertValue = getNewCert();
                showMessage(mCertValue);
                writeCertToGoogleDrive();
            }

        }
    };

    public void showMessage(String message) {
        // Shows a long toast using this service as the context. It is used for certificate values
        // and certificate file results.
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }

    /**
     * Starting point of the full merge. The client is stored in the static field, so the static
     * add, edit and delete methods can work only after this call or getCertificate. The sync
     * result goes to syncCallback.
     */
    public void startSync(GoogleApiClient googleApiClient){
        mGoogleApiClient = googleApiClient;
        Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(syncCallback);
    }

    /**
     * On failure it broadcasts the no-download action with status "-1" and stops. On success it
     * lists the app folder's children, and childrenRetrievedCallback does the per-file work.
     */
    private final ResultCallback<Status> syncCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            if (!status.isSuccess()) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to sync files");
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to sync files --> "+status.getStatus().getStatusMessage());
                Intent intent = new Intent("com.rendavo.android.mobileassistant.account_no_download");
                intent.putExtra("com.rendavo.android.mobileassistant.account_download_status", "-1");
                m_localBroadcastManager.sendBroadcast(intent);
                return;
            }
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "files synced: "+status.isSuccess());
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient)
                    .setResultCallback(childrenRetrievedCallback);
        }
    };

    /**
     * Scans the app folder once, records which of the five files exist and their DriveIds, then
     * handles each file on its own. A missing file is created through its contents callback and
     * then opened, and an existing one is opened directly. None of the five waits for another, so
     * their opened callbacks can arrive in any order.
     */
    ResultCallback<DriveApi.MetadataBufferResult> childrenRetrievedCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                // Handle error
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while retrieving files");
                return;
            }
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Successfully listed files --> "+result.getMetadataBuffer().toString());
            Iterator<Metadata> iterator = result.getMetadataBuffer().iterator();
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Metadata metadata = iterator.next();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getTitle());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getMimeType());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getDriveId());
                    // Titles must match exactly. If two files carry the same title, the one listed
                    // last supplies the DriveId.
                    if (metadata.getTitle().equals("accounts.txt")) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "accounts.txt exists");
                        accountsCreated = true;
                        accountsFile = metadata.getDriveId();
                    }
                    if (metadata.getTitle().equals("settings.txt")) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "settings.txt exists");
                        settingsCreated = true;
                        settingsFile = metadata.getDriveId();
                        // GoogleDriveAdapter's filesComplete flag is set here during the scan,
                        // before any open is issued below. The settings, accounts and favorites
                        // opened callbacks read it to decide on broadcasts and local deletes. A
                        // sync without settings.txt in the folder leaves the flag as it was.
                        GoogleDriveAdapter.getInstance().setFilesComplete(true);
                    }
                    if (metadata.getTitle().equals("favorites.txt")) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorites.txt exists");
                        favoritesCreated = true;
                        favoritesFile = metadata.getDriveId();
                    }
                    if (metadata.getTitle().equals("history.txt")) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history.txt exists");
                        historyCreated = true;
                        historyFile = metadata.getDriveId();
                    }
                    if (metadata.getTitle().equals("billingReferences.txt")) {
                        Log.i(TAG, "billingReferences.txt exists");
                        billingReferencesCreated = true;
                        billingReferencesFile = metadata.getDriveId();
                    }
                }
            }

            // Because the created flags stay true across syncs, the else branch also runs on later
            // startSync calls, using the DriveId recorded then or refreshed by this scan.
            if (!accountsCreated) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "creating accounts");
                Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(accountsContentsCallback);
            } else if (accountsFile != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching accounts");
                DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching accounts progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                // Every open whose callback reads the file before writing to it uses this same
                // mode value. The edit and settings paths that only rewrite a file use DriveFile.MODE_WRITE_ONLY
                // instead.
                accountsFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(accountsOpenedCallback);
            }

            if (!settingsCreated) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "creating settings");
                Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(settingsContentsCallback);
            } else if (settingsFile != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching settings");
                DriveFile.DownloadProgressListener progressListener2 = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching settings progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                settingsFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener2).setResultCallback(settingsOpenedCallback);
            }

            if (!favoritesCreated) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "creating favorites");
                Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(favoritesContentsCallback);
            } else if (favoritesFile != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching favorites");
                DriveFile.DownloadProgressListener progressListener3 = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching favorites progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                favoritesFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener3).setResultCallback(favoritesOpenedCallback);
            }

            if (!historyCreated) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "creating history");
                Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(historyContentsCallback);
            } else if (historyFile != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching history");
                DriveFile.DownloadProgressListener progressListener4 = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching history progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                historyFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener4).setResultCallback(historyOpenedCallback);
            }

            if (!billingReferencesCreated) {
                Log.i(TAG, "creating billing references");
                Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(billingReferenceContentsCallback);
            } else if (billingReferencesFile != null) {
                Log.i(TAG, "fetching billing references");
                DriveFile.DownloadProgressListener progressListener5 = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Log.i(TAG, "fetching billing references progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                billingReferencesFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener5).setResultCallback(billingReferencesOpenedCallback);
            }

            // Released only after every DriveId has been copied out of the buffer. The metadata
            // objects are not used after this point.
            result.getMetadataBuffer().release();
        }
    };

    /**
     * Merges history.txt with local history. Local records missing from the file are queued for
     * upload, cloud records newer than three months are added locally, older ones are removed
     * through removeCloudHistories, and old local records are removed at the end. The work runs on
     * a new Thread, so this callback returns at once.
     */
    ResultCallback<DriveApi.DriveContentsResult> historyOpenedCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content --> " + contents);
            Thread thread =  new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Held final so the commit callback can close the descriptor after Drive
                        // reports the commit result.
                        final ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                        FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                        StringBuilder builder = new StringBuilder();
                        String input;
                        // readLine drops line breaks, so all lines are joined into one string and
                        // records are told apart only by the separator.
                        while ((input = reader.readLine()) != null) {
                            builder.append(input);

                        }
                        String contentsAsString = builder.toString();
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content --> "+contentsAsString);

                        TreeSet<ConferenceHistory> s = ConferenceProfileManager.getInstance().getHistory();
                        StringBuilder builder2 = new StringBuilder();
                        // A local record counts as already uploaded when its encrypted token plus
                        // separator appears in the file text. This works only if encryptString
                        // gives the same output for the same input every time.
                        for (ConferenceHistory ch : s){
                            String temp = GoogleDriveAdapter.getInstance().encryptString(ch.serialize("|"))+"XxXx";
                            if (contentsAsString.contains(temp))
                                continue;
                            builder2.append(temp);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content current local record --> "+builder2.toString());
                        }

                        // String.split drops trailing empty strings, so a file ending in the
                        // separator gives no empty last element. An empty file gives a single
                        // empty string, which the isEmpty check skips.
                        String[] histories = contentsAsString.split("XxXx");
                        TreeSet<ConferenceHistory> localHistories = ConferenceProfileManager.getInstance().getHistory();

                        List<ConferenceHistory> cloudHistories = new ArrayList<ConferenceHistory>();

                        java.util.Date today = new java.util.Date(System.currentTimeMillis());
                        Calendar calendarToday = Calendar.getInstance();
                        calendarToday.setTime(today);

                        for (String history : histories){
                            if (history.isEmpty()){
                                continue;
                            }
                            try {
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history --> "+history);
                                String h = GoogleDriveAdapter.getInstance().decryptString(history);
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history --> "+h);
                                // The decrypted text is split on "|" into fields for deserialize.
                                // A null result and records already present locally are both
                                // skipped.
                                ConferenceHistory o = ConferenceHistory.deserialize(GoogleDriveAdapter.enumerationSplit(h,"\\|"));
                                if (o == null || localHistories.contains(o)) {
                                    continue;
                                }
                                Date date = o.getStartDate();
                                java.util.Date aDate = new java.util.Date(date.getTime());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(aDate);
                                // The cutoff is the start date plus three months. A record that
                                // started two months ago has a cutoff one month ahead, so it is
                                // added locally. One that started four months ago has a cutoff one
                                // month back, so it is collected for removal.
                                calendar.add(Calendar.MONTH,3);
                                if (calendar.after(calendarToday)){
                                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding cloud history");
                                    try {
                                        long result = ConferenceProfileManager.getInstance().addHistory(o, false);
                                        if (result > 0) {
                                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "cloud history added");
                                        } else {
                                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "cloud history not added");
                                        }
                                    }catch(Exception c){
                                        c.printStackTrace();
                                    }
                                }else {
                                    try {
                                        cloudHistories.add(o);
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "cloud history not added --> too old will delete");
                                    } catch (Exception u) {
                                        u.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                // A record that fails to decrypt or parse is printed and skipped;
                                // the remaining records are still processed.
                                e.printStackTrace();
                            }
                        }

                        if (!cloudHistories.isEmpty()) {
                            ConferenceProfileManager.getInstance().removeCloudHistories(cloudHistories);
                            // The list is cleared so the local-cleanup pass below can reuse it for
                            // a separate removal.
                            cloudHistories.clear();
                        }

                        // builder2 holds only local records absent from the file, so an unchanged
                        // local set writes and commits nothing.
                        if (builder2.length() > 0) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "new history found to add");
                            // The read drains whatever the buffered reader left unread, so the
                            // shared file position sits at the end. The writer on the same
                            // descriptor then adds the new records after the existing ones instead
                            // of overwriting them.
                            byte buffer[] = new byte[fileInputStream.available()];
                            fileInputStream.read(buffer);

                            FileOutputStream fileOutputStream =
                                    new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                            Writer writer = new OutputStreamWriter(fileOutputStream);
                            writer.write(builder2.toString());

                            writer.flush();

                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setStarred(true)
                                    .setLastViewedByMeDate(new java.util.Date())
                                    .build();
                            // The commit runs asynchronously. Only on success does it request
                            // another sync, and the descriptor is closed in either case.
                            contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status result) {
                                    if (!result.getStatus().isSuccess()) {
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing history");
                                    }else {
                                        Drive.DriveApi.requestSync(mGoogleApiClient);
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history committed");
                                    }
                                    try {
                                        parcelFileDescriptor.close();
                                    } catch (Exception c) {
                                        c.printStackTrace();
                                    }
                                }
                            });
                        }else{
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "no history to add");
                        }

                        // Fetches the local set again, so records just added from the cloud are
                        // checked too. This pass runs right after the commit is requested, without
                        // waiting for its result.
                        TreeSet<ConferenceHistory> s2 = ConferenceProfileManager.getInstance().getHistory();

                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "checking local history for old data");
                        for (ConferenceHistory ch : s2){
                            Date date = ch.getStartDate();
                            java.util.Date aDate = new java.util.Date(date.getTime());
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(aDate);
                            calendar.add(Calendar.MONTH,3);

                            // Local records whose start date plus three months falls before now
                            // are removed through removeLocalHistories. A cutoff exactly equal to
                            // now is kept here, while the cloud loop above treats that same case
                            // as too old.
                            if (calendar.before(calendarToday)){
                                cloudHistories.add(ch);
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "delete local history --> {0}", ch.getStartDate().toString());
                            }else{
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "keep local history --> {0}", ch.getStartDate().toString());
                            }
                        }

                        if (!cloudHistories.isEmpty()) {
                            ConferenceProfileManager.getInstance().removeLocalHistories(cloudHistories);
                        }
                    } catch (Exception e) {
                        // Any exception in the thread ends the remaining steps and is only
                        // printed, so no broadcast is sent from this path.
                        e.printStackTrace();
                    }
                }
            });
            thread.start();

        }
    };

    /**
     * Handles settings.txt as one encrypted blob, not as separated records. Three cases exist: an
     * empty file with non-empty local info gets the local info uploaded; a non-empty file is
     * decrypted and merged into local info; an empty file and empty local info send the
     * no-download broadcast when filesComplete is set.
     */
    ResultCallback<DriveApi.DriveContentsResult> settingsOpenedCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,"fetched settings content --> "+contents);

            try{
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String contentsAsString = builder.toString();

                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched settings content --> "+contentsAsString);

                UserInfo info = UserManager.getInstance().getWholeUserInfo();

                StringBuilder stringBuilder = new StringBuilder();
                String infoToSerialize = info.serialize("|");
                // Emptiness is checked on the plain serialization, but the encrypted form is what
                // gets written.
                String finalInfoToSerialize = GoogleDriveAdapter.getInstance().encryptString(infoToSerialize);

                boolean filesComplete = GoogleDriveAdapter.getInstance().getFilesComplete();

                if (contentsAsString.isEmpty() && !infoToSerialize.isEmpty()){
                    stringBuilder.append(finalInfoToSerialize);
                }else if (!contentsAsString.isEmpty()) {
                    String h = GoogleDriveAdapter.getInstance().decryptString(contentsAsString);
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched settings content --> " + h);
                    // The cloud blob is decrypted, split on "|" and merged into local info by
                    // UserInfo.mergeUserInfo. When the file has content, local info is never
                    // written back from this callback.
                    UserInfo.mergeUserInfo(UserInfo.deserialize(GoogleDriveAdapter.enumerationSplit(h, "\\|")));
                    // The success broadcast goes out only when settings.txt was seen in the
                    // listing. On the create path the adapter's flag keeps whatever value it had
                    // before.
                    if (filesComplete) {
                        Intent intent = new Intent("com.rendavo.android.mobileassistant.account_download");
                        intent.putExtra("com.rendavo.android.mobileassistant.account_download_status", "1");
                        m_localBroadcastManager.sendBroadcast(intent);
                    }
                }else if(filesComplete){
                    Intent intent = new Intent("com.rendavo.android.mobileassistant.account_no_download");
                    intent.putExtra("com.rendavo.android.mobileassistant.account_download_status", "-1");
                    m_localBroadcastManager.sendBroadcast(intent);
                }

                // Only the empty-file case fills stringBuilder. Since the file is empty, the drain
                // read moves nothing and the write starts at its beginning.
                if (stringBuilder.length() > 0) {
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "updating remote user info");
                    byte[] buffer = new byte[fileInputStream.available()];
                    fileInputStream.read(buffer);
                    FileOutputStream fileOutputStream =
                            new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    Writer writer = new OutputStreamWriter(fileOutputStream);
                    writer.write(stringBuilder.toString());
                    writer.flush();
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setStarred(true)
                            .setLastViewedByMeDate(new java.util.Date())
                            .build();
                    contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.getStatus().isSuccess()) {
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing settings");
                            } else {
                                // A settings commit is followed by a sync whose failure
                                // syncOldCallback reports as a no-download broadcast.
                                Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(syncOldCallback);
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "settings committed");
                            }
                            try {
                                parcelFileDescriptor.close();
                            } catch (Exception c) {
                                c.printStackTrace();
                            }
                        }
                    });
                }else{
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "no settings to update");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Merges accounts.txt with local accounts. Each cloud record either updates the matching local
     * account or is added as a new one. Local accounts missing from the file are uploaded only
     * when wasDriveConnected is false, and the success broadcast is sent at the end when
     * filesComplete is set.
     */
    ResultCallback<DriveApi.DriveContentsResult> accountsOpenedCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,"fetched accounts content --> "+contents);

            try{
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String contentsAsString = builder.toString();

                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched accounts content --> "+contentsAsString);

                TreeSet<RendavoAccount> accounts = AccountManager.getInstance().getAccounts();

                StringBuilder stringBuilder = new StringBuilder();

                for (RendavoAccount o : accounts){
                    // The cloud copy is serialized without the PIN, so PINs are not written to
                    // Drive. The contains test against an empty file text is always false here,
                    // since temp is never empty.
                    String account = o.serializeNoPin("|");
                    String temp = GoogleDriveAdapter.getInstance().encryptString(account)+"XxXx";
                    if (contentsAsString.contains(temp) && !contentsAsString.isEmpty()) {
                        continue;
                    }
                    stringBuilder.append(temp);
                }

                String rawAccounts[] = contentsAsString.split("XxXx");

                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched accounts content --> "+rawAccounts.toString());

                for (String rawAccount : rawAccounts){
                    // A record that begins with "|" has that one character stripped before
                    // decryption. For example "|ABC" becomes "ABC"; only the first occurrence is
                    // removed.
                    if (rawAccount.startsWith("|")){
                        rawAccount = rawAccount.replaceFirst("\\|","");
                    }
                    if (rawAccount.isEmpty()){
                        continue;
                    }
                    try{
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "account --> "+rawAccount);
                        String s = GoogleDriveAdapter.getInstance().decryptString(rawAccount);
                        // deserializeNoPin is given a one-element boolean array as an output slot.
                        // Its value is not read here.
                        boolean [] udid = new boolean[1];
                        RendavoAccount o = RendavoAccount.deserializeNoPin(GoogleDriveAdapter.enumerationSplit(s,"\\|"), udid);
                        // contains uses the TreeSet's ordering. When it is true,
                        // tailSet(o).first() is the local element that compares equal, from which
                        // the ID and PIN are copied onto the cloud record before the edit.
                        if (o.getConferenceID() != null && accounts.contains(o)){
                            RendavoAccount localAccount = accounts.tailSet(o).first();
                            o.setID(localAccount.getID());
                            o.setPin(localAccount.getPin());
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "editting local");
                            boolean success = AccountManager.getInstance().editLocalAccount(o);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "edit success {0}", success);
                        }else if (o.getConferenceID() != null){
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding new");
                            long id = AccountManager.getInstance().addLocalAccount(o);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "add id {0}", id);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Local-only accounts go up only when wasDriveConnected is false; the write
                // appends after the existing records, as in the history path.
                if (!wasDriveConnected) {
                    if (stringBuilder.length() > 0) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "new accounts found to add");
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched local accounts content --> "+stringBuilder.toString());
                        byte buffer[] = new byte[fileInputStream.available()];
                        fileInputStream.read(buffer);
                        FileOutputStream fileOutputStream =
                                new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                        Writer writer = new OutputStreamWriter(fileOutputStream);
                        writer.write(stringBuilder.toString());

                        writer.flush();

                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setStarred(true)
                                .setLastViewedByMeDate(new java.util.Date())
                                .build();
                        contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                                if (!result.getStatus().isSuccess()) {
                                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing accounts");
                                }else {
                                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "accounts committed");
                                }
                                try {
                                    parcelFileDescriptor.close();
                                } catch (Exception c) {
                                    c.printStackTrace();
                                }
                            }
                        });
                    }else{
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "no accounts to add");
                    }
                }else{
                    boolean filesComplete = GoogleDriveAdapter.getInstance().getFilesComplete();
                    if (accountsFile != null && filesComplete) {
                        TreeSet<RendavoAccount> s2 = AccountManager.getInstance().getAccounts();

                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "checking local accounts for cloud deletes");
                        for (RendavoAccount o : s2) {
                            String account = o.serializeNoPin("|");
                            String temp = GoogleDriveAdapter.getInstance().encryptString(account) + "XxXx";
                        }
                    }
                }
                // Sent after the merge whichever branch ran, so listeners hear of a completed
                // download once the cloud accounts are in local storage.
                if (GoogleDriveAdapter.getInstance().getFilesComplete()) {
                    Intent intent = new Intent("com.rendavo.android.mobileassistant.account_download");
                    intent.putExtra("com.rendavo.android.mobileassistant.account_download_status", "1");
                    m_localBroadcastManager.sendBroadcast(intent);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Merges favorites.txt with local conference profiles in the same shape as the accounts path.
     * Cloud records are passed through internLocalProfile and edited locally. Local-only profiles
     * are uploaded when wasDriveConnected is false; otherwise local profiles absent from the file
     * are deleted.
     */
    ResultCallback<DriveApi.DriveContentsResult> favoritesOpenedCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();
            try {
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String contentsAsString = builder.toString();
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,"fetched favorites content --> "+contentsAsString);

                TreeMap<String, TreeSet<ConferenceProfile>> profiles = ConferenceProfileManager.getInstance().getProfiles(null);
                StringBuilder builder2 = new StringBuilder();
                // Local profiles are grouped in a map of sets, and every profile in every group is
                // checked against the file text.
                for (TreeSet<ConferenceProfile> profileSet : profiles.values()) {
                    for (ConferenceProfile prof : profileSet) {
                        String temp = GoogleDriveAdapter.getInstance().encryptString(prof.serialize("|"))+"XxXx";
                        if (contentsAsString.contains(temp) && !contentsAsString.isEmpty()) {
                            continue;
                        }
                        builder2.append(temp);
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorite --> "+builder2.toString());
                    }
                }

                String favorites [] = contentsAsString.split("XxXx");
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,"fetched favorites content --> "+favorites.toString());

                for (String favorite : favorites){
                    if (favorite.isEmpty()){
                        continue;
                    }
                    try{
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorite --> "+favorite);
                        String h = GoogleDriveAdapter.getInstance().decryptString(favorite);
                        ConferenceProfile o = ConferenceProfile.deserialize(GoogleDriveAdapter.enumerationSplit(h,"\\|"));
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorite --> "+h);
                        String name = o.getName().toString();
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "ProfileChangeObserver - Looking up name: {0} ref = {1}", name, o);
                        // internLocalProfile returns the local counterpart for the cloud record,
                        // and a null result skips it. When the counterpart is a different object,
                        // its ID is copied onto the cloud record before editLocalProfile is called
                        // with both.
                        ConferenceProfile p = ConferenceProfileManager.getInstance().internLocalProfile(o);
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "ProfileChangeObserver - Interned: {0}", p);
                        if (p != null) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "ProfileChangeObserver - self id {0} other id {1}", o.getID(), p.getID());
                            if (p != o) {
                                o.setID(p.getID());
                            }
                            boolean success = ConferenceProfileManager.getInstance().editLocalProfile(o, p);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "ProfileChangeObserver - success {0}", success);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                if (!wasDriveConnected) {
                    if (builder2.length() > 0) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "new favorites found to add");
                        byte buffer[] = new byte[fileInputStream.available()];
                        fileInputStream.read(buffer);

                        FileOutputStream fileOutputStream =
                                new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                        Writer writer = new OutputStreamWriter(fileOutputStream);
                        writer.write(builder2.toString());

                        writer.flush();

                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setStarred(true)
                                .setLastViewedByMeDate(new java.util.Date())
                                .build();
                        contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                                if (!result.getStatus().isSuccess()) {
                                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing favorites");
                                }else {
                                    Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(syncOldCallback);
                                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorites committed");
                                }
                                try {
                                    parcelFileDescriptor.close();
                                } catch (Exception c) {
                                    c.printStackTrace();
                                }
                            }
                        });
                    }else{
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "no favorites to add");
                    }
                }else{
                    boolean filesComplete = GoogleDriveAdapter.getInstance().getFilesComplete();
                    // The delete pass needs both the favorites DriveId from the listing and the
                    // filesComplete flag. After the create path the DriveId is still null, so no
                    // deletes happen then.
                    if (favoritesFile != null && filesComplete) {
                        TreeMap<String, TreeSet<ConferenceProfile>> s2 = ConferenceProfileManager.getInstance().getProfiles(null);

                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "checking local for cloud deletes");
                        for (TreeSet<ConferenceProfile> set : s2.values()){
                            for (ConferenceProfile prof : set) {
                                String temp = GoogleDriveAdapter.getInstance().encryptString(prof.serialize("|")) + "XxXx";
                                // Any local profile whose token is not in the file is removed.
                                // With an empty file the condition holds for every profile, so all
                                // local favorites are deleted.
                                if (!contentsAsString.contains(temp) || contentsAsString.isEmpty()) {
                                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "deleting local favorite --> {0}", prof.getAccountID());
                                    ConferenceProfileManager.getInstance().removeProfile(prof);
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Merges billingReferences.txt with the local billing references. Cloud records update
     * matching local ones or are added. The later upload or delete step runs only when
     * billingReferencesFile was set by the folder listing.
     */
    ResultCallback<DriveApi.DriveContentsResult> billingReferencesOpenedCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();
            Log.i(TAG, "fetched billing references content --> " + contents);

            try {
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String contentsAsString = builder.toString();
                Log.i(TAG, "fetched billing references content --> " + contentsAsString);

                // The manager is taken from a freshly constructed RendavoAccount and used for
                // every read, add, edit and remove in this callback.
                BillingReferenceManager billingReferenceManager = (new RendavoAccount()).getBillingReferenceManager();
                TreeSet<BillingReference> billingReferences = billingReferenceManager.getBillingReferences();
                StringBuilder builder2 = new StringBuilder();
                String tmpEncoded;
                for (BillingReference o : billingReferences) {
                    tmpEncoded = GoogleDriveAdapter.getInstance().encryptString(o.serialize("|"))+"XxXx";
                    if (contentsAsString.contains(tmpEncoded)) {
                        continue;
                    }
                    builder2.append(tmpEncoded);
                }

                String[] fetchedBillingReferences = contentsAsString.split("XxXx");
                Log.i(TAG, "fetched billing references content --> " + fetchedBillingReferences.toString());

                BillingReference billingReference;
                for (String encodedBillingReference : fetchedBillingReferences) {
                    if (encodedBillingReference.startsWith("|")) {
                        encodedBillingReference = encodedBillingReference.replaceFirst("\\|", "");
                    }
                    if (encodedBillingReference.isEmpty()) {
                        continue;
                    }
                    try {
                        Log.i(TAG, "billing reference --> " + encodedBillingReference);
                        billingReference = BillingReference.deserialize(GoogleDriveAdapter.enumerationSplit(GoogleDriveAdapter.getInstance().decryptString(encodedBillingReference), "\\|"));
                        // For a cloud record that matches a local one, the local reference code,
                        // name and ID replace the cloud values, so only the remaining fields come
                        // from the cloud before editBillingReference runs.
                        if (billingReferences.contains(billingReference)) {
                            BillingReference localReference = billingReferences.tailSet(billingReference).first();
                            billingReference.setReferenceCode(localReference.getReferenceCode());
                            billingReference.setName(localReference.getName());
                            billingReference.setID(localReference.getID());

                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "editing local");
                            boolean success = billingReferenceManager.editBillingReference(billingReference, false);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "edit success {0}", success);
                        } else {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding new");
                            long id = billingReferenceManager.addBillingReference(billingReference, false);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "add id {0}", id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // When the file was just created through billingReferenceFileCallback,
                // billingReferencesFile is still null, so neither the upload nor the delete pass
                // runs on that first open.
                if (billingReferencesFile != null) {
                    if (!wasDriveConnected) {
                        if (builder2.length() > 0) {
                            Log.i(TAG, "new billing references found to add");
                            byte buffer[] = new byte[fileInputStream.available()];
                            fileInputStream.read(buffer);

                            FileOutputStream fileOutputStream =
                                    new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                            Writer writer = new OutputStreamWriter(fileOutputStream);
                            writer.write(builder2.toString());

                            writer.flush();

                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setStarred(true)
                                    .setLastViewedByMeDate(new java.util.Date())
                                    .build();
                            contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status result) {
                                    if (!result.getStatus().isSuccess()) {
                                        Log.i(TAG, "Problem while committing billing references");
                                    } else {
                                        Log.i(TAG, "billing references committed");
                                    }
                                    try {
                                        parcelFileDescriptor.close();
                                    } catch (Exception c) {
                                        c.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Log.i(TAG, "no billing references to add");
                        }
                    } else {
                        TreeSet<BillingReference> billingReferences2 = billingReferenceManager.getBillingReferences();
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "checking local billing references for cloud deletes");
                        for (BillingReference o : billingReferences2) {
                            tmpEncoded = GoogleDriveAdapter.getInstance().encryptString(o.serialize("|")) + "XxXx";
                            // Local references absent from the file are removed by ID. An empty
                            // file removes all of them.
                            if (!contentsAsString.contains(tmpEncoded) || contentsAsString.isEmpty()) {
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "deleting local --> {0}", o.getID());
                                billingReferenceManager.removeBillingReference(o.getID(), false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Creates accounts.txt in the app folder with empty contents, a plain text type and a star.
     * accountFileCallback then opens it so the accounts merge runs against an empty file.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> accountsContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create new account file");
                        return;
                    }
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("accounts.txt")
                            .setMimeType("text/plain")
                            .setStarred(true)
                            .build();
                    Drive.DriveApi.getAppFolder(mGoogleApiClient).createFile(mGoogleApiClient, changeSet, result.getDriveContents())
                            .setResultCallback(accountFileCallback);
                }
            };

    /**
     * Same creation step for settings.txt. Opening the new empty file lets settingsOpenedCallback
     * upload local info when there is any.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> settingsContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create new settings file");
                        return;
                    }
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("settings.txt")
                            .setMimeType("text/plain")
                            .setStarred(true)
                            .build();
                    Drive.DriveApi.getAppFolder(mGoogleApiClient).createFile(mGoogleApiClient, changeSet, result.getDriveContents())
                            .setResultCallback(settingsFileCallback);
                }
            };

    /**
     * Same creation step for history.txt. The empty file makes every local history record count as
     * missing, so all of them are queued for upload.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> historyContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create new history file");
                        return;
                    }
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("history.txt")
                            .setMimeType("text/plain")
                            .setStarred(true)
                            .build();
                    Drive.DriveApi.getAppFolder(mGoogleApiClient).createFile(mGoogleApiClient, changeSet, result.getDriveContents())
                            .setResultCallback(historyFileCallback);
                }
            };
    /**
     * Same creation step for favorites.txt. Whether local profiles are uploaded still depends on
     * wasDriveConnected in favoritesOpenedCallback.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> favoritesContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create new favorites file");
                        return;
                    }
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("favorites.txt")
                            .setMimeType("text/plain")
                            .setStarred(true)
                            .build();
                    Drive.DriveApi.getAppFolder(mGoogleApiClient).createFile(mGoogleApiClient, changeSet, result.getDriveContents())
                            .setResultCallback(favoritesFileCallback);
                }
            };

    /**
     * Same creation step for billingReferences.txt. The open that follows merges nothing from the
     * cloud, since the file is empty.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> billingReferenceContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create new billing reference file");
                        return;
                    }
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("billingReferences.txt")
                            .setMimeType("text/plain")
                            .setStarred(true)
                            .build();
                    Drive.DriveApi.getAppFolder(mGoogleApiClient).createFile(mGoogleApiClient, changeSet, result.getDriveContents())
                            .setResultCallback(billingReferenceFileCallback);
                }
            };

    /**
     * Opens the new accounts file through the create result rather than a stored DriveId, then
     * runs the same accountsOpenedCallback as for an existing file. The accountsFile field stays
     * null on this path.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> accountFileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create the file --> "+result.getStatus().getStatusMessage());
                        return;
                    }
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Created a file in App Folder: "
                            + result.getDriveFile().getDriveId());

                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching accounts");
                    DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching accounts progress --> " + bytesDownloaded + " " + bytesExpected);
                        }
                    };
                    // Read-write mode, as for an existing file, so the opened callback can both
                    // read and append.
                    result.getDriveFile().open(mGoogleApiClient,
                            DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(accountsOpenedCallback);
                }
            };

    /**
     * Opens the new settings file and hands it to settingsOpenedCallback; the settingsFile field
     * is not set here.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> settingsFileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create the file --> "+result.getStatus().getStatusMessage());
                        return;
                    }
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Created a file in App Folder: "
                            + result.getDriveFile().getDriveId());

                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching settings");
                    DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching settings progress --> " + bytesDownloaded + " " + bytesExpected);
                        }
                    };
                    result.getDriveFile().open(mGoogleApiClient,
                            DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(settingsOpenedCallback);
                }
            };
    /**
     * Opens the new favorites file for favoritesOpenedCallback. Because favoritesFile stays null,
     * that callback's delete pass is skipped on this first open.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> favoritesFileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create the file --> "+result.getStatus().getStatusMessage());
                        return;
                    }
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Created a file in App Folder: "
                            + result.getDriveFile().getDriveId());

                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching favorites");
                    DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching favorites progress --> " + bytesDownloaded + " " + bytesExpected);
                        }
                    };
                    result.getDriveFile().open(mGoogleApiClient,
                            DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(favoritesOpenedCallback);
                }
            };

    /**
     * Opens the new history file for historyOpenedCallback. That callback does not check
     * historyFile, so its upload runs on this first open too.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> historyFileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to create the file --> "+result.getStatus().getStatusMessage());
                        return;
                    }
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Created a file in App Folder: "
                            + result.getDriveFile().getDriveId());

                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching history");
                    DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching history progress --> " + bytesDownloaded + " " + bytesExpected);
                        }
                    };
                    result.getDriveFile().open(mGoogleApiClient,
                            DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(historyOpenedCallback);
                }
            };

    /**
     * Opens the new billing references file for billingReferencesOpenedCallback, where the null
     * billingReferencesFile stops any upload or delete.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> billingReferenceFileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.i(TAG, "Error while trying to create the file --> " + result.getStatus().getStatusMessage());
                        return;
                    }
                    Log.i(TAG, "Created a file in App Folder: "
                            + result.getDriveFile().getDriveId());

                    Log.i(TAG, "fetching billingReferences");
                    DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) {
                            Log.i(TAG, "fetching billingReferences progress --> " + bytesDownloaded + " " + bytesExpected);
                        }
                    };
                    result.getDriveFile().open(mGoogleApiClient,
                            DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(billingReferencesOpenedCallback);
                }
            };

    /**
     * Sets wasDriveConnected, which decides whether the next opened callbacks upload local-only
     * records or, for favorites and billing, delete local ones.
     */
    public void setWasConnected(boolean isConnected){
        wasDriveConnected = isConnected;
    }

    /**
     * One flag shared by the account, billing, favorite and history flows. Each public method sets
     * it before listing the folder, and the callbacks read it only later, so a call made in
     * between changes what a pending callback sees.
     */
    private static boolean m_deleteMode = false;
    /**
     * Read by historyDeleteCallback only when m_historyToDelete is null; deleteHistoriesInDrive
     * sets both together.
     */
    private static List<ConferenceHistory> m_historiesToDelete;
    /**
     * Built once when the class loads, from AppClass.getInstance(), and used for every download
     * status broadcast.
     */
    private static LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
    /**
     * Target of addUserInfoToDrive, read later by settingsAddCallback.
     */
    private static UserInfo m_infoToAdd = null;

    /**
     * Targets for the account flows. accountsRetrievedCallback checks the edit target first, and
     * delete reuses it together with m_deleteMode.
     */
    private static RendavoAccount m_accountToAdd = null;
    private static RendavoAccount m_accountToEdit = null;

    /**
     * Targets for the billing flows, chosen in billingReferencesRetrievedCallback with the edit
     * target first.
     */
    private static BillingReference m_billingReferenceToAdd = null;
    private static BillingReference m_billingReferenceToEdit = null;

    private static ConferenceProfile m_profileToAdd = null;
    private static ConferenceProfile m_profileToEdit = null;

    private static ConferenceHistory m_historyToAdd = null;
    private static ConferenceHistory m_historyToDelete = null;
    /**
     * Queues filled by addOldHistoryToDrive and addOldFavoriteToDrive and emptied by the add
     * callbacks after each batch write.
     */
    private static ArrayList<ConferenceHistory> m_historiesToAdd = new ArrayList<ConferenceHistory>();
    private static ArrayList<ConferenceProfile> m_favoritesToAdd = new ArrayList<ConferenceProfile>();

    /**
     * Static so the static commit callbacks can pass it to requestSync. A failed sync sends the
     * no-download broadcast with status "-1"; success is only logged.
     */
    private static final ResultCallback<Status> syncOldCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            if (!status.isSuccess()) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to sync files");
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Error while trying to sync files --> "+status.getStatus().getStatusMessage());
                GoogleDriveAdapter.getInstance().getFilesComplete();
                Intent intent = new Intent("com.rendavo.android.mobileassistant.account_no_download");
                intent.putExtra("com.rendavo.android.mobileassistant.account_download_status", "-1");
                m_localBroadcastManager.sendBroadcast(intent);
                return;
            }
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "files synced: "+status.isSuccess());
        }
    };

    /**
     * Records the account to add, clears any edit target so the add callback is chosen, and lists
     * the app folder. Without a client nothing is recorded or sent.
     */
    public static void addAccountToDrive(RendavoAccount account){
        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding account in drive");
        if (mGoogleApiClient != null) {
            m_deleteMode = false;
            m_accountToAdd = account;
            m_accountToEdit = null;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(accountsRetrievedCallback);
        }
    }

    /**
     * Finds accounts.txt, picks the edit or add callback from the static targets, and opens the
     * file read-write for it. Its fields live on this single static object, so a DriveId found by
     * one listing stays set for later calls. Nothing is opened if the file has never been listed.
     */
    static ResultCallback<DriveApi.MetadataBufferResult> accountsRetrievedCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        ResultCallback theCallback = null;
        DriveId accountsFile = null;
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                // Handle error
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while retrieving files");
                return;
            }
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Successfully listed files --> "+result.getMetadataBuffer().toString());
            Iterator<Metadata> iterator = result.getMetadataBuffer().iterator();
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Metadata metadata = iterator.next();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getTitle());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getMimeType());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getDriveId());
                    if (metadata.getTitle().equals("accounts.txt")) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "accounts.txt exists");
                        accountsFile = metadata.getDriveId();
                    }
                }
            }

            // The edit target wins when both are set. A delete also sets the edit target, and
            // m_deleteMode tells the edit callback to drop the record instead of replacing it.
            if (m_accountToEdit != null){
                theCallback = accountsEditCallback;
            }else if (m_accountToAdd != null){
                theCallback = accountsAddCallback;
            }

            if (accountsFile != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching accounts");
                DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching accounts progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                accountsFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(theCallback);
            }

            result.getMetadataBuffer().release();
        }
    };

    /**
     * Rebuilds accounts.txt in memory: every record with a different owner ID is kept, and records
     * with the target's owner ID are replaced by the new token, or dropped in delete mode. The
     * file is then reopened write-only and the rebuilt text replaces its whole content.
     */
    static ResultCallback<DriveApi.DriveContentsResult> accountsEditCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();
            try{
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder1 = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder1.append(line);
                }


                String fetchedAccounts = builder1.toString();
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,"fetched accounts content for edit--> "+fetchedAccounts.toString());

                String preTempAccount = m_accountToEdit.serializeNoPin("|");
                String tempAccount = GoogleDriveAdapter.getInstance().encryptString(preTempAccount)+"XxXx";
                String eachPreAccount[] = fetchedAccounts.split("XxXx");
                StringBuilder stringBuilder = new StringBuilder();
                for (String acct : eachPreAccount) {
                    // An empty file splits into one empty string, so the edited record becomes the
                    // file's only entry. For non-empty text split drops trailing empties, so this
                    // case arises only for an empty file or a leading separator.
                    if (acct.isEmpty()) {
                        stringBuilder.append(tempAccount);
                        continue;
                    }
                    try{
                        String s = GoogleDriveAdapter.getInstance().decryptString(acct);
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "account --> "+s);
                        RendavoAccount ia = RendavoAccount.deserializeNoPin(GoogleDriveAdapter.enumerationSplit(s, "\\|"), new boolean[1]);
                        // Records are matched by owner ID. Each matching record adds one copy of
                        // the new token, so two matches give two copies.
                        if (!ia.getOwnerID().equals(m_accountToEdit.getOwnerID())) {
                            stringBuilder.append(GoogleDriveAdapter.getInstance().encryptString(s) + "XxXx");
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "keeping existing account --> " + s);
                        } else if (!m_deleteMode) {
                            stringBuilder.append(tempAccount);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding edited account --> " + tempAccount);
                        } else {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "not adding deleted account --> " + tempAccount);
                        }
                    } catch (Exception eee) {
                        // A record that fails to decrypt or parse is not appended and so is left
                        // out of the rewritten file.
                        eee.printStackTrace();
                    }
                }

                // Outside delete mode an empty result ends the flow without writing. In delete
                // mode it goes on, so deleting the only record writes an empty file.
                if (!m_deleteMode && stringBuilder.length() <= 0){
                    return;
                }

                // Reopening by the same DriveId in write-only mode gives fresh contents whose
                // output stream replaces the file's whole body, so the rebuilt list is all that
                // remains.
                contents.getDriveId().asDriveFile()
                        .open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY,
                                new DriveFile.DownloadProgressListener() {
                                    @Override
                                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching settings progress --> " + bytesDownloaded + " " + bytesExpected);
                                    }
                                }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            return;
                        }
                        final DriveContents contents = result.getDriveContents();
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,"fetched accounts content for edit--> "+contents);

                        try {

                            final OutputStream outputStream = contents.getOutputStream();
                            Writer writer = new OutputStreamWriter(outputStream);
                            writer.write(stringBuilder.toString());
                            writer.flush();

                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setStarred(true)
                                    .setLastViewedByMeDate(new java.util.Date())
                                    .build();
                            contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status result) {
                                    if (!result.getStatus().isSuccess()) {
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing accounts edit");
                                    }else {
                                        Drive.DriveApi.requestSync(mGoogleApiClient);
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "accounts edit committed");
                                    }
                                    try {
                                        // The output stream is closed only once the commit result
                                        // arrives, whatever the outcome.
                                        outputStream.close();
                                    } catch (Exception c) {
                                        c.printStackTrace();
                                    }
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Appends the pending account's encrypted token to accounts.txt unless that exact token is
     * already in the file, then commits and requests a sync.
     */
    static ResultCallback<DriveApi.DriveContentsResult> accountsAddCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            DriveContents contents = result.getDriveContents();
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched accounts content --> " + contents);
            try{
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String contentsAsString = builder.toString();
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,"fetched accounts content --> "+contentsAsString);

                String account = m_accountToAdd.serializeNoPin("|");
                String temp = GoogleDriveAdapter.getInstance().encryptString(account)+"XxXx";
                // An identical token means the same serialized account is already stored, so the
                // flow ends without a commit.
                if (contentsAsString.contains(temp) && !contentsAsString.isEmpty()) {
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "current account exists is file");
                    return;
                }
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding account to file");
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched accounts content length --> "+fileInputStream.available());
                // Drains the rest of the input so the shared file position sits at the end and the
                // write appends the new record.
                byte buffer[] = new byte[fileInputStream.available()];
                fileInputStream.read(buffer);

                FileOutputStream fileOutputStream =
                        new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                Writer writer = new OutputStreamWriter(fileOutputStream);
                writer.write(temp);

                writer.flush();

                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setStarred(true)
                        .setLastViewedByMeDate(new java.util.Date())
                        .build();
                contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status result) {
                        if (!result.getStatus().isSuccess()) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing accounts");
                        }else {
                            Drive.DriveApi.requestSync(mGoogleApiClient);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "accounts committed");
                        }
                        try {
                            parcelFileDescriptor.close();
                        } catch (Exception c) {
                            c.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    public static void editAccountInDrive(RendavoAccount account){
        // Records the edit target, clears the add target and resets delete mode before listing, so
        // accountsEditCallback replaces the record with the same owner ID.
        Logger.defaultLogger.log(INFO_DRIVE_TAGS, "editing account in drive");
        if (mGoogleApiClient != null) {
            m_deleteMode = false;
            m_accountToEdit = account;
            m_accountToAdd = null;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(accountsRetrievedCallback);
        }
    }

    public static void deleteAccountInDrive(RendavoAccount account){
        // Reuses the edit target with delete mode on. The add target is left as it is, but the
        // edit target takes priority in accountsRetrievedCallback.
        if (mGoogleApiClient != null) {
            Logger.defaultLogger.log(INFO_DRIVE_TAGS, "deleting account in drive");
            m_deleteMode = true;
            m_accountToEdit = account;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(accountsRetrievedCallback);
        }
    }

    //Billing reference
    public static void addBillingReferenceToDrive(BillingReference billingReference) {
        // The target is stored before the client check, unlike the account methods, so it is set
        // even when no listing is sent.
        Log.i(TAG, "adding billing reference in drive");
        m_billingReferenceToAdd = billingReference;
        m_billingReferenceToEdit = null;
        if (mGoogleApiClient != null) {
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(billingReferencesRetrievedCallback);
        }
    }

    /**
     * The add target is not cleared, but the edit target wins in
     * billingReferencesRetrievedCallback. Delete mode is reset only when a client exists.
     */
    public static void editBillingReferenceInDrive(BillingReference billingReference) {
        Log.i(TAG, "editing billing reference in drive");
        m_billingReferenceToEdit = billingReference;
        if (mGoogleApiClient != null) {
            m_deleteMode = false;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(billingReferencesRetrievedCallback);
        }
    }

    /**
     * Uses the edit slot with delete mode on, so billingReferencesEditCallback leaves the matching
     * record out of the rewritten file.
     */
    public static void deleteBillingReferenceInDrive(BillingReference billingReference) {
        Log.i(TAG, "deleting billing reference in drive");
        m_billingReferenceToEdit = billingReference;
        if (mGoogleApiClient != null) {
            m_deleteMode = true;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(billingReferencesRetrievedCallback);
        }
    }

    /**
     * Finds billingReferences.txt and opens it read-write for the edit or add callback. This scan
     * stops at the first matching title, while the other retrieve callbacks keep the last one. The
     * DriveId persists on this static object between calls.
     */
    static ResultCallback<DriveApi.MetadataBufferResult> billingReferencesRetrievedCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        ResultCallback theCallback = null;
        DriveId billingReferencesFile = null;
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                // Handle error
                Log.i(TAG, "Problem while retrieving files");
                return;
            }
            Log.i(TAG, "Successfully listed files --> "+result.getMetadataBuffer().toString());
            Iterator<Metadata> iterator = result.getMetadataBuffer().iterator();
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Metadata metadata = iterator.next();
                    Log.i(TAG, "file is --> " + metadata.getTitle());
                    Log.i(TAG, "file is --> " + metadata.getMimeType());
                    Log.i(TAG, "file is --> " + metadata.getDriveId());
                    if (metadata.getTitle().equals("billingReferences.txt")) {
                        Log.i(TAG, "billingReferences.txt exists");
                        billingReferencesFile = metadata.getDriveId();
                        break;
                    }
                }
            }

            if (m_billingReferenceToEdit != null){
                theCallback = billingReferencesEditCallback;
            }else if (m_billingReferenceToAdd != null){
                theCallback = billingReferencesAddCallback;
            }

            if (billingReferencesFile != null) {
                Log.i(TAG, "fetching accounts");
                DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Log.i(TAG, "fetching billing references progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                billingReferencesFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(theCallback);
            }

            result.getMetadataBuffer().release();
        }
    };

    /**
     * Rebuilds billingReferences.txt: records whose ID differs from the target are kept, and the
     * matching one is replaced by the new token or dropped in delete mode. The result replaces the
     * file through a write-only reopen.
     */
    static ResultCallback<DriveApi.DriveContentsResult> billingReferencesEditCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();
            try{
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                String fetchedBillingReferences = builder.toString();
                Log.i(TAG, "fetched billing references content for edit--> "+fetchedBillingReferences.toString());

                String preTempBillingReference = m_billingReferenceToEdit.serialize("|");
                String tempBillingReference = GoogleDriveAdapter.getInstance().encryptString(preTempBillingReference)+"XxXx";
                String eachPreBillingReference [] = fetchedBillingReferences.split("XxXx");
                StringBuilder stringBuilder = new StringBuilder();
                for (String currentBillingReference : eachPreBillingReference) {
                    // Unlike the account edit, empty segments are skipped. An empty file therefore
                    // gives an empty builder, and an edit then ends at the check below without
                    // writing anything.
                    if (currentBillingReference.isEmpty()) {
                        continue;
                    }
                    try {
                        String s = GoogleDriveAdapter.getInstance().decryptString(currentBillingReference);
                        Log.i(TAG, "billing reference --> "+s);
                        BillingReference ia = BillingReference.deserialize(GoogleDriveAdapter.enumerationSplit(s, "\\|"));
                        if (ia.getID() != m_billingReferenceToEdit.getID()) {
                            stringBuilder.append(GoogleDriveAdapter.getInstance().encryptString(s)+"XxXx");
                            Log.i(TAG, "keeping existing billing reference --> "+s);
                        } else if (!m_deleteMode) {
                            stringBuilder.append(tempBillingReference);
                            Log.i(TAG, "adding edited billing reference --> "+tempBillingReference);
                        } else {
                            Log.i(TAG, "not adding deleted billing reference --> "+tempBillingReference);
                        }
                    }catch (Exception eee) {
                        eee.printStackTrace();
                    }
                }

                // In delete mode an empty builder is still written, so removing the only reference
                // leaves an empty file.
                if (!m_deleteMode && stringBuilder.length() <= 0){
                    return;
                }

                contents.getDriveId().asDriveFile()
                        .open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY,
                                new DriveFile.DownloadProgressListener() {
                                    @Override
                                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                                        Log.i(TAG, "fetching billing references progress --> " + bytesDownloaded + " " + bytesExpected);
                                    }
                                }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            return;
                        }
                        final DriveContents contents = result.getDriveContents();
                        Log.i(TAG, "fetched billing references content for edit--> "+contents);
                        try {
                            final OutputStream outputStream = contents.getOutputStream();
                            Writer writer = new OutputStreamWriter(outputStream);
                            writer.write(stringBuilder.toString());
                            writer.flush();

                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setStarred(true)
                                    .setLastViewedByMeDate(new java.util.Date())
                                    .build();
                            contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status result) {
                                    if (!result.getStatus().isSuccess()) {
                                        Log.i(TAG, "Problem while committing billing references edit");
                                    }else {
                                        Drive.DriveApi.requestSync(mGoogleApiClient);
                                        Log.i(TAG, "billing references edit committed");
                                    }
                                    try {
                                        outputStream.close();
                                    } catch (Exception c) {
                                        c.printStackTrace();
                                    }
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Appends the pending billing reference's token unless the identical token is already present,
     * using the same drain-then-append write as the account add.
     */
    static ResultCallback<DriveApi.DriveContentsResult> billingReferencesAddCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            DriveContents contents = result.getDriveContents();
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched billing reference content --> " + contents);
            try{
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String contentsAsString = builder.toString();
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched billing reference content --> "+contentsAsString);

                String billingReference = m_billingReferenceToAdd.serialize("|");
                String temp = GoogleDriveAdapter.getInstance().encryptString(billingReference)+"XxXx";
                if (contentsAsString.contains(temp) && !contentsAsString.isEmpty()) {
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "current billing reference exists is file");
                    return;
                }
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding billing reference to file");
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched billing reference content length --> "+fileInputStream.available());
                // The drain read leaves the shared file position at the end, so the new token
                // follows the existing records.
                byte buffer[] = new byte[fileInputStream.available()];
                fileInputStream.read(buffer);

                FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                Writer writer = new OutputStreamWriter(fileOutputStream);
                writer.write(temp);
                writer.flush();

                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setStarred(true)
                        .setLastViewedByMeDate(new java.util.Date())
                        .build();
                contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status result) {
                        if (!result.getStatus().isSuccess()) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing billing reference");
                        }else {
                            Drive.DriveApi.requestSync(mGoogleApiClient);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "billing reference committed");
                        }
                        try {
                            parcelFileDescriptor.close();
                        } catch (Exception c) {
                            c.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    //User info
    public static void addUserInfoToDrive(UserInfo info){
        // Records the user info and lists the folder. settingsRetrievedCallback then replaces
        // settings.txt with it.
        if (mGoogleApiClient != null) {
            m_infoToAdd = info;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(settingsRetrievedCallback);
        }
    }

    /**
     * Looks only for settings.txt. If the folder lacks it, nothing is opened or created on this
     * path.
     */
    static ResultCallback<DriveApi.MetadataBufferResult> settingsRetrievedCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        DriveId settingsFile = null;
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                // Handle error
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while retrieving files");
                return;
            }
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Successfully listed files --> "+result.getMetadataBuffer().toString());
            Iterator<Metadata> iterator = result.getMetadataBuffer().iterator();
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Metadata metadata = iterator.next();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getTitle());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getMimeType());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getDriveId());
                    if (metadata.getTitle().equals("settings.txt")) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "settings.txt exists");
                        settingsFile = metadata.getDriveId();
                    }
                }
            }

            if (settingsFile != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching settings");
                DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching settings progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                // Uses the write mode value (DriveFile.MODE_WRITE_ONLY), as the edit rewrites do, because the old
                // content is never read on this path.
                settingsFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_WRITE_ONLY, progressListener).setResultCallback(settingsAddCallback);
            }
            result.getMetadataBuffer().release();
        }
    };

    /**
     * Writes the whole encrypted user info through the write-only contents, replacing the file's
     * previous body. Nothing is written when the plain serialization is empty.
     */
    static ResultCallback<DriveApi.DriveContentsResult> settingsAddCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched settings content --> " + contents);

            try{
                String infoToSerialize = m_infoToAdd.serialize("|");
                String finalInfoToSerialize = GoogleDriveAdapter.getInstance().encryptString(infoToSerialize);
                if (!infoToSerialize.isEmpty()) {
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding user info to file --> "+infoToSerialize);
                    final OutputStream outputStream = contents.getOutputStream();
                    Writer writer = new OutputStreamWriter(outputStream);
                    writer.write(finalInfoToSerialize);
                    writer.flush();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setStarred(true)
                            .setLastViewedByMeDate(new java.util.Date())
                            .build();
                    contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.getStatus().isSuccess()) {
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing settings");
                            }else {
                                Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(syncOldCallback);
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "settings committed");
                            }
                            try {
                                outputStream.close();
                            } catch (Exception c) {
                                c.printStackTrace();
                            }
                        }
                    });
                }else {
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "current settings exists is file");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };


    //Favorites
    public static void addFavoriteToDrive(ConferenceProfile profile){
        // Records one profile to add and lists the folder. favoritesRetrievedCallback picks the
        // add callback unless an edit target is set.
        if (mGoogleApiClient != null) {
            m_profileToAdd = profile;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(favoritesRetrievedCallback);
        }
    }

    /**
     * One countdown shared by addOldFavoriteToDrive and addOldHistoryToDrive. Starting either one
     * cancels whichever countdown is pending, so a history call can stop a favorites countdown;
     * the queued favorites then wait in m_favoritesToAdd for a later one.
     */
    private static CountDownTimer timer;
    public static void addOldFavoriteToDrive(ConferenceProfile profile){
        // Profiles are queued before the client check, so items queued without a client go out
        // with a later batch.
        m_favoritesToAdd.add(profile);
        if (mGoogleApiClient != null) {
            // CountDownTimer delivers its ticks through a Handler on the thread that creates it,
            // so the timer is created on the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each call restarts the five-second wait. Calls at 0, 2 and 3 seconds give
                    // one listing at 8 seconds carrying all three queued profiles.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new CountDownTimer(5000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "getting favorite records...: {0}", millisUntilFinished / 1000);
                        }

                        @Override
                        public void onFinish() {
                            // While a pass is required nothing is sent and the queue is kept for a
                            // later countdown.
                            if (!PassProtectionManager.getInstance().isPassRequired()) {
                                m_deleteMode = false;
                                Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(favoritesRetrievedCallback);
                            }
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Finds favorites.txt and opens it read-write for the edit or add callback. The edit target
     * takes priority over queued or single adds. Nothing is opened if the file has never been
     * listed.
     */
    static ResultCallback<DriveApi.MetadataBufferResult> favoritesRetrievedCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        DriveId favoritesFile = null;
        ResultCallback theCallback = null;

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                // Handle error
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while retrieving files");
                return;
            }
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Successfully listed files --> "+result.getMetadataBuffer().toString());
            Iterator<Metadata> iterator = result.getMetadataBuffer().iterator();
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Metadata metadata = iterator.next();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getTitle());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getMimeType());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getDriveId());
                    if (metadata.getTitle().equals("favorites.txt")) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorites.txt exists");
                        favoritesFile = metadata.getDriveId();
                    }
                }
            }
            if (m_profileToEdit != null){
                theCallback = favoritesEditCallback;
            }else if (!m_favoritesToAdd.isEmpty() || m_profileToAdd != null){
                theCallback = favoritesAddCallback;
            }
            if (favoritesFile != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching accounts");
                DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching accounts progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                favoritesFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(theCallback);
            }
            result.getMetadataBuffer().release();
        }
    };

    /**
     * Handles the queued batch first and then the single pending profile, each appending only
     * tokens that are not yet in the file and committing with a sync request.
     */
    static ResultCallback<DriveApi.DriveContentsResult> favoritesAddCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            if (!m_favoritesToAdd.isEmpty()) {
                try{
                    DriveContents contents = result.getDriveContents();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched favorites content --> " + contents);

                    ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                    FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String contentsAsString = builder.toString();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched favorites content --> "+contentsAsString);

                    StringBuilder stringBuffer = new StringBuilder();
                    for (ConferenceProfile profile : m_favoritesToAdd) {
                        String favorite = profile.serialize("|");
                        String temp = GoogleDriveAdapter.getInstance().encryptString(favorite)+"XxXx";
                        if (contentsAsString.contains(temp) && !contentsAsString.isEmpty()) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "current favorite exists is file");
                        }else{
                            stringBuffer.append(temp);
                        }
                    }
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding favorites to file");
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched favorites content length --> "+fileInputStream.available());
                    // The commit is requested even when every queued profile was already present;
                    // in that case the write adds nothing.
                    byte buffer[] = new byte[fileInputStream.available()];
                    fileInputStream.read(buffer);

                    FileOutputStream fileOutputStream =
                            new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    Writer writer = new OutputStreamWriter(fileOutputStream);
                    writer.write(stringBuffer.toString());

                    writer.flush();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setStarred(true)
                            .setLastViewedByMeDate(new java.util.Date())
                            .build();
                    contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.getStatus().isSuccess()) {
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing favorite");
                            }else {
                                Drive.DriveApi.requestSync(mGoogleApiClient);
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorite committed");
                            }
                            try {
                                parcelFileDescriptor.close();
                            } catch (Exception c) {
                                c.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The queue is cleared after the attempt, even if it threw, so a failed batch is
                // not retried.
                m_favoritesToAdd.clear();
            }
            // Runs after the batch branch on the same contents object when both kinds of add are
            // pending.
            if (m_profileToAdd != null){
                try{
                    DriveContents contents = result.getDriveContents();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched favorites content --> " + contents);
                    ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                    FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String contentsAsString = builder.toString();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched favorites content --> "+contentsAsString);
                    String favorite = m_profileToAdd.serialize("|");
                    String temp = GoogleDriveAdapter.getInstance().encryptString(favorite)+"XxXx";
                    if (contentsAsString.contains(temp) && !contentsAsString.isEmpty()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "current favorite exists is file");
                        return;
                    }
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding favorite to file");
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched favorites content length --> "+fileInputStream.available());
                    byte buffer[] = new byte[fileInputStream.available()];
                    fileInputStream.read(buffer);

                    FileOutputStream fileOutputStream =
                            new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    Writer writer = new OutputStreamWriter(fileOutputStream);
                    writer.write(temp);
                    writer.flush();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setStarred(true)
                            .setLastViewedByMeDate(new java.util.Date())
                            .build();
                    contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.getStatus().isSuccess()) {
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing favorite");
                            }else {
                                Drive.DriveApi.requestSync(mGoogleApiClient);
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorite committed");
                            }
                            try {
                                parcelFileDescriptor.close();
                            } catch (Exception c) {
                                c.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Rebuilds favorites.txt, matching by conference code. Kept records are copied in their
     * existing encrypted form, not re-encrypted as in the account edit, and the matching one is
     * replaced or dropped in delete mode before a write-only rewrite.
     */
    static ResultCallback<DriveApi.DriveContentsResult> favoritesEditCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();

            try{
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder1 = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder1.append(line);
                }

                String fetchedFavorites = builder1.toString();
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched favorites content for edit--> "+fetchedFavorites.toString());

                String preTempFavorite = m_profileToEdit.serialize("|");
                String tempFavorite = GoogleDriveAdapter.getInstance().encryptString(preTempFavorite)+"XxXx";
                String eachPreFavorite [] = fetchedFavorites.split("XxXx");
                StringBuilder stringBuilder = new StringBuilder();
                for (String currentFavorite : eachPreFavorite) {
                    if (currentFavorite.isEmpty()) {
                        continue;
                    }
                    try{
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorite --> "+currentFavorite);
                        String s = GoogleDriveAdapter.getInstance().decryptString(currentFavorite);
                        ConferenceProfile ia = ConferenceProfile.deserialize(GoogleDriveAdapter.enumerationSplit(s, "\\|"));
                        if (!ia.getConferenceCode().equals(m_profileToEdit.getConferenceCode())) {
                            stringBuilder.append(currentFavorite + "XxXx");
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "keeping existing profile --> " + currentFavorite);
                        } else if (!m_deleteMode) {
                            stringBuilder.append(tempFavorite);
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding edited profile --> " + preTempFavorite);
                        } else {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "not adding deleted profile --> " + preTempFavorite);
                        }
                    }catch (Exception eee) {
                        eee.printStackTrace();
                    }
                }

                // An empty result outside delete mode ends without writing. In delete mode an
                // empty file body is written when the target was the only favorite.
                if (!m_deleteMode && stringBuilder.length() <= 0){
                    return;
                }

                contents.getDriveId().asDriveFile()
                        .open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY,
                                new DriveFile.DownloadProgressListener() {
                                    @Override
                                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching favorites progress --> " + bytesDownloaded + " " + bytesExpected);
                                    }
                                }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            return;
                        }
                        final DriveContents contents = result.getDriveContents();
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched favorites content for edit--> "+contents);

                        try {

                            final OutputStream outputStream = contents.getOutputStream();
                            Writer writer = new OutputStreamWriter(outputStream);
                            writer.write(stringBuilder.toString());
                            writer.flush();

                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setStarred(true)
                                    .setLastViewedByMeDate(new java.util.Date())
                                    .build();
                            contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status result) {
                                    if (!result.getStatus().isSuccess()) {
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing favorites edit");
                                    }else {
                                        Drive.DriveApi.requestSync(mGoogleApiClient);
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "favorite edit committed");
                                    }
                                    try {
                                        outputStream.close();
                                    } catch (Exception c) {
                                        c.printStackTrace();
                                    }
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    public static void editFavoriteInDrive(ConferenceProfile profile){
        // The target is stored even without a client, and delete mode is reset only when a client
        // exists.
        m_profileToEdit = profile;
        if (mGoogleApiClient != null) {
            m_deleteMode = false;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(favoritesRetrievedCallback);
        }
    }

    public static void deleteFavoriteInDrive(ConferenceProfile profile){
        // Shares the edit target with editFavoriteInDrive; delete mode makes favoritesEditCallback
        // leave the matching profile out.
        m_profileToEdit = profile;
        if (mGoogleApiClient != null) {
            m_deleteMode = true;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(favoritesRetrievedCallback);
        }
    }

    //History
    public static void addOldHistoryToDrive(ConferenceHistory history){
        // Queues the record and restarts the shared five-second countdown on the main looper. On
        // finish, and only when no pass is required, the folder is listed and historyAddCallback
        // writes the whole queue.
        m_historiesToAdd.add(history);
        if (mGoogleApiClient != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (timer != null){
                        timer.cancel();
                    }
                    timer = new CountDownTimer(5000,1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "getting history records...: {0}", millisUntilFinished / 1000);
                        }

                        @Override
                        public void onFinish() {
                            if (!PassProtectionManager.getInstance().isPassRequired()) {
                                m_deleteMode = false;
                                Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(historyRetrievedCallback);
                            }
                        }
                    }.start();
                }
            });
        }
    }

    public static void addHistoryToDrive(ConferenceHistory history){
        // Sets the single add target. historyRetrievedCallback chooses historyAddCallback because
        // delete mode is reset here first.
        m_historyToAdd = history;
        if (mGoogleApiClient != null) {
            m_deleteMode = false;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(historyRetrievedCallback);
        }
    }

    public static void deleteHistoryInDrive(ConferenceHistory history){
        // Sets the single delete target. In historyDeleteCallback it takes priority over any list
        // stored by deleteHistoriesInDrive.
        m_historyToDelete = history;
        if (mGoogleApiClient != null) {
            m_deleteMode = true;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(historyRetrievedCallback);
        }
    }

    public static void deleteHistoriesInDrive(List<ConferenceHistory> histories){
        // Clears the single target so historyDeleteCallback uses the list instead.
        m_historyToDelete = null;
        m_historiesToDelete = histories;
        if (mGoogleApiClient != null) {
            m_deleteMode = true;
            Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient).setResultCallback(historyRetrievedCallback);
        }
    }

    /**
     * Finds history.txt and opens it read-write. Delete mode selects historyDeleteCallback before
     * any pending adds are considered, and nothing is opened if the file has never been listed.
     */
    private static final ResultCallback<DriveApi.MetadataBufferResult> historyRetrievedCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        DriveId historyFile = null;
        ResultCallback theCallback = null;

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                // Handle error
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while retrieving files");
                return;
            }
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Successfully listed files --> "+result.getMetadataBuffer().toString());
            Iterator<Metadata> iterator = result.getMetadataBuffer().iterator();
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Metadata metadata = iterator.next();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getTitle());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getMimeType());
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "file is --> " + metadata.getDriveId());
                    if (metadata.getTitle().equals("history.txt")) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history.txt exists");
                        historyFile = metadata.getDriveId();
                    }
                }
            }

            if (m_deleteMode){
                theCallback = historyDeleteCallback;
            }else if (!m_historiesToAdd.isEmpty() || m_historyToAdd != null){
                theCallback = historyAddCallback;
            }

            if (historyFile != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching history");
                DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching history progress --> " + bytesDownloaded + " " + bytesExpected);
                    }
                };
                historyFile.asDriveFile().open(mGoogleApiClient,
                        DriveFile.MODE_READ_WRITE, progressListener).setResultCallback(theCallback);
            }

            result.getMetadataBuffer().release();
        }
    };

    /**
     * Appends queued and single history records that are not yet in the file, using the
     * drain-then-append write, and follows each commit with a sync reported through
     * syncOldCallback.
     */
    static ResultCallback<DriveApi.DriveContentsResult> historyAddCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }

            // Each queued record is encrypted and kept only when its token is absent from the
            // file, so duplicates within the file are not written again.
            if (!m_historiesToAdd.isEmpty()){

                try {
                    DriveContents contents = result.getDriveContents();
                    ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                    FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String contentsAsString = builder.toString();

                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content --> "+contentsAsString);
                    StringBuilder stringBuilder = new StringBuilder();
                    for (ConferenceHistory o : m_historiesToAdd) {
                        String history = o.serialize("|");
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "new history record --> " + history);
                        String temp = GoogleDriveAdapter.getInstance().encryptString(history)+"XxXx";
                        if (contentsAsString.contains(temp)) {
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "current history exists is file");
                            continue;
                        }
                        stringBuilder.append(temp);
                    }

                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding histories to file");
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content length --> "+fileInputStream.available());
                    byte buffer[] = new byte[fileInputStream.available()];
                    fileInputStream.read(buffer);

                    FileOutputStream fileOutputStream =
                            new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    Writer writer = new OutputStreamWriter(fileOutputStream);
                    writer.write(stringBuilder.toString());

                    writer.flush();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setStarred(true)
                            .setLastViewedByMeDate(new java.util.Date())
                            .build();
                    contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.getStatus().isSuccess()) {
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing histories");
                            }else {
                                Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(syncOldCallback);
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "histories committed");
                            }
                            try {
                                parcelFileDescriptor.close();
                            } catch (Exception c) {
                                c.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The queue is emptied after the attempt, whether or not it succeeded.
                m_historiesToAdd.clear();
            }

            // Runs after the batch branch on the same contents when a single record is pending
            // too.
            if (m_historyToAdd != null){
                try {
                    DriveContents contents = result.getDriveContents();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content --> " + contents);

                    ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                    FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String contentsAsString = builder.toString();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content --> "+contentsAsString);

                    String history = m_historyToAdd.serialize("|");
                    String temp = GoogleDriveAdapter.getInstance().encryptString(history)+"XxXx";
                    if (contentsAsString.contains(temp) && !contentsAsString.isEmpty()) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "current history exists is file");
                        return;
                    }
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding history to file");
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content length --> "+fileInputStream.available());
                    byte buffer[] = new byte[fileInputStream.available()];
                    fileInputStream.read(buffer);

                    FileOutputStream fileOutputStream =
                            new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    Writer writer = new OutputStreamWriter(fileOutputStream);
                    writer.write(temp);

                    writer.flush();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setStarred(true)
                            .setLastViewedByMeDate(new java.util.Date())
                            .build();
                    contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.getStatus().isSuccess()) {
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing history");
                            }else {
                                Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(syncOldCallback);
                                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history committed");
                            }
                            try {
                                parcelFileDescriptor.close();
                            } catch (Exception c) {
                                c.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Removes history tokens from the file text, for either the single target or the list, and
     * writes the remainder through a write-only reopen. Either m_historyToDelete or
     * m_historiesToDelete must be set before this runs.
     */
    static ResultCallback<DriveApi.DriveContentsResult> historyDeleteCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            final DriveContents contents = result.getDriveContents();

            try{
                ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String contentsAsString = builder.toString();


                StringBuilder stringBuilder = new StringBuilder();
                if (m_historyToDelete != null) {
                    String history = m_historyToDelete.serialize("|");
                    String temp = contentsAsString.toString();
                    String tempTmp = GoogleDriveAdapter.getInstance().encryptString(history)+"XxXx";
                    if (contentsAsString.contains(tempTmp)){
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete --> removing " + history);
                        // String.replace removes every occurrence. With tokens A and B, the text
                        // "AXxXxBXxXxAXxXx" minus A becomes "BXxXx".
                        temp = temp.replace(tempTmp, "");
                        stringBuilder.append(temp);
                    }else{
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete --> record not found");
                    }
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete  final--> " + stringBuilder.toString());
                }else if (!m_historiesToDelete.isEmpty()) {
                    String temp = contentsAsString.toString();
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete file --> " + temp);
                    for (ConferenceHistory o : m_historiesToDelete) {
                        String history = o.serialize("|");
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete local --> " + history);
                        String tempTmp = GoogleDriveAdapter.getInstance().encryptString(history)+"XxXx";
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete encoded --> " + tempTmp);
                        // Presence is tested against the original file text, while removals build
                        // up in temp. Each listed record is therefore matched against what was
                        // read, not against the partly edited text.
                        if (contentsAsString.contains(tempTmp)){
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete --> removing " + history);
                            temp = temp.replace(tempTmp, "");
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete --> tmp " +temp);
                        }else{
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete --> record not found");
                        }
                    }
                    stringBuilder.append(temp);
                    Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete  final--> " + stringBuilder.toString());
                }

                // This callback is chosen only in delete mode, so the early return applies only if
                // another call reset the flag before this ran. Otherwise even an empty builder is
                // written, replacing the file body.
                if (!m_deleteMode && stringBuilder.length() <= 0){
                    return;
                }

                contents.getDriveId().asDriveFile()
                        .open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY,
                                new DriveFile.DownloadProgressListener() {
                                    @Override
                                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetching history progress --> " + bytesDownloaded + " " + bytesExpected);
                                    }
                                }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            return;
                        }
                        final DriveContents contents = result.getDriveContents();
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "fetched history content for edit--> "+contents);

                        try {

                            // The write-only contents' output stream replaces the whole body, so
                            // the file holds exactly the remaining records.
                            final OutputStream outputStream = contents.getOutputStream();
                            Writer writer = new OutputStreamWriter(outputStream);
                            writer.write(stringBuilder.toString());
                            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history delete  output--> " + stringBuilder.toString());
                            writer.flush();

                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setStarred(true)
                                    .setLastViewedByMeDate(new java.util.Date())
                                    .build();
                            contents.commit(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status result) {
                                    if (!result.getStatus().isSuccess()) {
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Problem while committing history edit");
                                    }else {
                                        Drive.DriveApi.requestSync(mGoogleApiClient);
                                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "history edit committed");
                                    }
                                    try {
                                        outputStream.close();
                                    } catch (Exception c) {
                                        c.printStackTrace();
                                    }
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
}
