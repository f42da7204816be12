package com.rendavo.android.mobileassistant.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.validation.URLRequest;
import com.rendavo.android.mobileassistant.util.MMKeyStore;

import daldario.log.Logger;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Learns the certificates the selected environment's server presents and stores them (PEM) for
 * MMKeyStore, which pinned https connections then trust. A plain http environment has none, so
 * an empty set is stored.
 */
public class FetchCertificateTask extends AsyncTask<Void, Void, Boolean> {

	public static final String CERTIFICATE_KEY = "certificates";

	private static final String PREFERENCES_NAME = "com.rendavo.mobilemeet.certificate.preferences";
	private static final String CERT_BEGIN = "-----BEGIN CERTIFICATE-----\n";
	private static final String CERT_END = "-----END CERTIFICATE-----";
	private static final String[] DEBUG_TAGS = { "FetchCertificateTask", "mm.debug" };

	private final boolean m_environmentChanged;
	private final String m_environment;

	public FetchCertificateTask() {
		this(false, null);
	}

	/**
	 * @param environmentChanged the certificates of the previous environment are dropped first,
	 *                           so they are not trusted even if this fetch fails
	 * @param environment        name of the environment now selected (already stored in the
	 *                           preferences that URLRequest reads)
	 */
	public FetchCertificateTask(boolean environmentChanged, String environment) {
		m_environmentChanged = environmentChanged;
		m_environment = environment;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		SharedPreferences prefs = AppClass.getContext().getSharedPreferences(PREFERENCES_NAME, 0);
		if (m_environmentChanged) {
			prefs.edit().remove(CERTIFICATE_KEY).commit();
			MMKeyStore.setRevalidateStore(true);
		}

		Set<String> certificates = new HashSet<String>();
		try {
			URL url = new URL(URLRequest.getBaseUrl());
			Logger.defaultLogger.log(DEBUG_TAGS, "fetching certificates of {0} ({1})", url.getHost(), m_environment);
			if ("https".equalsIgnoreCase(url.getProtocol())) {
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				try {
					connection.connect();
					for (Certificate certificate : connection.getServerCertificates()) {
						certificates.add(CERT_BEGIN + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT) + CERT_END);
					}
				} finally {
					connection.disconnect();
				}
			}
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e, "{0} certificate fetch failed: {1}", DEBUG_TAGS[0], e.getMessage());
			return Boolean.FALSE;
		}

		prefs.edit().putStringSet(CERTIFICATE_KEY, certificates).commit();
		MMKeyStore.setRevalidateStore(true);
		return Boolean.TRUE;
	}
}
