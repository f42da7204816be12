/*
 * Callback interface that hands over one typed result when a callable finishes.
 */
package com.rendavo.android.mobileassistant.util;

public interface AsyncResponse<T> {
    void callableFinished (T callableResponse);
}
