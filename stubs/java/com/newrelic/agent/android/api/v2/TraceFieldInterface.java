// Stand-in for New Relic's Android agent (com.newrelic.agent.android, not served): implemented by
// classes that hold the agent's current trace.
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {
    void _nr_setTrace(Trace trace);
}
