/*
 * Callback for starting an options-menu fragment, with a back-stack flag.
 */
package com.rendavo.android.mobileassistant;

public interface TabbedFragmentListener {
    public void onStartFragmentCallback(OptionsMenuFragment with, boolean moveBackStack);
}
