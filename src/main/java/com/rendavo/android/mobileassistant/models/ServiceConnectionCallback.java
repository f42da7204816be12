package com.rendavo.android.mobileassistant.models;

import android.support.c.b_2;

/**
 * ServiceConnection holds implementers only weakly, so the owner must keep its own reference.
 */
public interface ServiceConnectionCallback {

    // Called when the service is connected
    void onServiceConnected(b_2 client);

    // Called when the service is disconnected
    void onServiceDisconnected();
}
