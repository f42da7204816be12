/*
 * Turns a BillingReference into ContentValues holding first name, last name, reference code and
 * account ID under literal column names; any other input yields empty values.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

public class BillingReferenceDBAdapter extends ObjectDBAdapter {

	public BillingReferenceDBAdapter(String sDatabaseName, String[] asColumns) {
		super(sDatabaseName, asColumns);
	}

	@Override
	protected ContentValues createContentValues(Object input) {
		ContentValues cv = new ContentValues();

		if (input instanceof BillingReference) {
			BillingReference newRef = (BillingReference) input;
			cv.put("firstname", newRef.getName().getFirstName());
			cv.put("lastname", newRef.getName().getLastName());
			cv.put("refcode", newRef.getReferenceCode());
			// References whose account ID was never set store -1 here.
			cv.put("accountid", newRef.getAccountID());
		}
		
		return cv;
	}
}
