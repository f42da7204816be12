/*
 * Turns a ConferenceHistory into the column values of one history row. The name, phone, notes and
 * conference code come from its profile, while the account ID and the dates come from the history
 * object itself. Any other object yields an empty ContentValues. The column names come from
 * HistoryDbTable.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

public class HistoryDBAdapter extends ObjectDBAdapter {

	public HistoryDBAdapter( String nameTable, String[] aColumns ) {
		super( nameTable, aColumns );
	}
	
	@Override
	protected ContentValues createContentValues(Object obj) {
		ContentValues values = new ContentValues();
		if ( obj instanceof ConferenceHistory )
		{
			final ConferenceHistory conference = ( ConferenceHistory )obj;
			values.put( HistoryDbTable.KEY_FIRSTNAME, conference.getProfile().getName().getFirstName() );
    		values.put( HistoryDbTable.KEY_LASTNAME, conference.getProfile().getName().getLastName() );
    		values.put( HistoryDbTable.KEY_FULLNAME, conference.getProfile().getName().toString() );
    		values.put( HistoryDbTable.KEY_PHONE, conference.getProfile().getDialInNumber().toString() );
    		values.put( HistoryDbTable.KEY_NOTES, conference.getProfile().getNotes() );
    		values.put( HistoryDbTable.KEY_CONFERENCE, conference.getProfile().getConferenceCode() );
    		// The account ID is read from the history entry, not from the profile that the other
    		// fields come from.
    		values.put( HistoryDbTable.KEY_ACCOUNTID, conference.getAccountID() );
    		// Dates are stored as milliseconds from Date.getTime(), e.g. a start of 1000 ms after
    		// the epoch is stored as 1000. A null start date throws here.
    		values.put( HistoryDbTable.KEY_STARTDATE, conference.getStartDate().getTime() );
    		// With no end date an empty string is stored; SQLite cannot turn "" into an integer,
    		// so that row holds text in the integer enddate column.
    		if(conference.getEndDate() != null){
    			values.put( HistoryDbTable.KEY_ENDDATE, conference.getEndDate().getTime() );
    		} else{
    			values.put( HistoryDbTable.KEY_ENDDATE, new String() );
    		}
		}
		
		return values;
	}

}
