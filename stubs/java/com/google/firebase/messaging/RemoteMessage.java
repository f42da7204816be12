// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (firebase-messaging, not served): a push as
// the service receives it, read from the extras of its MESSAGING_EVENT intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle m_bundle;
    private Map<String, String> m_data;

    public RemoteMessage(Bundle bundle) {
        m_bundle = bundle;
    }

    public String getFrom() {
        return m_bundle.getString("from");
    }

    /** The message's data payload: every extra but the sender and the "google."/"gcm." keys. */
    public synchronized Map<String, String> getData() {
        if (m_data == null) {
            m_data = new HashMap<String, String>();
            for (String key : m_bundle.keySet()) {
                Object value = m_bundle.get(key);
                if (value instanceof String && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")
                        && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                    m_data.put(key, (String) value);
                }
            }
        }
        return m_data;
    }
}
