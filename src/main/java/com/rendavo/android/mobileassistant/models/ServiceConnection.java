package com.rendavo.android.mobileassistant.models;

import android.content.ComponentName;
import android.support.c.b_2;
import android.support.c.d_2;

import java.lang.ref.WeakReference;

public class ServiceConnection extends d_2 {
    /**
     * Held weakly, so this connection does not keep the callback alive. Events are dropped once
     * the callback has been collected.
     */
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, b_2 customTabsClient) {
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) connectionCallback.onServiceConnected(customTabsClient);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) connectionCallback.onServiceDisconnected();
    }
}
