/*
 * Handles a click on the fingerprint dialog's cancel button. When the dialog's host activity is a
 * PassProtectionActivity, its fingerprint checkbox is unchecked first; the dialog is then
 * dismissed in every case.
 */
package com.rendavo.android.mobileassistant;

import android.view.View;
import android.widget.CheckBox;

import com.rendavo.android.mobilemeet.R;

/**
 * OnClickListener to cancel fingerprint auth dialog
 */
class CancelButtonListener implements View.OnClickListener {

    final FingerprintAuthenticationDialogFragment fragment;

    CancelButtonListener(FingerprintAuthenticationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.mActivity instanceof PassProtectionActivity) {
            ((CheckBox) ((PassProtectionActivity) fragment.mActivity).findViewById(R.id.fingerprint_checkbox)).setChecked(false);
        }
        fragment.dismiss();
    }
}
