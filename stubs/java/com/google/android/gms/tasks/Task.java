// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks, not on the build's
// class path): the outcome of an asynchronous operation; listeners hear of it on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult m_result;
    private final Exception m_exception;

    /** A completed task: successful with result when exception is null. */
    public Task(TResult result, Exception exception) {
        m_result = result;
        m_exception = exception;
    }

    public boolean isSuccessful() {
        return m_exception == null;
    }

    public TResult getResult() {
        if (m_exception != null) {
            throw new IllegalStateException(m_exception);
        }
        return m_result;
    }

    public Exception getException() {
        return m_exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
