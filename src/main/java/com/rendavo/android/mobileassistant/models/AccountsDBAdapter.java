/*
 * Converts a RendavoAccount into ContentValues keyed by the AccountsDbTable column names, for the
 * ObjectDBAdapter base class to write. Boolean flags are stored as 1 or 0 and dial-in numbers as
 * their string form. The active flag is not read from the account; it is derived at write time
 * from AccountManager.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

/**
 * Maps an RendavoAccount onto the accounts table columns named in AccountsDbTable.
 */
public class AccountsDBAdapter extends ObjectDBAdapter {

	public AccountsDBAdapter(String sDatabaseName, String[] asColumns) {
		super(sDatabaseName, asColumns);
	}

	@Override
	protected ContentValues createContentValues(Object input) {
		ContentValues cv = new ContentValues();

		// Any other input type falls through and returns an empty ContentValues.
		if (input instanceof RendavoAccount) {
			RendavoAccount inputAccount = (RendavoAccount) input;

			// getName() and the three dial-in number getters are dereferenced directly, so the
			// account must carry a non-null name and non-null numbers.
			cv.put(AccountsDbTable.KEY_FIRSTNAME, inputAccount.getName().getFirstName());
			cv.put(AccountsDbTable.KEY_LASTNAME, inputAccount.getName().getLastName());
			cv.put(AccountsDbTable.KEY_PIN, inputAccount.getPin());
			cv.put(AccountsDbTable.KEY_CONFERENCE, inputAccount.getConferenceID());
			cv.put(AccountsDbTable.KEY_CALLMEFLAG, inputAccount.getCallMeFlag() ? 1 : 0);
			cv.put(AccountsDbTable.KEY_DIALINNUMBER, inputAccount.getDialInNumber().toString());
			cv.put(AccountsDbTable.KEY_PUSH_ENABLED, inputAccount.getPushEnabledFlag() ? 1 : 0);
			cv.put(AccountsDbTable.KEY_DUAL_PASSCODE_ENABLED, inputAccount.getDualPasscodeEnabledFlag() ? 1 : 0);
			cv.put(AccountsDbTable.KEY_SECURITY_ENABLED, inputAccount.getSecurityEnabled());
			cv.put(AccountsDbTable.KEY_PHONE_PAC_ENABLED, inputAccount.getPacRequired());
			cv.put(AccountsDbTable.KEY_PHONE_PAC_2_ENABLED, inputAccount.getPac2Required());
			cv.put(AccountsDbTable.KEY_PASSWORD_REQUIRED, inputAccount.getPasswordRequired());
			cv.put(AccountsDbTable.KEY_WIFI_REQUIRED, inputAccount.getWifiRequired());
			cv.put(AccountsDbTable.KEY_BACKGROUND_COLOR, inputAccount.getBackgroundColor());
			cv.put(AccountsDbTable.KEY_LOGO_PATH, inputAccount.getLogoPath());
			cv.put(AccountsDbTable.KEY_VOIP_ENABLED, inputAccount.getVoipEnabledFlag() ? 1 : 0);
            // A true branding flag is written as 0 and false as 1, the opposite of every other
            // flag here, so a stored 0 means branding was enabled.
            cv.put(AccountsDbTable.KEY_BRANDING_ENABLED, inputAccount.getBrandingEnabled() ? 0 : 1); //reverse to prep for SQL
			cv.put(AccountsDbTable.KEY_MEETING_PRIMARY, inputAccount.getPrimaryDialInNumber().toString());
			cv.put(AccountsDbTable.KEY_MEETING_SECONDARY, inputAccount.getSecondaryDialInNumber().toString());
			cv.put(AccountsDbTable.KEY_OWNER_ID, inputAccount.getOwnerID());
			cv.put(AccountsDbTable.KEY_UNIQUE_ID, inputAccount.getIsUniqueCode());
			
			RendavoAccount activeAccount = AccountManager.getInstance().getActiveAccount();
			// Only a non-null active account with the same ID marks this row active; with no
			// active account, isactive is written as 0.
			boolean isActive = activeAccount != null && activeAccount.getID() == inputAccount.getID();
			cv.put(AccountsDbTable.KEY_ISACTIVE, isActive ? 1 : 0);
			cv.put(AccountsDbTable.KEY_PROMPT_FOR_REFERENCE, inputAccount.getPromptForReference() ? 1 : 0);
			cv.put(AccountsDbTable.KEY_WEST_ID_ENABLED, inputAccount.getWestIDEnabled() ? 1 : 0);
		}

		return cv;
	}
}
