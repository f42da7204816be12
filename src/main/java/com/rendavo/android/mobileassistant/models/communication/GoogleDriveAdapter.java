package com.rendavo.android.mobileassistant.models.communication;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.rendavo.android.mobileassistant.LiveActivity;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.DatabaseManager;
import com.rendavo.android.mobileassistant.services.GoogleDriveService;

import daldario.log.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Google Drive settings of the app (enabled, chosen Google account) and the background check that
 * keeps the Drive copy and the local data in step through GoogleDriveService. The model managers
 * report their record changes here; records go to Drive encrypted with encryptString.
 */
public final class GoogleDriveAdapter {

	/**
	 * Receives records of a table that changed or were deleted remotely.
	 */
	public interface DriveChangeObserver {
		void onRecordChanged(String table, String key, byte[] data);

		void onRecordDeleted(String table, String key);
	}

	/**
	 * Receives the outcome of getAuthToken.
	 */
	public interface AuthTokenReceiver {
		void receiveAuthToken(String authToken);

		void onOperationCanceled(OperationCanceledException e);

		void onAuthenticatorException(AuthenticatorException e);

		void onIOException(IOException e);

		void onAccountNotFound();

		void onNullActiveActivity();

		boolean isRetrying();
	}

	private static final String className = GoogleDriveAdapter.class.getSimpleName();
	private static final String[] DEBUG_TAGS = { className, "mm.googleDrive.debug", "mm.debug" };

	private static final String PREFERENCES_NAME = "com.rendavo.android.mobileassistant.googledrive.prefs";
	private static final String PREFERENCES_ELEMENT_ENABLED = "enabled";
	private static final String PREFERENCES_ELEMENT_ACCOUNT = "account";

	private static final String ACCOUNT_TYPE = "com.google";
	private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.appdata";
	/** LiveActivity.onActivityResult restarts the check when the sign-in with this code succeeds. */
	private static final int REQUEST_CODE_LOGIN = 9990;

	private static GoogleDriveAdapter m_instance = null;

	private final HashMap<String, DriveChangeObserver> m_observers = new HashMap<String, DriveChangeObserver>();
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

	private boolean m_enabled;
	private String m_userAccount;
	private boolean m_filesComplete = false;

	private Timer m_checkTimer = null;
	private boolean m_checkForChangesContinue = false;

	/** Local records changed since the last sync: the next sync uploads local records instead of deleting them. */
	private boolean m_localChangesPending = true;

	private GoogleApiClient m_googleApiClient = null;
	private boolean m_clientConnected = false;
	private GoogleDriveService m_service = null;
	private boolean m_serviceBinding = false;

	private SecretKeySpec m_key = null;

	public static synchronized GoogleDriveAdapter getInstance() {
		if (m_instance == null) {
			m_instance = new GoogleDriveAdapter(AppClass.getContext());
		}
		return m_instance;
	}

	private GoogleDriveAdapter(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		m_enabled = preferences.getBoolean(PREFERENCES_ELEMENT_ENABLED, false);
		m_userAccount = preferences.getString(PREFERENCES_ELEMENT_ACCOUNT, null);
	}

