package com.rendavo.android.mobileassistant.util;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

import daldario.log.Logger;

/**
 * HTTP client whose https connections trust only the certificates of the app's key store
 * (MMKeyStore, filled by FetchCertificateTask). Safe to share between threads.
 */
public class MMHttpClientPinned extends DefaultHttpClient {

	private static final String[] ERROR_TAGS = { "MMHttpClientPinned", "mm.error" };

	public MMHttpClientPinned() {
		super();
	}

	public MMHttpClientPinned(String userAgent) {
		super();
		HttpProtocolParams.setUserAgent(getParams(), userAgent);
	}

	/**
	 * The key store https connections are checked against.
	 */
	protected MMKeyStore getKeyStore() throws Exception {
		return MMKeyStore.getInstance();
	}

	/**
	 * Without a usable key store no https scheme is registered, so https requests fail rather
	 * than fall back to the system's trust.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			registry.register(new Scheme("https", getKeyStore().getSslSocketFactory(), 443));
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e, "{0} no pinned https: {1}", ERROR_TAGS[0], e.getMessage());
		}
		return new PoolingClientConnectionManager(registry);
	}
}
