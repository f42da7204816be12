/*
 * Lazily creates one model coordinator and, once the app is allowed to run, calls each manager
 * singleton's getter or init in a fixed order so they exist before use. If PassProtectionManager
 * reports that a password is required, getInstance only builds the object and defers setup. The
 * caller must later call continueWithInitialInitialization, and only after that does isInitialized
 * report true.
 */
package com.rendavo.android.mobileassistant.models;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.EmailTemplateManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;

import daldario.log.Logger;

public final class ModelManager {

    private static final String TAG = "ModelManager";

    private static ModelManager m_instance = null;

    /**
     * Set only on the last line of initializeMainAppState. It stays false while a password is
     * pending, or if any manager startup throws before that line.
     */
    private boolean m_isInitialized = false;

    private ModelManager() {

    }

    public static ModelManager getInstance() {
        if (m_instance == null) {
            m_instance = new ModelManager();
            // The first getInstance call decides here whether setup completes now or waits for the
            // password step to call continueWithInitialInitialization.
            if (PassProtectionManager.getInstance().isPassRequired()) {
                Log.d(TAG, "A user provided password is required for the application to work as normal");
            } else {
                m_instance.initializeMainAppState();
            }
        }
        return m_instance;
    }

    /**
     * Runs the deferred setup. It does not check m_isInitialized, so a second call runs every
     * manager getter again.
     */
    public void continueWithInitialInitialization() {
        Log.d(TAG, "continueWithInitialInitialization");
        initializeMainAppState();
    }

    private void initializeMainAppState() {
        Log.d(TAG, "initializeAppState");
        GoogleDriveAdapter.getInstance();
        UtilityManager.getInstance();
        AccountManager.initInstance();
        ValidationManager.getInstance();
        UserManager.initInstance();
        MeetingControl.getInstance();
        EmailTemplateManager.getInstance();
        ConferenceProfileManager.initInstance();
        // The calendar manager is created here only when at least one of the read or write
        // calendar permissions is granted. If neither is granted, it is skipped.
        if (AppClass.getContext().checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED ||
                AppClass.getContext().checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            CalendarManager.getInstance();
        }
        BrandManager.initInstance();
        MeetingEmailTemplateManager.getInstance();
        VoipManager.getInstance();

        // UserManager was initialized above, so the name can be read here. It is only logged.
        Name name = UserManager.getInstance().getUserName();
        if (name != null) {
            Logger.defaultLogger.log(TAG, "User Name after init --> {0}", name.toString());
        } else {
            Logger.defaultLogger.log(TAG, "User Name nulll after init!");
        }

        m_isInitialized = true;
    }

    public boolean isInitialized() {
        return m_isInitialized;
    }
}
