// Stand-in for New Relic's Android agent (com.newrelic.agent.android, not served): the agent
// wraps a URLConnection to time it; this returns the connection itself.
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class URLConnectionInstrumentation {

    private URLConnectionInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
