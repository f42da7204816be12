/*
 * Shows the chosen account's details read-only: holder name, conference code, dial-in label and
 * number, the call-me and push switches, and the WestID username when enabled. onCreate binds the
 * views and sends the edit button to EditAccountActivity. onResume calls fillValues on every
 * resume, so changes made there appear on return. getAccount chooses the current unactivated
 * account while that mode is on, otherwise the account with m_accountID, falling back to the
 * active account; fillValues adds the last added account as a final fallback.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Iterator;

/**
 * Activity that displays account information
 */
public class RendavoAccountActivity extends PassProtectedActivity {
    private TextView tv_westIDusername;
    private TextView m_edConferenceCode;
    private TextView m_labelConfCode;

    private String m_tmpPin;
    private String m_tmpConfCode;

    private TextView m_tvAccountHolderName;
    private TextView m_tvDialInLabel;
    private TextView m_tvDialInPhone;

    private RelativeLayout m_containerAccountHolder;
    private RelativeLayout m_containerDialInNumber;

    private ImageButton m_btEdit;

    private String m_dialInPhoneStr = new String();
    private String m_dialInLabelStr = new String();

    private Switch m_cbCallMe;
    /**
     * Holds the last values loaded into the switches and the unactivated-account state that
     * getAccount reads.
     */
    private boolean m_fromResult = false;
    private Switch m_cbPushNotifications;
    private boolean m_callMe = false;
    private boolean m_callMeLocal = false;
    private boolean m_pushNotifications = false;
    private TextView m_tvTitle;

    private String m_callMeFailedStr;
    private String m_pushNotificationsFailedStr;

    private Name m_newAccountName = null;

    /**
     * -1 means no specific account was requested, so getAccount goes straight to the active
     * account.
     */
    private long m_accountID = -1;
    private boolean m_startMeetingImmediately = false;

    private boolean m_isMenuCreated = false;
    private boolean m_processingUnactivatedAccounts;
    private Iterator<RendavoAccount> m_unactivatedAccountsIterator;
    private RendavoAccount m_currentUnactivatedAccount;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rendavo_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        // Must come after setContentView, because switchBackground looks up edit_account_screen in
        // the content view.
        switchBackground();
        tv_westIDusername = (TextView) findViewById(R.id.west_id_username);
        m_edConferenceCode = (TextView) findViewById(R.id.edit_conf_code);
        m_labelConfCode = (TextView) findViewById(R.id.label_conf_code);
        m_tvDialInLabel = (TextView) findViewById(R.id.label_right_up_primary_phone);
        m_tvDialInPhone = (TextView) findViewById(R.id.label_right_down_primary_phone);
        m_callMeFailedStr = getString(R.string.accountAlertCallMeFailed);
        m_pushNotificationsFailedStr = getString(R.string.accountAlertPushNotificationsFailed);
        m_cbCallMe = (Switch) findViewById(R.id.checkbox_inner_right);
        m_cbPushNotifications = (Switch) findViewById(R.id.push_notifications_checkbox);
        m_containerDialInNumber = (RelativeLayout) findViewById(R.id.layout_dialin_number);

        m_containerAccountHolder = (RelativeLayout) findViewById(R.id.account_holder_button_and_arrow);
        m_tvAccountHolderName = (TextView) m_containerAccountHolder.findViewById(R.id.label_left);

        m_tvTitle = (TextView) findViewById(R.id.label_title);
        m_tvTitle.setText(R.string.Account);

