package com.rendavo.android.mobileassistant.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.tasks.FetchCertificateTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An app-specific keyStore built from the stored certificates
 *
 */
public class MMKeyStore {

	private static MMKeyStore instance;
	/**
	 * SSLContext.getInstance can throw NoSuchAlgorithmException. That is why every constructor
	 * declares it.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");
	private SSLSocketFactory sslSocketFactory = null;

	// Assume that the key store does not need to be rebuilt
	private static boolean keyStoreNeedsUpdate = false;
	private static boolean isQABuild = false;

	/**
	 * Private constructor that builds the SSL components of an SSL connection.
	 * 
	 * @throws CertificateException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 * @throws UnrecoverableKeyException
	 */
	private MMKeyStore() throws CertificateException, IOException,
			KeyStoreException, NoSuchAlgorithmException,
			KeyManagementException, UnrecoverableKeyException {
		// Let's create the keyStore
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store, which is required before entries can be added.
		ks.load(null, null);

		int certNumber = 1; // counter to number the certificates
		// Put the cert in the keyStore
		SharedPreferences prefs = AppClass.getContext()
				.getSharedPreferences(
						"com.rendavo.mobilemeet.certificate.preferences", 0);
		Set<String> certificates = prefs.getStringSet(
				FetchCertificateTask.CERTIFICATE_KEY, null);
		
		if (certificates != null && certificates.size() > 0) {
			// Go through the array of certificates (there can be multiple) 
			// and add them to a keyStore
			for (String cert : certificates) {
	            // The header is stripped only when it is followed by "\n". The footer is stripped
	            // with no newline after it.
	            byte[] ca = Base64.decode(cert.replaceAll("-----BEGIN CERTIFICATE-----\n", "")
	            									  .replaceAll("-----END CERTIFICATE-----", ""), Base64.DEFAULT);
	            InputStream caInput = new ByteArrayInputStream(ca);
				Certificate certificate;
				try {
					certificate = cf.generateCertificate(caInput);
				} finally {
					caInput.close();
				}
				// Aliases run "ca 1", "ca 2" and so on, in the set's iteration order. The number
				// an alias gets can differ from one build of the store to the next.
				ks.setCertificateEntry("ca " + certNumber, certificate);
				certNumber++; // increment for the next certificate
			}					 
		}

		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(ks);

		// Make the socketFactory its own keyStore
		sslSocketFactory = new SSLSocketFactory(ks, "", ks);

		// Add the specific trust manager to the sslContext
		TrustManager[] tm = tmf.getTrustManagers();
		sslContext.init(null, tm, null);
	}

	/**
	 * Get the shared MMKeyStore, rebuilding it when needed.
	 * 
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public synchronized static MMKeyStore getInstance()
			throws CertificateException, IOException, KeyStoreException,
			NoSuchAlgorithmException, KeyManagementException,
			UnrecoverableKeyException {
		
		// Once getInstanceQABuild has run, isQABuild stays true, so every call rebuilds the store.
		// The same holds while the revalidate flag is set, since nothing shown here clears it.
		if (instance == null || isQABuild || revalidateStore()) {
			instance = new MMKeyStore();
		}
		return instance;
	}
	
	/*
	 * Get a new MMKeyStore set up for a QA build.
	 */
	public synchronized static MMKeyStore getInstanceQABuild()
			throws CertificateException, IOException, KeyStoreException,
			NoSuchAlgorithmException, KeyManagementException,
			UnrecoverableKeyException {
		
		// The returned instance is not stored in the shared one, so each call builds a fresh
		// store.
		isQABuild = true;
		return new MMKeyStore();
	}
	

	public SSLContext getSslContext() {
		return sslContext;
	}

	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}

	/**
	 * Determine if keyStore needs to be regenerated
	 * 
	 * @return true if key store needs to be regenerated
	 */
	private static boolean revalidateStore() {
		return keyStoreNeedsUpdate;
	}

	/**
	 * Setter for variable that indicates that we might have a new certificate
	 * (and should regenerate keyStore)
	 * 
	 * @param needsUpdate 
	 * 		Whether the store needs an update
	 */
	public static void setRevalidateStore(boolean needsUpdate) {
		// Setting this to true makes every later getInstance call rebuild the store until it is
		// set back to false.
		keyStoreNeedsUpdate = needsUpdate;
	}
	
	private static final String CERT_BEGIN = "-----BEGIN CERTIFICATE-----\n";
	private static final String CERT_END =  "-----END CERTIFICATE-----";
}
