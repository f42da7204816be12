// Stand-in for New Relic's Android agent (com.newrelic.agent.android, not served): org.json
// JSONArray parsing, passed straight through.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;
import org.json.JSONException;

public final class JSONArrayInstrumentation {

    private JSONArrayInstrumentation() {
    }

    public static JSONArray init(String json) throws JSONException {
        return new JSONArray(json);
    }
}
