package com.rendavo.android.mobileassistant.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.UtilityManager;

import java.util.TreeMap;

/**
 * Looks up the photos of the device contacts with a given name off the main thread and hands
 * them to the listener on the main thread.
 */
public class FetchImageByName extends AsyncTask<String, Void, TreeMap<Contact, Bitmap>> {

	public interface OnContactFetchListener {
		Bitmap onContactFetch(TreeMap<Contact, Bitmap> contactImageSet);
	}

	private final OnContactFetchListener m_listener;

	public FetchImageByName(OnContactFetchListener listener) {
		m_listener = listener;
	}

	@Override
	protected TreeMap<Contact, Bitmap> doInBackground(String... names) {
		return UtilityManager.getInstance().getNativeContactImageMapForName(names[0]);
	}

	@Override
	protected void onPostExecute(TreeMap<Contact, Bitmap> contactImageSet) {
		m_listener.onContactFetch(contactImageSet);
	}
}
