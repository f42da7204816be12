/*
 * Click handler that marks cellular data as allowed on the current conference, then re-runs the
 * given fragment's onResume so its resume logic sees the new flag.
 */
package com.rendavo.android.mobileassistant;

import android.view.View;

import com.rendavo.android.mobileassistant.models.MeetingControl;

class CellularAllowClickListener implements View.OnClickListener {
    final ScreenSlidePageFragment fragment;

    CellularAllowClickListener(ScreenSlidePageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MeetingControl.getInstance().getConference().setIsCellularDataAllowed(true); //let App know that cellular data is allowed
        fragment.onResume();
    }
}
