package com.rendavo.android.mobileassistant.util;

import android.content.Context;

import com.rendavo.android.mobileassistant.models.validation.RequestParameters;

/**
 * Pinned HTTP client for the test environments: its key store is rebuilt from the stored
 * certificates for each client (MMKeyStore.getInstanceQABuild). Sends the app's user agent.
 */
public class MiniBatHttpClient extends MMHttpClientPinned {

	public MiniBatHttpClient(Context context) {
		super(new RequestParameters(context).getUserAgent());
	}

	@Override
	protected MMKeyStore getKeyStore() throws Exception {
		return MMKeyStore.getInstanceQABuild();
	}
}
