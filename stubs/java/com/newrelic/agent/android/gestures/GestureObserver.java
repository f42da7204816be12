// Stand-in for New Relic's Android agent (com.newrelic.agent.android, not served): keeps the set
// of activities and fragments currently started, as reported by their onStart/onStop.
package com.newrelic.agent.android.gestures;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class GestureObserver {

    private static final GestureObserver INSTANCE = new GestureObserver();

    private final Set<Object> started = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

    private GestureObserver() {
    }

    public static GestureObserver getInstance() {
        return INSTANCE;
    }

    public void onActivityOrFragmentStarted(Object component) {
        started.add(component);
    }

    public void onActivityOrFragmentStopped(Object component) {
        started.remove(component);
    }
}
