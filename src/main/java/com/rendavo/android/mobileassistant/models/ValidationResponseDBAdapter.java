/*
 * Turns a ValidationManagerResponse into an Android ContentValues row by mapping each of its
 * getters to a lowercase column key. The constructor only forwards the table name and column list
 * to the ObjectDBAdapter base. createContentValues is the override that supplies the data for one
 * object.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

public class ValidationResponseDBAdapter extends ObjectDBAdapter {

    /**
     * tableName and allColumns pass straight to the base constructor. Nothing here checks that
     * allColumns contains the keys written in createContentValues.
     */
    public ValidationResponseDBAdapter(String tableName, String[] allColumns) {
        super(tableName, allColumns);
    }

    @Override
    public ContentValues createContentValues(Object o) {
        // For null or any object other than a ValidationManagerResponse, instanceof is false and
        // this empty ContentValues is returned without an exception.
        ContentValues values = new ContentValues();
        if(o instanceof ValidationManagerResponse) {
            ValidationManagerResponse vr = (ValidationManagerResponse) o;
            // ContentValues keeps a key even when a getter returns null. For a matching object,
            // every key below is therefore present, some possibly with null values.
            values.put("conferencecode", vr.getConfCode());
            values.put("timestamp", Long.valueOf(vr.getTimestamp()));
            // Dial-out is read through isDialOutEnabled. The is- and get- forms return the same
            // field, so either call gives the same value.
            values.put("dialoutenabled", Boolean.valueOf(vr.isDialOutEnabled()));
            values.put("targetserver", vr.getServerTargetName());
            values.put("token", vr.getServerTokenString());
            values.put("sessionid", vr.getSessionIdString());
            values.put("fname", vr.getFName());
            values.put("lname", vr.getLName());
            values.put("clientpermission", vr.getClientPermissionString());
            values.put("emailtoken", vr.getEmailTokenString());
            values.put("shorturl", vr.getShortUrl());
            values.put("participantid", vr.getParticipantId());
            values.put("voipenabled", Boolean.valueOf(vr.isVoipEnabled()));
            values.put("pushenabled"	 ,Boolean.valueOf(vr.isPushEnabled()));
            values.put("dualpasscodeenabled", Boolean.valueOf(vr.isDualPasscodeEnabled()));
            values.put("participantsynccode", vr.getParticipantSynccode());
            // Long switches are boxed unchanged, so a securityEnabled of 3 is stored as 3 and not
            // as a boolean.
            values.put("securityenabled", Long.valueOf(vr.getSecurityEnabled()));
            values.put("phonepacenabled", Long.valueOf(vr.getPhonePacEnabled()));
            values.put("phonepac2enabled", Long.valueOf(vr.getPhonePac2Enabled()));
            values.put("passwordrequired", Long.valueOf(vr.getPasswordRequired()));
            values.put("wifirequired", Long.valueOf(vr.getWifiRequired()));
            values.put("backgroundcolor", vr.getBackgroundColor());
            values.put("logopath", vr.getLogoPath());
            values.put("brandingenabled", Boolean.valueOf(vr.getBrandingEnabled()));
            // The password goes in under "passwd", unlike most keys here, which copy the getter
            // name.
            values.put("passwd", vr.getPassword());
            values.put("logotimestamp", Long.valueOf(vr.getLogoTimestamp()));
            values.put("tokentimestamp", Long.valueOf(vr.getTokenTimestamp()));
            values.put("tokenexpiration", Long.valueOf(vr.getTokenExpiration()));
            // Only the numeric result is written. The response's validation message has no key in
            // this map.
            values.put("validationresult", Long.valueOf(vr.getValidationResult()));
            values.put("videoserver", vr.getVideoServerString());
            values.put("videotoken", vr.getVideoTokenString());
            values.put("athenaserver", vr.getAthenaServerString());
            values.put("athenatoken", vr.getAthenaTokenString());
            values.put("athenaviewertoken", vr.getAthenaViewerTokenString());
            values.put("disclaimerenabled", Boolean.valueOf(vr.getDisclaimerEnabled()));
            values.put("disclaimerurl", vr.getDisclaimerUrl());
            values.put("disclaimertitle", vr.getDisclaimerTitle());
            values.put("disclaimerbody", vr.getDisclaimerBody());
            values.put("disclaimerlink", vr.getDisclaimerLinkText());
            values.put("ownerid", vr.getOwnerId());
            // The primitive boolean here and for "isuniqueid" is autoboxed to Boolean, which
            // matches the explicit Boolean.valueOf calls above.
            values.put("removepause", vr.getRemovePauseEnabled());
            values.put("staticid", vr.getStaticID());
            values.put("isuniqueid", vr.getIsUniqueID());
        }
        return values;
    }
}
