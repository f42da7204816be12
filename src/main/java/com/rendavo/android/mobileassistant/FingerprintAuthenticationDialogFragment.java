/*
 * Shows a dialog that cannot be cancelled by back or outside taps and listens for a fingerprint
 * from onResume to onPause. setStage must be FINGERPRINT before the dialog resumes for listening
 * to start, and START mode also needs setActivity. A recognised finger either stores the
 * fingerprint flag in shared preferences (ADD), or clears failed passcode attempts, renews the
 * entry time and finishes the host activity with the passcode OK result (START). Failures and
 * errors only update the status text.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobilemeet.R;

/**
 * Asks for a fingerprint. In ADD mode a recognised finger turns fingerprint unlock on; in START
 * mode it unlocks the app as a correct passcode does.
 */
@TargetApi(23)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum FingerprintDialogModes { START, ADD }

    public enum Stage { FINGERPRINT }

    /**
     * Read only on a START success, where the host is finished with the passcode result.
     */
    Activity mActivity;
    private FingerprintDialogModes m_mode;
    private FingerprintManager.CryptoObject m_cryptoObject;
    private Stage m_stage;
    private CancellationSignal m_cancellationSignal;
    private TextView m_status;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setMode(FingerprintDialogModes mode) {
        m_mode = mode;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        m_cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        m_stage = stage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.use_fingerprint));
        setCancelable(false);
        View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        m_status = (TextView) view.findViewById(R.id.fingerprint_status);
        m_status.setText(getString(R.string.fingerprint_access));
        view.findViewById(R.id.cancel_button).setOnClickListener(new CancelButtonListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_stage == Stage.FINGERPRINT) {
            // A fresh signal is made on each resume because a cancelled one stays cancelled, and
            // onPause cancels it so the sensor is not held while the dialog is hidden.
            m_cancellationSignal = new CancellationSignal();
            FingerprintManager manager = (FingerprintManager) AppClass.getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            manager.authenticate(m_cryptoObject, m_cancellationSignal, 0, m_callback, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_cancellationSignal != null) {
            m_cancellationSignal.cancel();
            // Nulling it lets a later pause with nothing running do nothing.
            m_cancellationSignal = null;
        }
    }

    private final FingerprintManager.AuthenticationCallback m_callback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // ADD only sets the flag and leaves both the host activity and the passcode state
            // untouched.
            if (m_mode == FingerprintDialogModes.ADD) {
                SharedPreferences.Editor editor = AppClass.getContext().getSharedPreferences(
                        "com.rendavo.android.mobileassistant.fingerprint.password", Context.MODE_PRIVATE).edit();
                editor.putBoolean("USES_FINGERPRINT", true);
                // apply writes to disk in the background, while readers of the same preferences
                // see the flag at once.
                editor.apply();
            } else {
                // Same effect as a correct passcode: failed attempts are forgiven and the
                // recent-entry time is renewed.
                PassProtectionManager.getInstance().forgivePassFailedAttempts();
                PassProtectionManager.getInstance().updateRecentEntryTime();
                mActivity.setResult(PasswordEntryActivity.PASS_RESULT_OK);
                mActivity.finish();
            }
            dismiss();
        }

        @Override
        public void onAuthenticationFailed() {
            // An unrecognised finger leaves authentication running, so the user can try again.
            m_status.setText(getString(R.string.fingerprint_not_recognized));
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Errors end authentication, but the dialog stays open showing the system's message.
            m_status.setText(errString);
        }
    };
}
