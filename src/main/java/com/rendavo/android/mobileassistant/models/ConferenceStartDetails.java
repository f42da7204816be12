/*
 * Mutable holder for the details of starting or joining a conference: a start flag, web room,
 * conference code, leader pin, URL and event id, each read and written through plain getters and
 * setters with no checks.
 */
package com.rendavo.android.mobileassistant.models;

import java.net.URL;

public class ConferenceStartDetails {
    private boolean mIsStart;
    private String mWebRoom;
    private String mConfCode;
    private String mLeaderPin;
    private URL mURL;
    private int mEventID;

    /**
     * Strings start empty rather than null, the URL starts null, and the event id is -1 until one
     * is assigned.
     */
    public ConferenceStartDetails() {
        mWebRoom = "";
        mConfCode = "";
        mLeaderPin = "";
        mURL = null;
        mIsStart = false;
        mEventID = -1;
    }


    public boolean isIsStart() {
        return mIsStart;
    }

    public void setIsStart(boolean isStart) {
        this.mIsStart = isStart;
    }

    public String getWebRoom() {
        return mWebRoom;
    }

    public void setWebRoom(String webRoom) {
        this.mWebRoom = webRoom;
    }

    public String getConfCode() {
        return mConfCode;
    }

    public void setConfCode(String confCode) {
        this.mConfCode = confCode;
    }

    public String getLeaderPin() {
        return mLeaderPin;
    }

    public void setLeaderPin(String leaderPin) {
        this.mLeaderPin = leaderPin;
    }

    public URL getUrl() {
        return mURL;
    }

    public void setUrl(URL url) {
        this.mURL = url;
    }

    public int getEventID() {
        return mEventID;
    }

    public void setEventID(int eventID) {
        this.mEventID = eventID;
    }

}
