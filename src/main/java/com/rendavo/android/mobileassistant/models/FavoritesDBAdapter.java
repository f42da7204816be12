/*
 * Turns a ConferenceProfile into the column values of one favorites row, using the column names
 * from FavoritesDbTable; the table name and column list given to the constructor go straight to
 * ObjectDBAdapter.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

public class FavoritesDBAdapter extends ObjectDBAdapter {

	public FavoritesDBAdapter( String nameTable, String[] aColumns ) {
		super( nameTable, aColumns );
	}
	
	@Override
	protected ContentValues createContentValues(Object obj) {
		ContentValues values = new ContentValues();
		// Any object that is not a ConferenceProfile, null included, yields an empty
		// ContentValues.
		if ( obj instanceof ConferenceProfile )
		{
			final ConferenceProfile conference = ( ConferenceProfile )obj;
			// The name parts, the full name and the dial-in number are read through getName() and
			// getDialInNumber(), so a profile with either of them null throws here.
			values.put( FavoritesDbTable.KEY_FIRSTNAME, conference.getName().getFirstName() );
    		values.put( FavoritesDbTable.KEY_LASTNAME, conference.getName().getLastName() );
    		values.put( FavoritesDbTable.KEY_FULLNAME, conference.getName().toString() );
    		values.put( FavoritesDbTable.KEY_PHONE, conference.getDialInNumber().toString() );
    		values.put( FavoritesDbTable.KEY_NOTES, conference.getNotes() );
    		values.put( FavoritesDbTable.KEY_CONFERENCE, conference.getConferenceCode() );
    		values.put( FavoritesDbTable.KEY_ACCOUNTID, conference.getAccountID() );
		}
		
		return values;
	}

}
