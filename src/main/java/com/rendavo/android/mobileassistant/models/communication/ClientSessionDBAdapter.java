/*
 * Supplies the row values for storing client session objects through the shared ObjectDBAdapter,
 * putting a session ID string into its column.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.content.ContentValues;

import com.rendavo.android.mobileassistant.models.ObjectDBAdapter;

public class ClientSessionDBAdapter extends ObjectDBAdapter {

	public ClientSessionDBAdapter(String dbTableName, String[] sKeyValues) {
		super(dbTableName, sKeyValues);
	}

	protected ContentValues createContentValues(Object value ) {
		ContentValues values = new ContentValues();		
		// Any value that is not a String yields an empty ContentValues.
		if (value instanceof String) 
	    	values.put( ClientSessionDbTable.KEY_CLIENT_SESSION_ID, (String)value );
		return values;
	}

}
