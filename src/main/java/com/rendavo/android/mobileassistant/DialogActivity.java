/*
 * Shows a two-button alert as soon as the activity is created and reports the user's choice to a
 * listener registered statically beforehand. OK calls onPositiveAction; Cancel and dismissing the
 * dialog both call onNegativeAction. Each path then drops the listener and finishes, so one
 * registration serves one dialog.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.rendavo.android.mobilemeet.R;

public class DialogActivity extends PassProtectedActivity {

    /**
     * Static so a caller can register it before starting the activity; when it is null, each
     * choice only closes the screen.
     */
    private static IDialogNotifications m_listener = null;
    public static interface IDialogNotifications
    {
        void onPositiveAction();
        void onNegativeAction();
    }

    public static void setIDialogNotificationsListener(IDialogNotifications listener)
    {
        m_listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Example Conferencing");
        alertDialog.setMessage("Tap OK to control your meeting.");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BTNok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(m_listener != null)
                        {
                            m_listener.onPositiveAction();
                        }

                        // Clearing after the callback makes the registration single-use, so the
                        // next dialog needs a fresh listener.
                        m_listener = null;
                        finish();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(m_listener != null)
                        {
                            m_listener.onNegativeAction();
                        }

                        m_listener = null;
                        finish();
                    }
                });
        // Back-press or other cancellation is handled exactly like the Cancel button.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(m_listener != null)
                        {
                            m_listener.onNegativeAction();
                        }

                        m_listener = null;
                        finish();
                    }
                });
        alertDialog.show();
    }
}
