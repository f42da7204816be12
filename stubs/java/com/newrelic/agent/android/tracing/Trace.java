// Stand-in for New Relic's Android agent (com.newrelic.agent.android, not served): one traced
// interval, with its name and start time.
package com.newrelic.agent.android.tracing;

public class Trace {
    public final String displayName;
    public final long entryTimestamp;

    public Trace(String displayName) {
        this.displayName = displayName;
        this.entryTimestamp = System.currentTimeMillis();
    }
}
