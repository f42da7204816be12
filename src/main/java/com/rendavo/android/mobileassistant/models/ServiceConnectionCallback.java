package com.rendavo.android.mobileassistant.models;

import android.support.customtabs.CustomTabsClient;

/**
 * ServiceConnection holds implementers only weakly, so the owner must keep its own reference.
 */
public interface ServiceConnectionCallback {

    // Called when the service is connected
    void onServiceConnected(CustomTabsClient client);

    // Called when the service is disconnected
    void onServiceDisconnected();
}
