/*
 * Lets the user edit one stored conference account (leader PIN, conference code, dial-in number,
 * holder name, call-me and push-notification switches) and either saves the values through
 * AccountManager or first sends them to AccountVerificationActivity for reverification. getAccount
 * decides which account is shown. While walking accounts that lack a PIN it is the iterator's
 * current item; otherwise it is the intent's account ID or the active account. On each resume,
 * handleIntent and then fillValues copy the account into the widgets and snapshot the stored PIN
 * and code, which the Done handler compares against to choose between saving directly and
 * reverifying. Child activities report back through onActivityResult, which updates the pending
 * fields and the static mHasChanges flag before saveAccountChanges writes everything. Turning push
 * on needs the GET_ACCOUNTS runtime permission and a device account.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * API 23 is the level that introduced the runtime permission calls (checkSelfPermission,
 * requestPermissions, shouldShowRequestPermissionRationale) that the push-notification handlers
 * use; the class extends PassProtectedActivity.
 */
@TargetApi(23)
public class EditAccountActivity extends PassProtectedActivity {
    /**
     * Intent extra keys. handleIntent reads the account ID; if it is absent or -1, the active
     * account is used instead. START_MEETING_IMMEDIATELY makes a successful save continue into
     * goToStartMeeting instead of returning to settings.
     */
    public static final String ACCOUNT_ID_EXTRA = "com.rendavo.android.mobileassistant.account_id";
    public static final String START_MEETING_IMMEDIATELY = "com.rendavo.android.mobileassistant.start_meeting_immediately";
    /**
     * When true, handleIntent clones the set of accounts without a PIN and shows them one after
     * another on this same screen.
     */
    public static final String PROCESS_MISSING_PIN_ACCOUNTS_EXTRA = "com.rendavo.android.mobileassistant.process_missing_pin_accounts";
    /**
     * Puts the screen into a restricted mode: the missing-PIN text shows, deletion is hidden, and
     * only the PIN stays editable.
     */
    public static final String SHOW_MISSING_PIN_MESSAGE_EXTRA = "com.rendavo.android.mobileassistant.show_missing_pin_message";
    public static final String ACCOUNT_HOLDER_NAME_EXTRA = "com.rendavo.android.mobileassistant.account_holder_name";
    /**
     * Read by fillValues on every resume. A WestID account with westID.used unset and a value
     * below 2 is handed to WestIDActivity instead of being shown here.
     */
    public static final String TRIED_TWICE_EXTRA = "com.rendavo.android.mobileassistant.triedtwicw";
    public static final String FROM_GOOGLE_DRIVE = "com.rendavo.android.mobileassistant.fromgoogledrive";
    /**
     * Dialog IDs passed straight to onCreateDialog by this class. Each call there builds and shows
     * a new dialog.
     */
    public static final int DIALOG_CALLME_OFF_ID = 1;
    public static final int DIALOG_NO_ACCOUNT_ID = 8;

    /**
     * Result of RequestParameters.accountLookup. Null or an empty string means no device account
     * was found, so push notifications cannot be switched on.
     */
    private String m_gAccount = null;
    /**
     * Request code for the system add-account screen opened from the no-account dialog.
     */
    private static final int REQUEST_TOKEN = 9;
    /**
     * Holds the permission rationale dialog built by showAccountAlert.
     */
    private AlertDialog m_alert = null;
    /**
     * Static flag refreshed from MainActivity.checkPlayServices in onCreate and in handleIntent.
     * When false, handleIntent disables the push switch and its row and detaches the switch
     * listener.
     */
    private static boolean pushAllowed = true;

    /**
     * Request codes for child activities. onActivityResult dispatches on them. REQUEST_DISABLE_PIN
     * routes onward whatever result code comes back.
     */
    private static final int REQUEST_DIAL_IN_NUMBER = 3000;
    private static final int REQUEST_RENAME_ACCOUNT_HOLDER = 3001;
    private static final int REQUEST_REVERIFICATION = 3002;
    private static final int REQUEST_DISABLE_PIN = 3003;

