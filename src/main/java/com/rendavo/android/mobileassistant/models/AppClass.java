package com.rendavo.android.mobileassistant.models;

import android.app.Application;
import android.content.Context;

import com.rendavo.android.mobileassistant.tasks.FetchCertificateTask;
import com.rendavo.android.mobileassistant.util.LoggerUtils;

/**
 * Application subclass holding process-wide static references to itself and its context.
 */
public class AppClass extends Application {
	private static Context mContext;
	private static AppClass m_instance = null;
	private boolean m_init = false;
	private final int REQUEST_PERMISSION_PHONE_STATE = 1;

	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		//Preserve singleton reference
		m_instance = this;
		// Both statics stay null until Android calls onCreate; before then getContext returns null
		// and getInstance throws.
		mContext = this;

        LoggerUtils.configureLoggers(getApplicationContext());
	}
	
	/**
	 * Initializes miscellaneous application tasks and services
	 */
	public void initInstance() {
		// Data store and certificate setup run at most once; later calls do nothing.
		if (!m_init) {
			m_init = true;

			// Initialize the data stores
            DatabaseManager.init(AppClass.this);
            PinProtectionManager.initInstance();
            ModelManager.getInstance();

            // Fetch certificate
            new FetchCertificateTask().execute();
		} 
	}
	
	/**
	 * @return singleton reference to Application. To initialize the application, call initInstance from the running app
	 */
	public static AppClass getInstance() throws IllegalStateException {
		if (m_instance == null) {
			throw new IllegalStateException();
		}
		
		return m_instance;
	}

	public static Context getContext(){
		return mContext;
	}
}