        m_btEdit = (ImageButton) findViewById(R.id.button_edit);
        m_btEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), EditAccountActivity.class);
                RendavoAccountActivity.this.startActivity(myIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so edits made in EditAccountActivity show once the user
        // returns.
        switchBackground();
        fillValues();

    }

    private RendavoAccount getAccount() {
        AccountManager accountManager = AccountManager.getInstance();

        if (m_processingUnactivatedAccounts) {
            return m_currentUnactivatedAccount;
        } else {
            // An id that no longer matches an account also falls back to the active account.
            if (m_accountID != -1) {
                RendavoAccount tempActivatedAccount = accountManager.findAccountById(m_accountID);
                if (tempActivatedAccount != null) {
                    return tempActivatedAccount;
                } else {
                    return accountManager.getActiveAccount();
                }
            } else {
                return accountManager.getActiveAccount();
            }
        }
    }


    //get the information of the selected account and display it in the UI
    private void fillValues() {
        RendavoAccount account = getAccount();

        // If this is null too, the views keep their previous content and only the WestID line is
        // hidden.
        if (account == null)
            account = AccountManager.getInstance().getLastAddedAccount();

        if (account != null) {
            //get account holder name
            String accountHolderString = account.getName().toString();
            updateAccountHolderView(accountHolderString);

            //get pin
            m_tmpPin = account.getPin();
            //get conference code
            m_tmpConfCode = account.getConferenceID();
            m_edConferenceCode.setText(account.getConferenceID());

            //load dial in phone and label from account
            m_dialInLabelStr = new String(account.getDialInNumber().getLabel());
            updateDialInLabelUI();

            m_dialInPhoneStr = new String(account.getDialInNumber().getNumber());
            updateDialInPhoneUI();

            //load call me
            m_callMe = account.getCallMeFlag();
            m_cbCallMe.setChecked(m_callMe);

            m_pushNotifications = account.getPushEnabledFlag();
            m_cbPushNotifications.setChecked(m_pushNotifications);

            Log.i("load account", "call me = " + m_callMe + " push enabled = " + m_pushNotifications);
            // The dual-passcode flag only changes the conference code label, not the code shown.
            if (account.getDualPasscodeEnabledFlag()) {
                m_labelConfCode.setText(getString(R.string.ConferenceCodeParticipant));
            } else {
                m_labelConfCode.setText(getString(R.string.ConferenceCode));
            }
        }
        //Retrieve WestID from persistent memory
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
        // Default shared preferences under "westID.username", or empty if nothing is saved there.
        String income = prefs.getString("westID.username", "");
        //Display WestID
        if (account != null && account.getWestIDEnabled()) {
            tv_westIDusername.setVisibility(View.VISIBLE);
            // The formatted WestID label is bolded and the stored username follows it as plain
            // text.
            Spanned result = Html.fromHtml("<b>" + this.getString(R.string.WestID, getString(R.string.WestIDLabel)) + " " + "</b>" + income);
            tv_westIDusername.setText(result);
        } else {
            tv_westIDusername.setVisibility(View.GONE);
        }
    }


    /**
     * A null name leaves the previous text; otherwise it is cut to the 26-character limit used by
     * cropRightUIString.
     */
    private void updateAccountHolderView(String accountHolderNameString) {
        if (accountHolderNameString != null) {
            String accountHolderName = UtilityManager
                    .getInstance()
                    .cropRightUIString(accountHolderNameString,
                            26);
            m_tvAccountHolderName.setText(accountHolderName);
        }
    }



    /**
     * The dial-in label and phone are both cut to 22 characters before display.
     */
    private void updateDialInLabelUI() {
        String label = UtilityManager
                .getInstance()
                .cropRightUIString(m_dialInLabelStr,
                        22);
        m_tvDialInLabel.setText(label);
    }

    private void updateDialInPhoneUI() {
        String phone = UtilityManager
                .getInstance()
                .cropRightUIString(m_dialInPhoneStr,
                        22);
        m_tvDialInPhone.setText(phone);
    }
    /**
     * Same brand tint as the history screen: DST_ATOP keeps the tile's pixels and shows the brand
     * colour through its transparent areas.
     */
    public void switchBackground() {
        Resources res = getResources();
        int brandColor = BrandManager.getInstance().getBackgroundColor();
        Drawable background = res.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout edit_account_screen = (RelativeLayout) findViewById(R.id.edit_account_screen);
        background.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);
        edit_account_screen.setBackground(background);
    }


}
