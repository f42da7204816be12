package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

/**
 * Writes only the call-me flag, stored as 1 or 0. Any object that is not an RendavoAccount
 * yields empty values.
 */
public class DefaultAccountDBAdapter extends ObjectDBAdapter {

	public DefaultAccountDBAdapter(String tableName, String[] columns) {
		super(tableName, columns);
	}

	@Override
	protected ContentValues createContentValues(Object obj) {
		ContentValues values = new ContentValues();

		if (obj instanceof RendavoAccount) {
			values.put(DefaultAccountDbTable.KEY_CALLMEFLAG, ((RendavoAccount) obj).getCallMeFlag() ? 1 : 0);
		}
		return values;
	}

}
