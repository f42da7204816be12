package com.rendavo.android.mobileassistant.util;

import android.os.AsyncTask;

import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;

import java.util.TreeSet;

/**
 * Looks up the device contacts matching a phone number off the main thread and hands them to the
 * listener on the main thread.
 */
public class FetchContacts extends AsyncTask<Phone, Void, TreeSet<Contact>> {

	public interface OnContactFetchListener {
		Name onContactFetch(TreeSet<Contact> contacts);
	}

	private final OnContactFetchListener m_listener;

	public FetchContacts(OnContactFetchListener listener) {
		m_listener = listener;
	}

	@Override
	protected TreeSet<Contact> doInBackground(Phone... phones) {
		return UtilityManager.getInstance().getNativeContactsSetForPhoneNumber(phones[0].getNumber());
	}

	@Override
	protected void onPostExecute(TreeSet<Contact> contacts) {
		m_listener.onContactFetch(contacts);
	}
}