    /**
     * Confirms WestID logout. Only the positive button acts, by calling removeWestID; the negative
     * button just lets the dialog close.
     */
    private View.OnClickListener m_onWestIDLogout = new View.OnClickListener() {

        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(EditAccountActivity.this);
            builder.setTitle(getString(R.string.WestIDLogoutWestID, getString(R.string.WestIDLabel)));
            builder.setMessage(R.string.WestIDLogoutWarn);
            builder.setPositiveButton(R.string.WestIDLogout, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    removeWestID();
                }
            });

            builder.setNegativeButton(R.string.BTNCancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            builder.show();
        }
    };

    /**
     * Widgets bound in onCreate. fillValues loads them from the account and renames the PIN and
     * code labels when the account uses dual passcodes.
     */
    private EditText m_edLeaderPIN;
    private TextView m_labelPin;
    private EditText m_edConferenceCode;
    private TextView m_labelConfCode;
    private TextView tv_westIDusername;

    private RelativeLayout m_containerDialInNumber;
    private TextView m_tvDialInLabel;
    private TextView m_tvDialInPhone;
    /**
     * Shown only in missing-PIN mode. Its text is built in fillValues from a format string plus
     * the label of the field the user must fill.
     */
    private TextView m_tvMissingPinMessage;

    private Switch m_cbCallMe;
    private RelativeLayout m_callMeBlock;
    private Switch m_cbPushNotifications;
    private RelativeLayout m_pushNotificationsBlock;


    private RelativeLayout m_containerAccountHolder;
    private TextView m_tvAccountHolderName;

    private ImageButton m_btDone;
    private ImageButton m_btCancel;

    private Button m_btDeleteAccount;

    /**
     * Pending dial-in label and number, filled from the account in fillValues or from the picker
     * result. saveAccountChanges skips the dial-in update when the number string is empty.
     */
    private String m_dialInPhoneStr = new String();
    private String m_dialInLabelStr = new String();

    /**
     * Rebuilt on every push toggle so that accountLookup reflects the device accounts present at
     * that moment.
     */
    private RequestParameters m_requestParameters;

    private TextView m_tvTitle;

    /**
     * Pending switch values mirrored from the two switches. The Done handler compares them with
     * the stored flags, and saveAccountChanges writes them.
     */
    private boolean m_callMe = false;
    private boolean m_pushNotifications = false;
    /**
     * Messages preloaded in onCreate for reverification result codes 1 and 2.
     */
    private String m_callMeFailedStr;
    private String m_pushNotificationsFailedStr;

    /**
     * Pending holder name from RenameAccountHolderActivity. Null means no rename; fillValues and
     * the rename listener prefer it over the stored name.
     */
    private Name m_newAccountName = null;
    /**
     * -1 means no account ID is known yet, so getAccount falls back to the active account.
     */
    private long m_accountID = -1;
    private boolean m_startMeetingImmediately = false;
    /**
     * True while stepping through accounts without a PIN. In that mode getAccount returns
     * m_currentUnactivatedAccount, and the Cancel and context-menu actions offer remind-me-later
     * or delete.
     */
    private boolean m_processingUnactivatedAccounts;
    private RendavoAccount m_currentUnactivatedAccount;
    /**
     * Iterates a clone of the manager's PIN-less set. Calling remove on it drops an account from
     * the walk only, not from AccountManager.
     */
    private Iterator<RendavoAccount> m_unactivatedAccountsIterator;
    /**
     * Alternates across successive onCreateContextMenu calls. Only a call made while the flag is
     * clear inflates the menu, and onContextMenuClosed resets it.
     */
    private boolean m_isMenuCreated;
    /**
     * Copied from TRIED_TWICE_EXTRA on every fillValues; 0 when the extra is absent.
     */
    private int m_triedTwice = 0;

    /**
     * The view whose long press built the context menu; cleared when the menu closes.
     */
    private View m_contextItem;

    /**
     * Static, so the value survives recreation of this activity; a freshly opened
     * EditAccountActivity clears it in onCreate. It is set by the dial-in and rename results and
     * otherwise cleared only when reverification succeeds.
     */
    private static boolean mHasChanges = false;
    /**
     * Snapshot of the stored PIN and conference code taken in fillValues. The unvalidated-profile
     * dialog clears both to "", and since the Done handler has already rejected an empty code, the
     * next Done can no longer match the snapshot and must reverify.
     */
    private String m_tmpPin;
    private String m_tmpConfCode;

    /**
     * Copies any typed PIN and code onto the in-memory account before opening the picker. On
     * return, onResume runs fillValues, which reloads the fields from the account, so without this
     * the typed values would be lost.
     */
    private View.OnClickListener m_onDialInNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RendavoAccount account = getAccount();
            String conferenceID = account.getConferenceID();
            if (m_edLeaderPIN.getText().toString().length() > 0) {
                Logger.defaultLogger.log("pin debug", "saving a pin");
                account.setPin(m_edLeaderPIN.getText().toString());
            }
            if (m_edConferenceCode.getText().toString().length() > 0) {
                Logger.defaultLogger.log("confcode debug", "saving a conf code of: {0}", m_edConferenceCode.getText().toString());
                account.setConferenceID(m_edConferenceCode.getText().toString());
                // Sends the newly typed code to the picker so that numbers are listed for the code
                // the user is about to save, not the old one.
                if (!conferenceID.equals(m_edConferenceCode.getText().toString())) {
                    conferenceID = m_edConferenceCode.getText().toString();
                }
            }

            Intent intent = new Intent(EditAccountActivity.this,
                    DialInNumbersSelectionActivity.class);

            intent.putExtra("com.rendavo.android.mobileassistant.dialinnumberheadline", EditAccountActivity.this.getString(R.string.DialInNumber));
            intent.putExtra("com.rendavo.android.mobileassistant.confcode", conferenceID);
            EditAccountActivity.this.startActivityForResult(intent, REQUEST_DIAL_IN_NUMBER);
        }
    };

    /**
     * Mirrors the switch into m_callMe and logs the change. Nothing is persisted until Done leads
     * to saveAccountChanges.
     */
    private View.OnClickListener m_onCbCallMe = new View.OnClickListener() {

        public void onClick(View v) {
            Switch checkbox = (Switch) v;
            if (checkbox.isChecked()) {
                m_callMe = true;
            }
            else {
                m_callMe = false;
            }
            LoggerUtils.logFeatureUsage(getAccount().getConferenceID(), "call me changed", checkbox.isChecked());

        }
    };

    /**
     * Tap on the push switch itself. Without GET_ACCOUNTS it undoes the flip and asks for the
     * permission, showing the rationale first if the platform says so. With the permission it
     * accepts "on" only when accountLookup finds a device account; otherwise it turns the switch
     * back off and shows DIALOG_NO_ACCOUNT_ID.
     */
    private View.OnClickListener m_onCbPushNotifications = new View.OnClickListener() {

        public void onClick(View v) {
            Logger.defaultLogger.log("permissions.mm.debug", "need account access for push");
            if (checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // The tap already flipped the switch; undo it so the grant handler's toggle applies it once.
                m_cbPushNotifications.setChecked(!m_cbPushNotifications.isChecked());
                if(shouldShowRequestPermissionRationale(android.Manifest.permission.GET_ACCOUNTS)) {
                    showAccountAlert();
                }
                else{
                    // Request code 1 is the one onRequestPermissionsResult handles.
                    requestPermissions(
                            new String[]{android.Manifest.permission.GET_ACCOUNTS},
                            1);
                }
            }
            else {
                m_requestParameters = new RequestParameters(EditAccountActivity.this);
                m_gAccount = m_requestParameters.accountLookup();
                if (m_cbPushNotifications.isChecked()) {
                    if ((m_gAccount == null) || (m_gAccount.equals(""))) {
                        m_cbPushNotifications.setChecked(false);
                        m_pushNotifications = false;
                        onCreateDialog(DIALOG_NO_ACCOUNT_ID);
                    } else {
                        m_pushNotifications = true;
                    }
                } else {
                    // The switch is already off here; this just makes the pending flag match it.
                    m_cbPushNotifications.setChecked(false);
                    m_pushNotifications = false;
                }

                LoggerUtils.logFeatureUsage(getAccount().getConferenceID(), "push notifications changed", ((Switch) v).isChecked());
            }
        }
    };

    /**
     * Tap on the push row rather than the switch. The row does not change the switch on its own,
     * so nothing needs undoing before the permission request, and when permission is present the
     * listener flips the switch itself.
     */
    private View.OnClickListener m_onButtonPushNotifications = new View.OnClickListener() {

        public void onClick(View v) {
            if (checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                if(shouldShowRequestPermissionRationale(android.Manifest.permission.GET_ACCOUNTS)) {
                    showAccountAlert();
                }
                else{
                    requestPermissions(
                            new String[]{android.Manifest.permission.GET_ACCOUNTS},
                            1);
                }
            }
            else {
                m_requestParameters = new RequestParameters(EditAccountActivity.this);
                m_gAccount = m_requestParameters.accountLookup();
                // Flips the switch to carry out the tap, then applies the same device-account
                // check as the switch listener.
                if (m_cbPushNotifications.isChecked()) {
                    m_cbPushNotifications.setChecked(false);
                } else {
                    m_cbPushNotifications.setChecked(true);
                }
                if (m_cbPushNotifications.isChecked()) {
                    if ((m_gAccount == null) || (m_gAccount.equals(""))) {
                        m_cbPushNotifications.setChecked(false);
                        m_pushNotifications = false;
                        onCreateDialog(DIALOG_NO_ACCOUNT_ID);
                    } else {
                        m_pushNotifications = true;
                    }
                } else {
                    m_cbPushNotifications.setChecked(false);
                    m_pushNotifications = false;
                }

                // Logs the final switch state after any rollback, so a refused enable is logged as
                // false.
                LoggerUtils.logFeatureUsage(getAccount().getConferenceID(), "push notifications changed", m_cbPushNotifications.isChecked());
            }
        }
    };

    /**
     * Tap on the call-me row. It flips the switch by hand, because the row does not toggle it,
     * then mirrors the result into m_callMe.
     */
    private View.OnClickListener m_onButtonCallMe = new View.OnClickListener() {

        public void onClick(View v) {
            if (m_cbCallMe.isChecked()) {
                m_cbCallMe.setChecked(false);

            }
            else {
                m_cbCallMe.setChecked(true);
            }
            if (m_cbCallMe.isChecked()) {
                m_callMe = true;
            }
            else {
                m_callMe = false;
            }
            LoggerUtils.logFeatureUsage(getAccount().getConferenceID(), "call me changed", m_cbCallMe.isChecked());
        }
    };

    private View.OnClickListener m_onDeleteAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteAccount();
        }
    };

    /**
     * Confirms deletion. On OK it removes the account, flags a full calendar update and activates
     * the first remaining account in the set's order. If removal fails it shows an error and
     * leaves everything as it was.
     */
    private void deleteAccount() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.BTNdeleteAccount));

        builder.setPositiveButton(R.string.BTNok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                AccountManager accountManager = AccountManager.getInstance();
                if (accountManager.removeAccount(getAccount())) {
                    CalendarManager.getInstance().flagFullUpdate();

                    // The size guard is needed because TreeSet.first throws NoSuchElementException
                    // on an empty set.
                    if (accountManager.getAccounts().size() > 0) {
                        accountManager.setActiveAccount(accountManager.getAccounts().first().getID());
                    }
                    // checkPasswordSettingDisable is false only when accounts remain and none of
                    // them requires a password. Only then, and only if an app password is enabled,
                    // is that password dropped through showPasswordDisabledDialog; otherwise
                    // navigation continues directly.
                    if (!checkPasswordSettingDisable() && PassProtectionManager.getInstance().passIsEnabled()) {
                        showPasswordDisabledDialog();
                    } else {
                        doneEdittingAccountOrToHomeScreen(false);
                    }
                }
                else {
                    new AlertMessage(EditAccountActivity.this, getString(R.string.Error), "Unable to delete this account.", getString(R.string.BTNok)).showAlert();
                }
            }
        });

        builder.setNegativeButton(R.string.BTNCancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Done (also used for Back). It rejects an empty PIN or code, then decides between saving
     * directly and sending the values for reverification, based on the snapshot from fillValues.
     */
    private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String pin = m_edLeaderPIN.getText().toString();
            String confCode = m_edConferenceCode.getText().toString();

            if (org.apache.commons.lang.StringUtils.isEmpty(pin) || org.apache.commons.lang.StringUtils.isEmpty(confCode)) {
                new AlertMessage(EditAccountActivity.this,
                        getString(R.string.Error),
                        getString(R.string.ErrorConferenceCodeLeaderPINInvalid),
                        getString(R.string.BTNok)).showAlert();
                return;
            }

            AccountManager accountManager = AccountManager.getInstance();
            // The account stored under the original code. It is null when that lookup fails, for
            // example after the snapshot was cleared to "", and a null here always forces
            // reverification.
            RendavoAccount oldAccount = accountManager.findAccountByConferenceCode(m_tmpConfCode);
            boolean hasChanges = false;
            boolean oldPush = false;
            boolean oldCallMe = false;

            if (oldAccount != null) {
                hasChanges = true;
                oldPush = oldAccount.getPushEnabledFlag();
                oldCallMe = oldAccount.getCallMeFlag();
            }
            Log.i("edit account", " comparing conf code old=" + m_tmpConfCode + " new=" + confCode);
            Log.i("edit account", " comparing push old=" + oldPush + " new=" + m_pushNotifications);
            Log.i("edit account", " comparing call me old=" + oldCallMe + " new=" + m_callMe);
            // Direct save needs all of the following: a found account, code and PIN equal to the
            // snapshot, and both switches equal to the stored flags. Example: changing only the
            // PIN makes pin differ from m_tmpPin and goes to reverification, as does toggling
            // call-me from false to true.
            if (hasChanges && confCode.equals(m_tmpConfCode) && pin.equals(m_tmpPin) &&
                    !(m_pushNotifications != oldPush) && !(m_callMe != oldCallMe)) {
                // Nothing visible differs, but a dial-in or rename result set this flag, so the
                // server still has to check the account before saving.
                if (mHasChanges) {
                    Intent intent = new Intent(EditAccountActivity.this, AccountVerificationActivity.class);

                    // The ordinal tells AccountVerificationActivity that the request comes from
                    // this screen. The extra keys must match what it reads, spelling included.
                    intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.EditAccount.ordinal());
                    intent.putExtra("com.rendavo.android.mobileassistant.congerence_code", confCode);
                    intent.putExtra("com.rendavo.android.mobileassistant.leaderpin", pin);

                    // Sends the switch states, which can differ from m_callMe and
                    // m_pushNotifications after a failed reverification unchecks a switch.
                    intent.putExtra("com.rendavo.android.mobileassistant.callmeglag", m_cbCallMe.isChecked());
                    intent.putExtra("com.rendavo.android.mobileassistant.pushnotificationsflag", m_cbPushNotifications.isChecked());
                    intent.putExtra("fromEdit", true);

                    // The outcome comes back as validation.resultCode under REQUEST_REVERIFICATION
                    // in onActivityResult.
                    EditAccountActivity.this.startActivityForResult(intent, REQUEST_REVERIFICATION);
                } else {
                    // Nothing changed at all, so the values are written without reverification and
                    // the screen closes.
                    saveAccountChanges();
                    finish();
                }
            } else {
                Intent intent = new Intent(EditAccountActivity.this, AccountVerificationActivity.class);

                intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.EditAccount.ordinal());
                intent.putExtra("com.rendavo.android.mobileassistant.congerence_code", confCode);
                intent.putExtra("com.rendavo.android.mobileassistant.leaderpin", pin);

                intent.putExtra("com.rendavo.android.mobileassistant.callmeglag", m_cbCallMe.isChecked());
                intent.putExtra("com.rendavo.android.mobileassistant.pushnotificationsflag", m_cbPushNotifications.isChecked());
                intent.putExtra("fromEdit", true);

                EditAccountActivity.this.startActivityForResult(intent, REQUEST_REVERIFICATION);
            }
        }
    };

    /**
     * Writes the pending values through AccountManager, all keyed by the account ID read before
     * the code changes. It does nothing, including no navigation, if the PIN or code field is
     * empty. The order is: flags, dial-in number, list download, code and PIN, name, active
     * account, then routing via doneEdittingAccount(true).
     */
    private void saveAccountChanges() {
        String pin = m_edLeaderPIN.getText().toString();
        String confCode = m_edConferenceCode.getText().toString();

        Log.i("number debug", "save account changes for: " + m_edConferenceCode.getText().toString());
        if (!org.apache.commons.lang.StringUtils.isEmpty(pin) && !org.apache.commons.lang.StringUtils.isEmpty(confCode)) {
            AccountManager accountManager = AccountManager.getInstance();
            RendavoAccount account = getAccount();

            accountManager.setAccountCallMeFlag(account.getID(), m_callMe);

            accountManager.setPushNotificationsEnabledFlag(account.getID(), m_pushNotifications);

            if (!"".equals(m_dialInPhoneStr)) {
                Phone dialInNumber = new Phone();
                dialInNumber.setLabel(m_dialInLabelStr);
                dialInNumber.setNumber(m_dialInPhoneStr);
                accountManager.setAccountDialInNumber(account.getID(), dialInNumber);

                // Also store the selected dial-in number as the primary one
                accountManager.setAccountPrimaryDialInNumber(account.getID(), dialInNumber);
            }

            Log.i("number debug", "downloading a list for: " + confCode);
            // Fetches the dial-in list for the code in the field, which may be new, without
            // waiting for it. The code is stored on the next lines.
            Intent intent = new Intent(this, DialInNumberDownloadActivity.class);
            intent.putExtra("com.rendavo.android.mobileassistant.confcode", confCode);
            startActivity(intent);

            accountManager.setAccountConferenceCode(account.getID(), m_edConferenceCode.getText().toString());
            accountManager.setAccountLeaderPIN(account.getID(), m_edLeaderPIN.getText().toString());

            Name originalName = account.getName();
            // Writes the name only when its text differs from the stored one, so a rename back to
            // the same text causes no update.
            if (m_newAccountName != null) {
                boolean nameChanged = !(m_newAccountName.toString().equals(originalName.toString()));
                if (nameChanged) {
                    accountManager.setAccountName(account.getID(), m_newAccountName);
                }
            }

            // After the PIN is stored, the account is found again by its new code and made the
            // active account.
            if (account.hasPin()){
                RendavoAccount updatedAccount = accountManager.findAccountByConferenceCode(m_edConferenceCode.getText().toString());
                accountManager.setActiveAccount(updatedAccount.getID());
            }

            // On the direct-save and reverification-success paths mHasChanges is already false
            // here. doneEdittingAccount therefore skips the unvalidated-profile alert and goes to
            // the next unactivated account, the meeting, or settings.
            doneEdittingAccount(true);

        }

    }

    /**
     * Opens the rename screen with the pending name if there is one, else the stored name. It
     * first copies the typed PIN and code onto the account so that fillValues on return does not
     * overwrite them.
     */
    private View.OnClickListener m_onAccountHolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String accountHolderName;
            if (m_newAccountName == null) {
                accountHolderName = getAccount().getName().toString();
            } else {
                accountHolderName = m_newAccountName.toString();
            }

            RendavoAccount account = getAccount();
            if (m_edLeaderPIN.getText().toString().length() > 0) {
                Logger.defaultLogger.log("pin debug", "saving a pin");
                account.setPin(m_edLeaderPIN.getText().toString());
            }
            if (m_edConferenceCode.getText().toString().length() > 0) {
                Logger.defaultLogger.log("confcode debug", "saving a conf code of: {0}", m_edConferenceCode.getText().toString());
                account.setConferenceID(m_edConferenceCode.getText().toString());
            }
            Intent intent = new Intent(EditAccountActivity.this, RenameAccountHolderActivity.class);

            intent.putExtra(ACCOUNT_HOLDER_NAME_EXTRA, accountHolderName);

            EditAccountActivity.this.startActivityForResult(intent, REQUEST_RENAME_ACCOUNT_HOLDER);
        }
    };

    /**
     * Cancel saves nothing. While processing PIN-less accounts, doneEdittingAccount(false) asks
     * whether to postpone or delete the account.
     */
    private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doneEdittingAccount(false);
        }
    };

    /**
     * Set on every child result and cleared on the next resume.
     */
    private boolean m_fromResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting only on a fresh start keeps the static mHasChanges across recreation, for
        // example on rotation.
        if (savedInstanceState == null) {
            mHasChanges = false;
        }

        // Must come before setContentView, which is when window features are fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_account);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        switchBackground();
        // Checked here and again in handleIntent, which decides whether the push controls are
        // enabled.
        pushAllowed = MainActivity.checkPlayServices();

        tv_westIDusername = (TextView) findViewById(R.id.west_id_username);

        m_edLeaderPIN = (EditText) findViewById(R.id.edit_pin);
        // Long-press on these views opens the remind-me-later/delete menu, but only while PIN-less
        // accounts are being processed; see onCreateContextMenu.
        registerForContextMenu(m_edLeaderPIN);
        m_labelPin = (TextView) findViewById(R.id.label_pin);
        m_edConferenceCode = (EditText) findViewById(R.id.edit_conf_code);
        registerForContextMenu(m_edConferenceCode);
        m_labelConfCode = (TextView) findViewById(R.id.label_conf_code);
        m_tvDialInLabel = (TextView) findViewById(R.id.label_right_up_primary_phone);
        registerForContextMenu(m_tvDialInLabel);
        m_tvDialInPhone = (TextView) findViewById(R.id.label_right_down_primary_phone);
        registerForContextMenu(m_tvDialInPhone);

        m_tvMissingPinMessage = (TextView) findViewById(R.id.label_missing_pin_message);
        registerForContextMenu(m_tvMissingPinMessage);

        m_callMeFailedStr = getString(R.string.accountAlertCallMeFailed);
        m_pushNotificationsFailedStr = getString(R.string.accountAlertPushNotificationsFailed);

        m_cbCallMe = (Switch) findViewById(R.id.checkbox_inner_right);
        m_cbCallMe.setOnClickListener(m_onCbCallMe);
        registerForContextMenu(m_cbCallMe);
        m_callMeBlock = (RelativeLayout) findViewById(R.id.call_me_block);
        m_callMeBlock.setOnClickListener(m_onButtonCallMe);
        registerForContextMenu(m_callMeBlock);

        m_cbPushNotifications = (Switch) findViewById(R.id.push_notifications_checkbox);
        m_cbPushNotifications.setOnClickListener(m_onCbPushNotifications);
        registerForContextMenu(m_cbPushNotifications);

        m_pushNotificationsBlock = (RelativeLayout) findViewById(R.id.push_notifications_block);
        m_pushNotificationsBlock.setOnClickListener(m_onButtonPushNotifications);
        registerForContextMenu(m_pushNotificationsBlock);



        m_btDeleteAccount = (Button) findViewById(R.id.delete_account);
        m_btDeleteAccount.setOnClickListener(m_onDeleteAccountListener);

        m_tvTitle = (TextView) findViewById(R.id.action_header_title);
        m_tvTitle.setText(R.string.BTNedit);

        m_btDone = (ImageButton) findViewById(R.id.action_done);
        m_btDone.setOnClickListener(m_onDoneListener);
        m_btCancel = (ImageButton) findViewById(R.id.action_back);
        m_btCancel.setOnClickListener(m_onCancelListener);



        m_containerDialInNumber = (RelativeLayout) findViewById(R.id.layout_dialin_number);
        m_containerDialInNumber.setOnClickListener(m_onDialInNumberListener);
        registerForContextMenu(m_containerDialInNumber);
        m_containerAccountHolder = (RelativeLayout) findViewById(R.id.account_holder_button_and_arrow);
        m_containerAccountHolder.setOnClickListener(m_onAccountHolderListener);
        registerForContextMenu(m_containerAccountHolder);
        // Searched inside the holder row, so the id label_left resolves to that row's label.
        m_tvAccountHolderName = (TextView) m_containerAccountHolder.findViewById(R.id.label_left);
        registerForContextMenu(m_tvAccountHolderName);

        // Binds the push switch and row to the same listeners a second time. The later assignment
        // is the one that stands.
        m_cbPushNotifications = (Switch) findViewById(R.id.push_notifications_checkbox);
        m_cbPushNotifications.setOnClickListener(m_onCbPushNotifications);
        registerForContextMenu(m_cbPushNotifications);

        m_pushNotificationsBlock = (RelativeLayout) findViewById(R.id.push_notifications_block);
        m_pushNotificationsBlock.setOnClickListener(m_onButtonPushNotifications);
        registerForContextMenu(m_pushNotificationsBlock);
    }

    /**
     * handleIntent is skipped while PIN-less accounts are being processed, so returning from a
     * child does not rebuild the iterator and restart the walk. fillValues then reloads every
     * widget from the account, so pending switch values reset to the stored flags on each resume.
     */
    @Override
    public void onResume() {
        Intent intent = getIntent();
        super.onResume();
        switchBackground();
        if (!m_processingUnactivatedAccounts) {
            handleIntent(intent);
        }
        fillValues();
        if (m_fromResult) {
            m_fromResult = false;

        }
    }

    /**
     * Back goes through the Done logic, validation included. Passing null is harmless because that
     * listener never reads its view.
     */
    @Override
    public void onBackPressed() {
        m_onDoneListener.onClick(null);
    }

    /**
     * Tint the screen background with the brand color
     */
    public void switchBackground() {
        Resources res = getResources();
        int color = BrandManager.getInstance().getBackgroundColor();
        Drawable drawable = res.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout mScreen = (RelativeLayout) findViewById(R.id.edit_account_screen);
        // DST_ATOP keeps the drawable's shape and fills it with the brand color.
        drawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        mScreen.setBackground(drawable);
    }

    /**
     * Process data passed to activity in intent
     *
     * @param intent
     */
    private void handleIntent(Intent intent) {
        // Resolves the account ID. A missing extra gives -1, which becomes the active account's ID
        // when any account exists; with no accounts it stays -1 and getAccount asks for the active
        // account anyway.
        pushAllowed = MainActivity.checkPlayServices();
        m_accountID = intent.getLongExtra(ACCOUNT_ID_EXTRA, -1);
        if (m_accountID == -1) {
            if (!AccountManager.getInstance().getAccounts().isEmpty()) {
                m_accountID = AccountManager.getInstance().getActiveAccount().getID();
            }
        }
        m_startMeetingImmediately = intent.getBooleanExtra(START_MEETING_IMMEDIATELY, false);
        Log.d("EditAccountActivity", "acountID = " + m_accountID);
        Log.d("EditAccountActivity", "pushAllowed = " + pushAllowed);

        // Missing-PIN mode: delete is hidden, the code field cannot take focus, and both switches
        // and rows are inert. Clearing the row listeners also blocks the dial-in and rename
        // screens, leaving only the PIN editable.
        if (intent.getBooleanExtra(SHOW_MISSING_PIN_MESSAGE_EXTRA, false)) {
            m_tvMissingPinMessage.setVisibility(View.VISIBLE);
            m_btDeleteAccount.setVisibility(View.GONE);
            m_edConferenceCode.setFocusable(false);
            m_cbCallMe.setEnabled(false);
            m_callMeBlock.setClickable(false);
            m_cbPushNotifications.setEnabled(false);
            m_pushNotificationsBlock.setClickable(false);
            m_containerDialInNumber.setOnClickListener(null);
            m_containerAccountHolder.setOnClickListener(null);
            m_tvTitle.setText(R.string.Account);
        } else {
            Log.d("EditAccountActivity", "not showing pin message pushAllowed = " + pushAllowed);
            m_tvMissingPinMessage.setVisibility(View.GONE);
            m_btDeleteAccount.setVisibility(View.VISIBLE);
            m_edConferenceCode.setFocusable(true);
            m_cbCallMe.setEnabled(true);
            // Push controls follow pushAllowed. The block below re-attaches the switch listener
            // when pushAllowed is true, because the else branch may have detached it on an earlier
            // pass.
            if (pushAllowed == true) {
                m_cbPushNotifications.setEnabled(true);
                m_pushNotificationsBlock.setClickable(true);
            }
            else{
                m_cbPushNotifications.setEnabled(false);
                m_cbPushNotifications.setClickable(false);
                m_pushNotificationsBlock.setClickable(false);
                m_cbPushNotifications.setOnClickListener(null);
            }
            // Re-enables the call-me row, which missing-PIN mode may have disabled during an
            // earlier resume.
            m_callMeBlock.setClickable(true);


            if (pushAllowed) {
                m_cbPushNotifications.setEnabled(true);
                m_pushNotificationsBlock.setClickable(true);
                m_cbPushNotifications.setOnClickListener(m_onCbPushNotifications);
            }
            m_containerDialInNumber.setOnClickListener(m_onDialInNumberListener);
            m_containerAccountHolder.setOnClickListener(m_onAccountHolderListener);
            m_tvTitle.setText(R.string.BTNedit);
        }
        // The walk works on a clone so that remind-me-later can drop accounts from the copy
        // without changing the manager's set.
        m_processingUnactivatedAccounts = intent.getBooleanExtra(PROCESS_MISSING_PIN_ACCOUNTS_EXTRA, false);
        if (m_processingUnactivatedAccounts) {
            TreeSet<RendavoAccount> unactivatedAccountsList = (TreeSet<RendavoAccount>) AccountManager.getInstance().getAccountsWithoutPin().clone();
            m_unactivatedAccountsIterator = unactivatedAccountsList.iterator();
            // Loads the first PIN-less account into the widgets, or leaves for home at once if the
            // set is empty.
            moveToNextUnactivatedAccount();
        }
    }

    /**
     * Advances the walk. With no accounts left it ends processing mode, asks ValidationManager to
     * resend its data and goes home.
     */
    private void moveToNextUnactivatedAccount() {
        if (m_unactivatedAccountsIterator.hasNext()) {
            m_currentUnactivatedAccount = m_unactivatedAccountsIterator.next();
            fillValues();
        } else {
            m_currentUnactivatedAccount = null;
            m_processingUnactivatedAccounts = false;

            ValidationManager validationManager = ValidationManager.getInstance();
            Log.i("mm.*.debug", "cloud accounts recovered --> notify eloqua 443");
            validationManager.resendEloquaData();

            goToHomeScreen();
        }
    }

    /**
     * Routing after Done or Cancel, checked in order. Processing with nothing saved asks to
     * postpone or delete; processing after a save moves on. In start-meeting mode it starts the
     * meeting or goes home. With an unvalidated change it warns; otherwise it goes to settings.
     */
    private void doneEdittingAccount(boolean saved) {
        if (m_processingUnactivatedAccounts && !saved) {
            Logger.defaultLogger.log("confcode debug", "showing alert");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.PleaseProvideAccountCreds)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.EditAccountRemindMeLater), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removes the account from the cloned set only. It stays in
                            // AccountManager without a PIN.
                            m_unactivatedAccountsIterator.remove();

                            m_currentUnactivatedAccount = null;
                            moveToNextUnactivatedAccount();
                        }
                    })
                    .setNegativeButton(getString(R.string.BTNdeleteAccount), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // getAccount still returns the current PIN-less account here,
                                    // so that account is the one deleted.
                                    AccountManager.getInstance().removeAccount(getAccount());
                                    moveToNextUnactivatedAccount();
                                }
                            }
                    );

            AlertDialog alert = builder.create();
            alert.show();
        } else  if (m_processingUnactivatedAccounts) {
            moveToNextUnactivatedAccount();
        } else if (m_startMeetingImmediately) {
            // Short-circuit: goToStartMeeting runs only after a save, and it returns false when
            // the account still has no PIN.
            if (!saved || !goToStartMeeting()) {
                goToHomeScreen();
            }
        } else if (mHasChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.unvalidatedProfile);
            builder.setMessage(R.string.pressCheck)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clears the snapshot so that the next Done must take the
                            // reverification path.
                            m_tmpPin = "";
                            m_tmpConfCode = "";
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else{
            goToSettingsScreen();
        }
    }

    /**
     * Same routing as doneEdittingAccount without any prompts, except that the final fallback is
     * home instead of settings. Used after deletion, WestID logout and the password dialog.
     */
    private void doneEdittingAccountOrToHomeScreen(boolean saved) {
        if (m_processingUnactivatedAccounts) {
            moveToNextUnactivatedAccount();
        } else if (m_startMeetingImmediately) {
            if (!saved || !goToStartMeeting()) {
                goToHomeScreen();
            }
        } else {
            goToHomeScreen();
        }
    }


    /**
     * Processing mode wins, then a known ID. An ID that no longer matches an account falls back to
     * the active account, which covers the account deleted just before.
     */
    private RendavoAccount getAccount() {
        AccountManager accountManager = AccountManager.getInstance();
        if (m_processingUnactivatedAccounts) {
            return m_currentUnactivatedAccount;
        } else if (m_accountID != -1) {
            RendavoAccount account = accountManager.findAccountById(m_accountID);
            if (account != null) {
                return account;
            } else {

                return accountManager.getActiveAccount();
            }
        } else {

            return accountManager.getActiveAccount();
        }
    }

    /**
     * Removes the first WestID-enabled account in set order, makes an account active if any
     * remain, clears the stored WestID username, handles the app password and navigates. WestID
     * logout happens last.
     */
    public void removeWestID() {
        Iterator<RendavoAccount> iterator = AccountManager.getInstance().getAccounts().iterator();
        RendavoAccount iterAccount = null;

        while (iterator.hasNext()) {
            iterAccount = iterator.next();
            if (iterAccount.getWestIDEnabled()) {
                break;
            } else {
                // Resetting on each miss leaves iterAccount null after the loop when no account is
                // WestID-enabled, so nothing is removed.
                iterAccount = null;
                continue;
            }
        }

        if (iterAccount != null) {
            AccountManager.getInstance().removeAccount(iterAccount);
        }

        TreeSet<RendavoAccount> myaccounts = AccountManager.getInstance().getAccounts();
        if (!(myaccounts.isEmpty())) {
            Iterator<RendavoAccount> accountIterator = myaccounts.iterator();
            RendavoAccount account;
            // setActiveAccount runs for every account, so the last one in set order stays active.
            // Example: with accounts A, B, C the calls go A, B, C and C ends up active.
            while(accountIterator.hasNext()) {
                account = accountIterator.next();
                AccountManager.getInstance().setActiveAccount(account.getID());
            }
        }
        SharedPreferences defaultOptions = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
        SharedPreferences.Editor edit = defaultOptions.edit();

        edit.remove("westID.username");
        // commit writes synchronously, so the username is gone before fillValues runs again.
        edit.commit();

        if (!checkPasswordSettingDisable() && PassProtectionManager.getInstance().passIsEnabled()) {
            showPasswordDisabledDialog();
        } else {
            doneEdittingAccountOrToHomeScreen(false);
        }

        // Runs after navigation has been started; finish only schedules the close, so execution
        // still reaches this line.
        WestIDActivity.Renew.logout();
    }

    /**
     * Loads the widgets from getAccount and snapshots its PIN and code. It finishes the activity
     * when no account exists. A WestID account may instead be handed to WestIDActivity, skipped in
     * processing mode, or shown with a logout button.
     */
    private void fillValues() {
        m_triedTwice = getIntent().getIntExtra(TRIED_TWICE_EXTRA, 0);
        RendavoAccount account = getAccount();

        if (account != null) {
            // The pending rename wins over the stored name, so a rename survives the resume that
            // follows the rename result.
            updateAccountHolderView(m_newAccountName == null ? account.getName().toString() : m_newAccountName.toString());

            m_tmpPin = account.getPin();
            m_edLeaderPIN.setText(account.getPin());

            m_tmpConfCode = account.getConferenceID();
            m_edConferenceCode.setText(account.getConferenceID());

            // Copies the account's dial-in label and number into the pending strings, which
            // saveAccountChanges writes back unchanged unless the picker replaces them.
            m_dialInLabelStr = new String(account.getDialInNumber().getLabel());
            updateDialInLabelUI();
            m_dialInPhoneStr = new String(account.getDialInNumber().getNumber());
            updateDialInPhoneUI();

            m_callMe = account.getCallMeFlag();
            m_cbCallMe.setChecked(m_callMe);

            m_pushNotifications = account.getPushEnabledFlag();
            m_cbPushNotifications.setChecked(m_pushNotifications);
            Log.i("load edit account", "call me = " + m_callMe + " push enabled = " + m_pushNotifications);
            SharedPreferences defaultOptions = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
            boolean westIDused = defaultOptions.getBoolean("westID.used", false);

            // WestID accounts are shown here only after WestID has been used or two attempts were
            // made. Otherwise this screen is swapped for WestIDActivity.
            if (account.getWestIDEnabled()) {
                if (!westIDused && m_triedTwice < 2) {
                    Intent intent = new Intent(this, WestIDActivity.class);
                    intent.putExtra(FROM_GOOGLE_DRIVE, 1);
                    startActivity(intent);
                    finish();
                } else {

                    // During the PIN-less walk, WestID accounts are skipped rather than edited.
                    if (m_processingUnactivatedAccounts) {
                        moveToNextUnactivatedAccount();
                    } else {
                        String westID = defaultOptions.getString("westID.username", "");
                        tv_westIDusername.setVisibility(View.VISIBLE);
                        Spanned formattedText = Html.fromHtml("<b>" + getString(R.string.WestID, getString(R.string.WestIDLabel)) + " </b>" + westID);
                        tv_westIDusername.setText(formattedText);
                        // For WestID accounts the delete button becomes a logout button and runs
                        // removeWestID after confirmation.
                        m_btDeleteAccount.setText(R.string.WestIDLogout);
                        m_btDeleteAccount.setOnClickListener(m_onWestIDLogout);
                    }
                }

            } else {
                tv_westIDusername.setVisibility(View.GONE);
                m_btDeleteAccount.setText(R.string.deleteRendaVoAccount);
                m_btDeleteAccount.setOnClickListener(m_onDeleteAccountListener);
            }



            // With dual passcodes the PIN field is labelled as the leader conference code. The
            // missing-PIN text is then the formatted message plus that label and a period.
            if (account.getDualPasscodeEnabledFlag()) {
                m_labelPin.setText(getString(R.string.LeaderConferenceCode));
                m_labelConfCode.setText(getString(R.string.ConferenceCodeParticipant));
                m_edLeaderPIN.setHint(getString(R.string.LeaderConferenceCode));
                m_tvMissingPinMessage.setText(String.format(getString(R.string.missingPinMessageSpaced),
                        getString(R.string.aOrAn),
                        getString(R.string.division_name),
                        getString(R.string.app_name)) + " " + getString(R.string.LeaderConferenceCode) + ".");
            } else {
                m_labelPin.setText(getString(R.string.LeaderPIN));
                m_labelConfCode.setText(getString(R.string.ConferenceCode));
                m_edLeaderPIN.setHint(getString(R.string.LeaderPIN));
                m_tvMissingPinMessage.setText(String.format(getString(R.string.missingPinMessageSpaced),
                        getString(R.string.aOrAn),
                        getString(R.string.division_name),
                        getString(R.string.app_name)) + " " + getString(R.string.LeaderPIN) + ".");
            }
        } else {
            finish();
        }
    }

    /**
     * CLEAR_TOP returns to an existing TabsActivity; the extra asks it to open its settings.
     */
    private void goToSettingsScreen() {
        Intent intent = new Intent(this, TabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.rendavo.android.mobileassistant.goto_settings", true);
        startActivity(intent);
        finish();
    }

    private void goToHomeScreen() {
        Intent intent = new Intent(this, TabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Returns false without navigating when the account has no PIN. Otherwise it launches
     * verification tagged URLLaunch with the account's code, closes this screen and returns true.
     */
    private boolean goToStartMeeting() {
        RendavoAccount account = getAccount();
        if (account.hasPin()) {
            Intent intent = new Intent(this, AccountVerificationActivity.class);

            intent.putExtra("com.rendavo.android.mobileassistant.verificationsource",
                    AccountVerificationActivity.VerificationSource.URLLaunch.ordinal());
            intent.putExtra("com.rendavo.android.mobileassistant.conference_code", account.getConferenceID());

            startActivity(intent);
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Marks that a child result arrived before the resume; onResume clears it again.
        m_fromResult = true;
        if (requestCode == REQUEST_DIAL_IN_NUMBER) {

            if( resultCode == RESULT_OK) {
                if (intent != null) {
                    String dialInLabel = intent.getStringExtra("com.rendavo.android.mobileassistant.dialinnumberlabel");
                    if (dialInLabel != null) {
                        m_dialInLabelStr = dialInLabel;
                        updateDialInLabelUI();
                    }
                    String dialInPhone = intent.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber");
                    // The phone is applied only when a label also came back. The display and
                    // account update additionally need a non-null phone.
                    if (dialInLabel != null) {
                        m_dialInPhoneStr = dialInPhone;
                        if (dialInPhone != null) {
                            updateDialInPhoneUI();
                            RendavoAccount account = getAccount();
                            String conferenceID = account.getConferenceID();
                            Phone dialInNumber = new Phone();
                            dialInNumber.setNumber(dialInPhone);
                            dialInNumber.setLabel(dialInLabel);
                            // Sets the choice on the in-memory account so that fillValues, run on
                            // the following resume, shows the new number rather than the old one.
                            account.setDialInNumber(dialInNumber);
                            LoggerUtils.logFeatureUsage(conferenceID, "dial-in number changed", dialInPhone);

                        }
                    }
                }
            }
            // Set whatever the result code, so even backing out of the picker makes the next Done
            // go through reverification.
            mHasChanges = true;
        }
        if (requestCode == REQUEST_RENAME_ACCOUNT_HOLDER) {

            if( resultCode == RESULT_OK) {
                if (intent != null) {

                    String newName = intent.getStringExtra(ACCOUNT_HOLDER_NAME_EXTRA);

                    boolean hasName = false;
                    Name name = null;

                    if (newName != null){
                        hasName = true;
                        name = new Name(newName);
                    }

                    // Only a non-null returned name replaces the pending name. mHasChanges below
                    // is set in every case.
                    if (hasName) {
                        m_newAccountName = name;
                        String testName = m_newAccountName.toString();
                        Log.i("name debug", "the new account name is: " + testName);
                        updateAccountHolderView(testName);
                    }

                }
            }
            mHasChanges = true;
        }
        if( requestCode == REQUEST_REVERIFICATION) {
            if( resultCode == RESULT_OK) {
                if (intent != null) {
                    // A missing extra gives -1, which falls to the default branch and its generic
                    // error. The long is cast to int for the switch.
                    long validationResult = intent.getLongExtra("validation.resultCode", -1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    switch ((int) validationResult) {
                        // validation succeeded
                        case 0:
                            mHasChanges = false;
                            saveAccountChanges();
                            break;

                        // call me could not be enabled
                        case 1:
                            // Unchecks the switch and reports the failure without saving.
                            // setChecked does not fire the click listener, so m_callMe keeps its
                            // value until the user taps again.
                            if (m_cbCallMe.isChecked() ) {
                                m_cbCallMe.setChecked(false);
                                builder.setMessage(m_callMeFailedStr)
                                        .setCancelable(false)
                                        .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                saveAccountChanges();
                            }
                            break;

                        // push notifications could not be enabled
                        case 2:
                            if (m_cbPushNotifications.isChecked()) {

                                // The switch ends up non-clickable, so after this failure push can
                                // be changed only through the row.
                                m_cbPushNotifications.setClickable(true);
                                m_cbPushNotifications.setChecked(false);
                                m_cbPushNotifications.setClickable(false);
                                builder.setMessage(m_pushNotificationsFailedStr)
                                        .setCancelable(false)
                                        .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                saveAccountChanges();
                            }
                            break;

                        // account locked
                        case 8:
                            builder.setMessage(R.string.ErrorAccountValidateLocked)
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;

                        // wrong credentials
                        case 9:
                            builder.setMessage(R.string.ErrorAccountValidateCreds)
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert1 = builder.create();
                            alert1.show();
                            break;

                        // network error
                        case 6:
                            builder.setMessage(R.string.ErrorAccountValidateNetwork)
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert2 = builder.create();
                            alert2.show();
                            break;
                        default:
                            builder.setMessage(R.string.ErrorAccountValidateChanges)
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert3 = builder.create();
                            alert3.show();
                            break;
                    }
                }
            }
        }

        // Routes onward whatever result the PIN-disable screen returns.
        if ( requestCode == REQUEST_DISABLE_PIN) {
            doneEdittingAccountOrToHomeScreen( false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu exists only while processing PIN-less accounts. Its items are remind-me-later,
        // which goes through the Cancel logic, and delete.
        if (!m_isMenuCreated && m_processingUnactivatedAccounts) {
            m_contextItem = v;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.edit_account_mnu, menu);
            menu.setHeaderTitle(R.string.accountRequiresPIN);
            menu.setHeaderIcon(R.drawable.menu_icon_more);
            m_isMenuCreated = true;
        } else {
            m_isMenuCreated = false;
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        m_isMenuCreated = false;
        m_contextItem = null;
        super.onContextMenuClosed(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (m_processingUnactivatedAccounts) {
            int id = item.getItemId();
            switch (id) {
                case R.id.remind_me_later_mnu_item:
                    doneEdittingAccount(false);
                    break;
                case R.id.delete_account_mnu_item:
                    deleteAccount();
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // Outside processing mode every item is reported as handled without doing anything.
        return true;
    }



    /**
     * Ignores a null name and crops the display text through UtilityManager with a limit of 26.
     * The pending name itself is kept in full.
     */
    private void updateAccountHolderView(String originalAccountHolderName) {
        if (originalAccountHolderName != null) {
            String displayName = UtilityManager.getInstance().cropRightUIString(originalAccountHolderName,
                    26);
            m_tvAccountHolderName.setText(displayName);
        }
    }

    private void updateDialInLabelUI() {
        // Only the displayed text is cropped (limit 22). The stored label and number stay
        // complete.
        String displayLabel = UtilityManager.getInstance().cropRightUIString(m_dialInLabelStr, 22);
        m_tvDialInLabel.setText(displayLabel);
    }

    private void updateDialInPhoneUI() {
        String displayPhone = UtilityManager.getInstance().cropRightUIString(m_dialInPhoneStr, 22);
        m_tvDialInPhone.setText(displayPhone);
    }

    /**
     * Adds getPasswordRequired over all accounts. Returns true when there are no accounts or the
     * sum is positive. Example: values 0 and 1 sum to 1, giving true; 0 and 0 give false.
     */
    public boolean checkPasswordSettingDisable() {
        TreeSet<RendavoAccount> accounts = AccountManager.getInstance().getAccounts();
        if (accounts.isEmpty()) {
            return true;
        } else {
            long passSetting = 0;
            Iterator<RendavoAccount> iterator = accounts.iterator();

            while (iterator.hasNext()) {
                RendavoAccount account = iterator.next();

                long accountPassSetting = account.getPasswordRequired();
                Log.i("DEBUG", "the password setting for account " + account.getConferenceID() + " is " + accountPassSetting);

                passSetting += accountPassSetting;
            }
            if (passSetting > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void showPasswordDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.passwordRemoved));
        // The app password is removed as soon as the dialog is built, before the user presses OK;
        // OK only continues the navigation.
        PassProtectionManager.getInstance().removePass();
        builder.setPositiveButton(R.string.BTNok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                doneEdittingAccountOrToHomeScreen(false);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected AlertDialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        switch (id) {
            case DIALOG_CALLME_OFF_ID:
                AlertDialog.Builder callMeFailedBuilder = new AlertDialog.Builder(this);
                // Offers the user-details tab (opened with NO_HISTORY) or OK. OK saves the pending
                // account changes anyway.
                callMeFailedBuilder.setMessage(R.string.callMeHint).setCancelable(false)
                        .setPositiveButton(R.string.txtUserDetails, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(EditAccountActivity.this, TabsActivity.class);
                                intent.putExtra("com.rendavo.android.mobileassistant.goto_userinfo", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.BTNok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                saveAccountChanges();
                            }
                        });
                dialog = callMeFailedBuilder.create();
                dialog.show();
                break;
            case DIALOG_NO_ACCOUNT_ID:
                AlertDialog.Builder noAccountBuilder = new AlertDialog.Builder(this);
                noAccountBuilder.setTitle(getString(R.string.Error));
                noAccountBuilder.setMessage(getString(R.string.MustSignIn))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the system add-account screen. The switch stays off, as
                                // the caller already turned it off, so the user must toggle push
                                // again after adding an account.
                                Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                                startActivityForResult(intent, REQUEST_TOKEN);
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(getString(R.string.BTNCancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                m_cbPushNotifications.setChecked(false);
                                m_pushNotifications = false;
                                dialog.cancel();
                            }
                        });
                dialog = noAccountBuilder.create();
                dialog.show();
                break;
        }

        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the GET_ACCOUNTS request. An empty result array, which the
            // platform returns when the request is interrupted, counts as a denial.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_requestParameters = new RequestParameters(EditAccountActivity.this);
                    m_gAccount = m_requestParameters.accountLookup();
                    // Flips the switch to carry out the tap that started the request. The switch
                    // listener undid its own flip, and the row never flips before asking, so the
                    // user's toggle is applied once.
                    if (m_cbPushNotifications.isChecked()) {
                        m_cbPushNotifications.setChecked(false);
                    } else {
                        m_cbPushNotifications.setChecked(true);
                    }
                    if (m_cbPushNotifications.isChecked()) {
                        // Same device-account check as the listeners: no account found means push
                        // stays off and the sign-in dialog is shown.
                        if ((m_gAccount == null) || (m_gAccount.equals(""))) {
                            m_cbPushNotifications.setChecked(false);
                            m_pushNotifications = false;
                            onCreateDialog(DIALOG_NO_ACCOUNT_ID);
                        } else {
                            m_pushNotifications = true;
                        }
                    } else {
                        m_cbPushNotifications.setChecked(false);
                        m_pushNotifications = false;
                    }
                    LoggerUtils.logFeatureUsage(getAccount().getConferenceID(), "push notifications changed", m_cbPushNotifications.isChecked());
                } else {
                    // Permission denied: turn push notifications off
                    m_cbPushNotifications.setChecked(false);
                    m_pushNotifications = false;

                }
            }
        }
    }

    /**
     * Rationale dialog. Allow asks for GET_ACCOUNTS, whose result arrives in
     * onRequestPermissionsResult; Deny forces push off.
     */
    public void showAccountAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = (String.format(getString(R.string.pushPermission), getString(R.string.app_name)));
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.BTNallow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(
                                new String[]{android.Manifest.permission.GET_ACCOUNTS},
                                1);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.BTNdeny), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                m_cbPushNotifications.setChecked(false);
                m_pushNotifications = false;
                dialog.dismiss();
            }
        });
        m_alert = builder.create();
        m_alert.show();
    }
}
