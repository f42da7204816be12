// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base, not
// served): a client for one Google account; connect() succeeds and reports onConnected on the main thread. The
// Drive stand-in keeps that account's files under the app's files dir (see Drive).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context m_context;
        private String m_accountName;
        private final List<ConnectionCallbacks> m_callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> m_failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** Drive is the only API the stand-ins offer. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            m_accountName = accountName;
            return this;
        }

        /** The local Drive asks for no consent. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            m_callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            m_failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context m_context;
    private final String m_accountName;
    private final List<ConnectionCallbacks> m_callbacks;
    private volatile boolean m_connected = false;

    private GoogleApiClient(Builder builder) {
        m_context = builder.m_context;
        m_accountName = builder.m_accountName;
        m_callbacks = new ArrayList<ConnectionCallbacks>(builder.m_callbacks);
    }

    public Context getContext() {
        return m_context;
    }

    /** The account the client was built for; the stand-in's own accessor. */
    public String getAccountName() {
        return m_accountName;
    }

    public boolean isConnected() {
        return m_connected;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m_connected) {
                    return;
                }
                m_connected = true;
                for (ConnectionCallbacks callbacks : m_callbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        m_connected = false;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        m_callbacks.remove(callbacks);
    }

    /** The stand-in never fails to connect, so it keeps no failed listeners to remove. */
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }
}