	public boolean getEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean enabled) {
		Logger.defaultLogger.log(DEBUG_TAGS, "setEnabled {0}", Boolean.valueOf(enabled));
		if (enabled && !m_enabled) {
			m_localChangesPending = true;
		}
		m_enabled = enabled;
	}

	/**
	 * True once the user has answered whether Drive may be used, whatever the answer.
	 */
	public boolean isGoogleDriveEnabledSettingSet(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).contains(PREFERENCES_ELEMENT_ENABLED);
	}

	public void setGoogleDriveEnabledSetting(Context context, boolean enabled) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(PREFERENCES_ELEMENT_ENABLED, enabled).commit();
	}

	public String getUserAccount() {
		return m_userAccount;
	}

	/**
	 * A different account drops the Drive connection; the next check connects with the new one.
	 */
	public synchronized void setUserAccount(String userAccount) {
		if (m_userAccount == null || !m_userAccount.equals(userAccount)) {
			disconnectClient();
		}
		m_userAccount = userAccount;
		AppClass.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREFERENCES_ELEMENT_ACCOUNT, userAccount).commit();
	}

	public boolean getFilesComplete() {
		return m_filesComplete;
	}

	public void setFilesComplete(boolean filesComplete) {
		m_filesComplete = filesComplete;
	}

	public synchronized void registerDriveChangeObserver(String table, DriveChangeObserver observer) {
		m_observers.put(table, observer);
	}

	public synchronized void unregisterDriveChangeObserver(String table) {
		m_observers.remove(table);
	}

	public void recordChanged(String table, String key, byte[] data) {
		Logger.defaultLogger.log(DEBUG_TAGS, "recordChanged {0} {1}", table, key);
		m_localChangesPending = true;
	}

	public void recordRemoved(String table, String key) {
		Logger.defaultLogger.log(DEBUG_TAGS, "recordRemoved {0} {1}", table, key);
		m_localChangesPending = true;
	}

	public void recordChangedAndRenamed(String table, String oldKey, String newKey, byte[] data) {
		Logger.defaultLogger.log(DEBUG_TAGS, "recordChangedAndRenamed {0} {1} -> {2}", table, oldKey, newKey);
		m_localChangesPending = true;
	}

	/**
	 * Checks Drive for changes after delay ms and then every period ms until stopped.
	 */
	public synchronized void startCheckForChangesBackgroundTimer(long delay, long period) {
		stopCheckForChangesTimer();
		m_checkForChangesContinue = true;
		m_checkTimer = new Timer(className, true);
		m_checkTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForChanges();
			}
		}, delay, period);
	}

	public synchronized void stopCheckForChangesTimer() {
		m_checkForChangesContinue = false;
		if (m_checkTimer != null) {
			m_checkTimer.cancel();
			m_checkTimer = null;
		}
	}

	public boolean getCheckForChangesContinue() {
		return m_checkForChangesContinue;
	}

	private void checkForChanges() {
		if (!m_enabled) {
			return;
		}
		m_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connectAndSync();
			}
		});
	}

	/**
	 * Binds GoogleDriveService and connects a Drive client for the user's account; once both are
	 * up, each check runs the service's two-way sync.
	 */
	private synchronized void connectAndSync() {
		Context context = AppClass.getContext();
		if (m_service == null && !m_serviceBinding) {
			m_serviceBinding = context.bindService(new Intent(context, GoogleDriveService.class), m_serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (m_googleApiClient == null) {
			Account account = findUserAccount(context);
			if (account == null) {
				Logger.defaultLogger.log(DEBUG_TAGS, "no Google account to check Drive with");
				return;
			}
			m_userAccount = account.name;
			m_googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(Drive.API)
					.setAccountName(account.name)
					.addScope(Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks(m_connectionCallbacks)
					.addOnConnectionFailedListener(m_connectionFailedListener)
					.build();
			m_googleApiClient.connect();
			return;
		}

		startSync();
	}

	private synchronized void startSync() {
		if (m_service == null || !m_clientConnected || !m_enabled) {
			return;
		}
		final GoogleDriveService service = m_service;
		final GoogleApiClient client = m_googleApiClient;
		final boolean uploadLocal = m_localChangesPending;
		m_localChangesPending = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.defaultLogger.log(DEBUG_TAGS, "syncing Drive, upload local {0}", Boolean.valueOf(uploadLocal));
					service.setWasConnected(!uploadLocal);
					service.startSync(client);
				} catch (Exception e) {
					if (uploadLocal) {
						synchronized (GoogleDriveAdapter.this) {
							m_localChangesPending = true;
						}
					}
					Logger.defaultLogger.logThrown(e, "{0} sync failed: {1}", DEBUG_TAGS[1], convertStackTraceToString(e));
				}
			}
		}).start();
	}

	private synchronized void disconnectClient() {
		if (m_googleApiClient != null) {
			m_googleApiClient.disconnect();
			m_googleApiClient = null;
		}
		m_clientConnected = false;
	}

	private final ServiceConnection m_serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			synchronized (GoogleDriveAdapter.this) {
				m_service = ((GoogleDriveService.LocalBinder) binder).getService();
				m_serviceBinding = false;
			}
			startSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (GoogleDriveAdapter.this) {
				m_service = null;
				m_serviceBinding = false;
			}
		}
	};

	private final GoogleApiClient.ConnectionCallbacks m_connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			Logger.defaultLogger.log(DEBUG_TAGS, "Drive client connected");
			synchronized (GoogleDriveAdapter.this) {
				m_clientConnected = true;
			}
			startSync();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			synchronized (GoogleDriveAdapter.this) {
				m_clientConnected = false;
			}
		}
	};

	/**
	 * A failure that the user can resolve (sign-in) is shown over the current screen; checking
	 * stops until LiveActivity gets the result and restarts it.
	 */
	private final GoogleApiClient.OnConnectionFailedListener m_connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Logger.defaultLogger.log(DEBUG_TAGS, "Drive client connection failed: {0}", result);
			disconnectClient();
			Activity activity = LiveActivity.m_currentActivity;
			if (result.hasResolution() && activity != null) {
				stopCheckForChangesTimer();
				try {
					result.startResolutionForResult(activity, REQUEST_CODE_LOGIN);
				} catch (IntentSender.SendIntentException e) {
					Logger.defaultLogger.logThrown(e, "{0} could not start Drive sign-in", DEBUG_TAGS[1]);
				}
			}
		}
	};

	/**
	 * The stored account, or the device's only Google account when none is stored.
	 */
	private Account findUserAccount(Context context) {
		Account[] accounts = android.accounts.AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		if (m_userAccount == null) {
			return accounts.length == 1 ? accounts[0] : null;
		}
		for (Account account : accounts) {
			if (account.name.equals(m_userAccount)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Asks the account manager for a Drive token of the user's account, prompting over activity
	 * when needed; the outcome goes to receiver.
	 */
	public void getAuthToken(Activity activity, final AuthTokenReceiver receiver, Handler handler) {
		if (activity == null) {
			receiver.onNullActiveActivity();
			return;
		}
		Account account = findUserAccount(activity);
		if (account == null) {
			receiver.onAccountNotFound();
			return;
		}
		android.accounts.AccountManager.get(activity).getAuthToken(account, AUTH_TOKEN_TYPE, null, activity,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							receiver.receiveAuthToken(future.getResult().getString(android.accounts.AccountManager.KEY_AUTHTOKEN));
						} catch (OperationCanceledException e) {
							receiver.onOperationCanceled(e);
						} catch (AuthenticatorException e) {
							receiver.onAuthenticatorException(e);
						} catch (IOException e) {
							receiver.onIOException(e);
						}
					}
				}, handler);
	}

	/**
	 * Deterministic (the same text always gives the same result, so Drive files can be searched
	 * for a record) and written in hex, so it never holds the "XxXx" record separator or a line
	 * break.
	 */
	public String encryptString(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey());
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(encrypted.length * 2);
			for (byte b : encrypted) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws IllegalArgumentException when text is not a value made by encryptString
	 */
	public String decryptString(String text) {
		try {
			String hex = text.trim();
			byte[] encrypted = new byte[hex.length() / 2];
			for (int i = 0; i < encrypted.length; i++) {
				encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey());
			return new String(cipher.doFinal(encrypted), "UTF-8");
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Derived from the app's built-in default key text, the same on every install, so a backup
	 * can be restored on another device.
	 */
	private synchronized SecretKeySpec getKey() throws GeneralSecurityException, IOException {
		if (m_key == null) {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(DatabaseManager.getDefault().getBytes("UTF-8"));
			m_key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		}
		return m_key;
	}

	/**
	 * Splits text around regex, keeping empty fields (trailing ones too).
	 */
	public static Enumeration<String> enumerationSplit(String text, String regex) {
		return Collections.enumeration(Arrays.asList(text.split(regex, -1)));
	}

	public static String convertStackTraceToString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
