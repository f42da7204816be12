/*
 * First-run setup screen that lets the user add an account, continue without one, or use or
 * register a West ID, then hands control to another activity. onCreate builds the branded layout,
 * wires each button to its next activity and sets the West ID views' visibility from a stored
 * preference and a build flag. Continuing without an account first goes through the contacts
 * permission flow. The answer comes back through onRequestPermissionsResult, which opens the tabs
 * screen. Keyboard configuration changes show or hide the West ID register button and hint again
 * after creation.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.BuildConfig;
import com.rendavo.android.mobilemeet.R;

public class SetupAccountActivity extends PassProtectedActivity {

    private Button m_registerWestID;
    private TextView m_westIDHint;
    /**
     * Set to true when the add-account button is tapped; nothing in this class reads it, but it is
     * public, so other code can.
     */
    public boolean m_addingAccount = false;
    /**
     * Holds the contacts-permission rationale dialog once it has been built and shown.
     */
    private AlertDialog m_alert = null;
    /**
     * Button for signing in with an existing West ID, as opposed to m_registerWestID, which
     * registers a new one.
     */
    private Button m_westUD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android only accepts window features requested before content is added, so this call has
        // to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.setup_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        // Must run after setContentView, because switchBackground looks up views in the inflated
        // layout.
        this.switchBackground();

        final Button addAccountButton = (Button) this.findViewById(R.id.button_add_account);
        if (addAccountButton != null)
            addAccountButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View view) {
                    m_addingAccount = true;
                    final Intent myIntent = new Intent(SetupAccountActivity.this, AddAccountActivity.class);
                    // Both this button and the two West ID buttons pass the first-time extra with
                    // the value 1 to the screen they open.
                    myIntent.putExtra("com.rendavo.android.mobileassistant.firsttime", 1);
                    SetupAccountActivity.this.startActivity(myIntent);

                    // Finishing here means the back button in AddAccountActivity cannot return to
                    // this setup screen.
                    SetupAccountActivity.this.finish();
                }

            });

        final Button noAccountButton = (Button) this.findViewById(R.id.button_no_account);
        if (noAccountButton != null)
            noAccountButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // If the permission is already granted, go straight to the tabs. If Android
                    // advises showing a rationale, show the dialog first. Otherwise request the
                    // permission directly, and onRequestPermissionsResult then moves on.
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SetupAccountActivity.this);
                            // setCancelable(false) leaves only two exits: the positive button,
                            // which requests the permission, and Skip, which opens the tabs
                            // without it.
                            builder.setMessage(String.format("Allow %1$s to access your Contacts in order to display contact photos", getString(R.string.app_name))).setCancelable(false).setPositiveButton(getString(R.string.txtSettings),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, HomeScreenFragment.CONTACT_REQUEST_CODE);
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getString(R.string.BTNskip),
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    final Intent myIntent = new Intent(SetupAccountActivity.this, TabsActivity.class);
                                                    // CLEAR_TOP removes any activities above an existing
                                                    // TabsActivity in the task instead of stacking a
                                                    // second copy.
                                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    SetupAccountActivity.this.startActivity(myIntent);
                                                    SetupAccountActivity.this.finish();
                                                    dialog.dismiss();
                                                }
                                            });
                            final AlertDialog alert = builder.create();
                            m_alert = alert;
                            m_alert.show();
                        } else {
                            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, HomeScreenFragment.CONTACT_REQUEST_CODE);
                        }
                    } else {
                        final Intent myIntent = new Intent(SetupAccountActivity.this, TabsActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SetupAccountActivity.this.startActivity(myIntent);
                        SetupAccountActivity.this.finish();
                    }
                }
            });


        m_westUD = (Button) this.findViewById(R.id.button_setup_west_ud);
        m_westUD.setText(getString(R.string.WestIDUse, getString(R.string.WestIDLabel)));
        if (m_westUD != null)
            m_westUD.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // Unlike adding an account, this does not finish the activity, so pressing
                    // back in WestIDActivity returns to this screen.
                    final Intent myIntent = new Intent(SetupAccountActivity.this, WestIDActivity.class);
                    myIntent.putExtra("com.rendavo.android.mobileassistant.firsttime", 1);
                    SetupAccountActivity.this.startActivity(myIntent);

                }
            });


        m_registerWestID = (Button) this.findViewById(R.id.button_register_west_id);
        m_registerWestID.setText(getString(R.string.WestIDRegister, getString(R.string.WestIDLabel)));
        if (m_registerWestID != null)
        {
            m_registerWestID.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {

                    final Intent myIntent = new Intent(SetupAccountActivity.this, WestIDActivity.class);
                    myIntent.putExtra("com.rendavo.android.mobileassistant.firsttime", 1);
                    SetupAccountActivity.this.startActivity(myIntent);

                }
            });
        }

        m_westIDHint = (TextView) this.findViewById(R.id.west_id_hint);
        m_westIDHint.setText(getString(R.string.WestIDDesc, getString(R.string.WestIDLabel), getString( R.string.West)));

        // The flag defaults to false, so on a fresh install the register button and hint start out
        // visible.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
        boolean westIDUsed = preferences.getBoolean("westID.used", false);

        // The build flag check below runs afterwards and sets these views again, keeping them
        // hidden once a West ID has been used.
        if(westIDUsed)
        {
            m_registerWestID.setVisibility(View.GONE);
            m_westIDHint.setVisibility(View.GONE);
        }

        // The build flag wins over the earlier block. For example, with USE_WEST_ID true and
        // westIDUsed false, all three West ID views are visible. With USE_WEST_ID false, all three
        // are hidden whatever the preference says.
        if(BuildConfig.USE_WEST_ID)
        {
            m_westUD.setVisibility(View.VISIBLE);
            m_registerWestID.setVisibility(westIDUsed ? View.GONE : View.VISIBLE);
            m_westIDHint.setVisibility(westIDUsed ? View.GONE : View.VISIBLE);
        }
        else
        {
            m_westUD.setVisibility(View.GONE);
            m_registerWestID.setVisibility(View.GONE);
            m_westIDHint.setVisibility(View.GONE);
        }

    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("mm.*.debug", "keyboardHidden = " + newConfig.keyboardHidden);
        Log.i("mm.*.debug", "keyboard = " + newConfig.keyboard);
        if(newConfig.keyboard == Configuration.KEYBOARD_QWERTY)
        {
            m_registerWestID.setVisibility(View.VISIBLE);
            m_westIDHint.setVisibility(View.VISIBLE);
        }
        else
        {
            m_registerWestID.setVisibility(View.GONE);
            m_westIDHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 22: {
                final Intent myIntent = new Intent(this, TabsActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(myIntent);
                this.finish();
            }
        }
    }

    /**
     * Tints the tile background with the brand color and fills the setup tip with the company
     * name. With DST_ATOP, the tile's own pixels stay on top and the brand color fills the tile's
     * transparent areas.
     */
    public void switchBackground() {
        final Resources theResources = this.getResources();
        final int theBackgroundColor = BrandManager.getInstance().getBackgroundColor();
        final Drawable theBackgroundDrawable = theResources.getDrawable(R.drawable.homescreen_tile);
        final RelativeLayout theBackground = (RelativeLayout) this.findViewById(R.id.setup_account);

        theBackgroundDrawable.setColorFilter(theBackgroundColor, Mode.DST_ATOP);
        theBackground.setBackground(theBackgroundDrawable);

        final TextView theText = (TextView) this.findViewById(R.id.label_setup_tip);
        // The setupTip string is expected to contain one format placeholder, which receives the
        // company name.
        theText.setText(String.format(this.getString(R.string.setupTip), this.getString(R.string.company_name)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
