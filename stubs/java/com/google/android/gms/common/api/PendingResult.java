// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (play-services-basement, not
// served): the result of an API call; the stand-ins do the work when called and hand the result to the callback on
// the main thread, as Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R m_result;

    public PendingResult(R result) {
        m_result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(m_result);
            }
        });
    }
}
