/*
 * Abstract base fragment that makes sure an arguments bundle exists and reports its start and stop
 * to the New Relic gesture observer. It also holds a New Relic Trace set through _nr_setTrace.
 */
package com.rendavo.android.mobileassistant;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.gestures.GestureObserver;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public abstract class OptionsMenuFragment extends Fragment implements TraceFieldInterface {

	public OptionsMenuFragment()
	{
		super();
		// A new fragment starts with an empty bundle, so subclasses can add arguments without a
		// null check.
		Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
		setArguments(arguments);

	}
    @Override
    public void onStart() {
        super.onStart();
        GestureObserver.getInstance().onActivityOrFragmentStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GestureObserver.getInstance().onActivityOrFragmentStopped(this);
    }


	/**
	 * Set only by _nr_setTrace; nothing else in this class reads it.
	 */
	public Trace _nr_trace;

	@Override
	public void _nr_setTrace (Trace _nr_trace) {
		try {
			this._nr_trace = _nr_trace;
		} catch (Exception e) {
		}
	}

}
