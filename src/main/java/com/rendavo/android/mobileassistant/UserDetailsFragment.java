/*
 * Shows the user's name, email, phones and avatar, and lets the user toggle three settings:
 * call-me, cellular data and Google Drive sync. onCreateView inflates the layout and wires the
 * click handlers, and onResume refills the user data and switch states from the UserManager and
 * GoogleDriveAdapter singletons, so edits made in EditUserDetailsActivity appear on return.
 * Turning Drive on runs selectAccount, which binds GoogleDriveService, picks a Google account,
 * stores it, and builds and connects the static GoogleApiClient with this fragment as its
 * callbacks. A successful connection posts to the handler, which starts a sync on the bound
 * service from a new thread, while a failed one may launch a sign-in resolution whose result
 * returns through onActivityResult.
 */
package com.rendavo.android.mobileassistant;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.services.GoogleDriveService;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Implements the Play services connection callbacks itself, so the client built in selectAccount
 * reports back here; onDestroy removes it from that client again.
 */
public class UserDetailsFragment extends TabsFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Public and static, so the client outlives any one fragment instance; it stays null until
     * selectAccount builds it, which is why the disconnect calls check for null first.
     */
    public static GoogleApiClient mGoogleApiClient; 

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult to pick out
     * the result of the sign-in prompt.
     */
    private static final int REQUEST_CODE_RESOLUTION = 77;
    private static final String className = UserDetailsFragment.class.getSimpleName();
    private static final String TAG = "drive-quickstart-settings";
    /**
     * Tag set passed with each Drive log line in this class to Logger.defaultLogger.
     */
    private static final String[] DEBUG_DRIVE_TAGS = {className,
		"mm.googleDrive.debug", "mm.debug"};

    private View view;
    private ImageButton m_ibEdit;
    private TextView m_tvTitle;
    private TextView m_tvEmail;
    private RelativeLayout m_rlEmail;
    private TextView m_tvPhones;
    private RelativeLayout m_rlPhones;

    private RelativeLayout m_callMe;
    private Switch m_cbCallMe;

    private TextView m_tvName;
    private TextView m_tvDriveHint;


    private ImageView m_Avatar;
    private GoogleDriveService mService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy; the connected
     * runnable checks it before touching mService.
     */
    private boolean mBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onDestroy knows to
     * unbind even if the service never connected.
     */
    private boolean mBindRequested = false;

    private RelativeLayout m_googleDrive;
    private Switch m_cbGoogleDrive;

    private RelativeLayout m_cellularDataButton;
    private Switch m_cbCellularData;
    private TextView m_tvCellularDataDetailInfo;
    /**
     * Holds the last cellular data value written to UserManager from this screen; fillContent does
     * not read it and takes the value from UserManager directly.
     */
    private boolean m_cellularDataFlag = false;

    /**
     * Result of MainActivity.checkPlayServices at view creation; when false the Drive controls are
     * hidden below.
     */
    private boolean driveAllowed;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept in the field because switchBackground looks up the screen
        // layout through it, so it must be assigned before that call.
        view = inflater.inflate(R.layout.user_details, container, false);
        switchBackground();
        
        driveAllowed = MainActivity.checkPlayServices();
        
        m_Avatar = (ImageView) view.findViewById(R.id.user_info_avatar);

        m_tvName = (TextView) view.findViewById(R.id.label_name);
        // The name, email and phone views and their containers all share the same click and
        // long-click handlers, so a tap or long press on any of them opens the editor.
        m_tvName.setOnClickListener(m_onEditUserDetails);
        m_tvName.setOnLongClickListener(m_onEditUserDetailsLong);

        m_tvTitle = (TextView) view.findViewById(R.id.title);
        m_tvTitle.setText(R.string.txtUserDetails);

        m_ibEdit = (ImageButton) view.findViewById(R.id.button_edit);
        m_ibEdit.setOnClickListener(m_onEditUserDetails);

        m_tvEmail = (TextView) view
                .findViewById(R.id.label_left_down_email);
        m_tvEmail.setOnClickListener(m_onEditUserDetails);
        m_tvEmail.setOnLongClickListener(m_onEditUserDetailsLong);

        m_rlEmail = (RelativeLayout) view.findViewById(R.id.outer_container_email_address);
        m_rlEmail.setOnClickListener(m_onEditUserDetails);
        m_rlEmail.setOnLongClickListener(m_onEditUserDetailsLong);

        m_tvPhones = (TextView) view.findViewById(R.id.label_left_down_phones);
        m_tvPhones.setOnClickListener(m_onEditUserDetails);
        m_tvPhones.setOnLongClickListener(m_onEditUserDetailsLong);

        m_rlPhones = (RelativeLayout) view.findViewById(R.id.outer_container_phones);
        m_rlPhones.setOnClickListener(m_onEditUserDetails);
        m_rlPhones.setOnLongClickListener(m_onEditUserDetailsLong);

        // The switch handler reads the state the switch has already toggled itself to, while the
        // row handler flips the switch by hand; both write the same setting.
        m_cbCallMe = (Switch) view.findViewById(R.id.checkbox_inner_right);
        m_cbCallMe.setOnClickListener(m_onCbCallMe);

        m_callMe = (RelativeLayout) view.findViewById(R.id.call_me_block);
        m_callMe.setOnClickListener(m_onCbCallMeButton);

        m_googleDrive = (RelativeLayout) view.findViewById(R.id.call_me_block2);
        m_cbGoogleDrive = (Switch) view.findViewById(R.id.checkbox_inner_right_google);
        m_cbGoogleDrive.setOnClickListener(m_onCbGoogleDrive);

        m_googleDrive = (RelativeLayout) view.findViewById(R.id.call_me_block2);
        m_googleDrive.setOnClickListener(m_onCbGoogleDriveButton);

        m_tvDriveHint = (TextView) view.findViewById(R.id.label_drive_tip);
        
        // Without Play services the Drive row, its switch and the hint are all set to GONE, so
        // none of the Drive handlers can be reached by a tap.
        if(!driveAllowed) {
        	m_googleDrive.setVisibility(RelativeLayout.GONE);
        	m_cbGoogleDrive.setVisibility(Switch.GONE);
        	m_tvDriveHint.setVisibility(TextView.GONE);
         }


        m_cbCellularData = (Switch) view.findViewById(R.id.cellular_data_checkbox);
        m_cbCellularData.setClickable(true);

        m_cellularDataButton = (RelativeLayout) view.findViewById(R.id.cellular_data_text_checkbox);
        m_cbCellularData.setOnClickListener(m_onCbCellularData);
        // Same pattern as call-me: the switch and the surrounding row each get a handler, with the
        // row handler toggling the switch itself.
        m_cellularDataButton.setOnClickListener(m_onButtonCellularData);
        m_tvCellularDataDetailInfo = (TextView) view.findViewById(R.id.cellular_data_detail_info);

        return view;
    }

    private View.OnClickListener m_onEditUserDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the editor with the source view extra set to 0; the long-click handler below
            // sends the identical intent.
            Intent editUserDetailsIntent = new Intent(getActivity(),
                    EditUserDetailsActivity.class);
            editUserDetailsIntent.putExtra("com.rendavo.android.mobileassistant.edit_user_source_view",
                    0);
            startActivity(editUserDetailsIntent);
        }
    };

    private View.OnLongClickListener m_onEditUserDetailsLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Intent editUserDetailsIntent = new Intent(getActivity(),
                    EditUserDetailsActivity.class);
            editUserDetailsIntent.putExtra("com.rendavo.android.mobileassistant.edit_user_source_view",
                    0);
            startActivity(editUserDetailsIntent);
            // Returning true reports the long press as consumed, so no click follows.
            return true;
        }
    };


    /**
     * A Switch toggles before its OnClickListener runs, so isChecked here is already the new
     * value, which is saved via UserManager and then logged.
     */
    private View.OnClickListener m_onCbCallMe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserManager um = UserManager.getInstance();
            boolean flag = ((Switch) v).isChecked();
            um.setUserCallMeFlag(flag);

            // log feature usage
            if (AccountManager.getInstance().getActiveAccount() != null) {
                LoggerUtils.logFeatureUsage(AccountManager.getInstance().getActiveAccount().getConferenceID(),"call me changed", flag);
            } else {
                LoggerUtils.logFeatureUsage("participant only", "call me changed", flag);
            }

        }
    };

    private View.OnClickListener m_onCbCallMeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the row does not toggle the switch, so the state is flipped by hand and
            // then saved from isChecked, giving the same result as tapping the switch.
            if(!m_cbCallMe.isChecked()) {
                m_cbCallMe.setChecked(true);
            } else {
                m_cbCallMe.setChecked(false);
            }
            UserManager um = UserManager.getInstance();
            um.setUserCallMeFlag(m_cbCallMe.isChecked());

            // log feature usage
            if (AccountManager.getInstance().getActiveAccount() != null) {
                LoggerUtils.logFeatureUsage(AccountManager.getInstance().getActiveAccount().getConferenceID(),"call me changed", m_cbCallMe.isChecked());
            } else {
                LoggerUtils.logFeatureUsage("participant only", "call me changed", m_cbCallMe.isChecked());
            }

        }
    };

    private View.OnClickListener m_onCbCellularData = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean flag = ((Switch) v).isChecked();

            // Both branches store flag in m_cellularDataFlag before saving, so for a switch turned
            // on the field and UserManager both end up true.
            if (flag) {
                m_cellularDataFlag = true;
                UserManager.getInstance().setUserCellularDataFlag(m_cellularDataFlag);

            } else {
                m_cellularDataFlag = false;
                UserManager.getInstance().setUserCellularDataFlag(m_cellularDataFlag);
            }

            // log feature usage
            if (AccountManager.getInstance().getActiveAccount() != null) {
                LoggerUtils.logFeatureUsage(AccountManager.getInstance().getActiveAccount().getConferenceID(),"cellular data changed", flag);
            } else {
                LoggerUtils.logFeatureUsage("participant only", "cellular data changed", flag);
            }


        }
    };

    private View.OnClickListener m_onButtonCellularData = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Inverts the switch from its current state; for example a checked switch becomes
            // unchecked, false is saved, and the log then records the new unchecked value.
            if ( m_cbCellularData.isChecked() ) {
                m_cbCellularData.setChecked(false);
                m_cellularDataFlag = false;
                UserManager.getInstance().setUserCellularDataFlag(m_cellularDataFlag);

            } else {
                m_cbCellularData.setChecked(true);
                m_cellularDataFlag = true;
                UserManager.getInstance().setUserCellularDataFlag(m_cellularDataFlag);
            }

            // log feature usage
            if (AccountManager.getInstance().getActiveAccount() != null) {
                LoggerUtils.logFeatureUsage(AccountManager.getInstance().getActiveAccount().getConferenceID(),"cellular data changed", m_cbCellularData.isChecked());
            } else {
                LoggerUtils.logFeatureUsage("participant only", "cellular data changed", m_cbCellularData.isChecked());
            }


        }
    };


    private View.OnClickListener m_onCbGoogleDrive = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // log feature usage
            if (AccountManager.getInstance().getActiveAccount() != null) {
                // The new state is logged before acting on it, even when enabling later finds no
                // account.
                LoggerUtils.logFeatureUsage(AccountManager.getInstance().getActiveAccount().getConferenceID(),"drive changed", ((Switch) v).isChecked());
            } else {
                LoggerUtils.logFeatureUsage("participant only", "drive changed", ((Switch) v).isChecked());
            }


            // Turning on does not enable Drive here: selectAccount stores the account and enables
            // the adapter only once an account is chosen. Turning off clears the stored setting
            // and the live flag, resets the hint and drops the connection.
            if (m_cbGoogleDrive.isChecked()) {
                selectAccount();

            } else {
                GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(getActivity(), false);
                GoogleDriveAdapter.getInstance().setEnabled(false);
                m_tvDriveHint.setText(R.string.syncedWithNone);

                // disconnect only if the api client is not null
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.disconnect();
                }
            }
        }
    };

    private View.OnClickListener m_onCbGoogleDriveButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Row version of the switch handler: flips the switch manually, then follows the same
            // log, enable and disable steps.
            if(!m_cbGoogleDrive.isChecked()) {
                m_cbGoogleDrive.setChecked(true);
            } else {
                m_cbGoogleDrive.setChecked(false);
            }

            // log feature usage
            if (AccountManager.getInstance().getActiveAccount() != null) {
                LoggerUtils.logFeatureUsage(AccountManager.getInstance().getActiveAccount().getConferenceID(),"drive changed", m_cbGoogleDrive.isChecked());
            } else {
                LoggerUtils.logFeatureUsage("participant only", "drive changed", m_cbGoogleDrive.isChecked());
            }


            if (m_cbGoogleDrive.isChecked()) {
                selectAccount();

            } else {
                GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(getActivity(), false);
                GoogleDriveAdapter.getInstance().setEnabled(false);
                m_tvDriveHint.setText(R.string.syncedWithNone);

                // disconnect only if the api client is not null
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.disconnect();
                }
            }
        }
    };

    /**
     * Tracks the bind started in selectAccount; mService and mBound are filled here and read by
     * the connected runnable.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "drive service connected");

            // The binder is cast to GoogleDriveService.LocalBinder to reach the service instance
            // directly.
            GoogleDriveService.LocalBinder b = (GoogleDriveService.LocalBinder) binder;
            mService = b.getService();
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mGoogleApiClient != null) {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "drive service disconnected");

                // When the service goes away, the shared client is disconnected if one exists, and
                // mBound is cleared so no sync starts against the old mService.
                mGoogleApiClient.disconnect();
            }
            mBound = false;
        }
        
    };
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the views each time the fragment comes back to the foreground, picking up
        // edits from EditUserDetailsActivity and reapplying the current brand background color.
        fillContent();
        switchBackground();

    }

    @Override
    public void onDestroy() {
        // Removes this fragment from the static client's listener lists, so the client, which
        // outlives the fragment, no longer calls back into it.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
        }
        // Unbinds only when selectAccount requested a bind, and resets both flags so a later bind
        // starts from a clean state.
        if (mBindRequested) {
            getActivity().unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
        super.onDestroy();
    }
    public void switchBackground() {
        
        Resources resources = getResources();
        int color = BrandManager.getInstance().getBackgroundColor();
        
        final Drawable background = resources.getDrawable(R.drawable.homescreen_tile);
        LinearLayout homeScreen = (LinearLayout) view.findViewById(R.id.user_details_screen);

        // The brand color is applied as a PorterDuff DST_ATOP color filter on the tile drawable,
        // which then becomes the background of the user_details_screen layout.
        background.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        homeScreen.setBackground(background);
    }

    /**
     * Reads user and Drive state from the singletons and writes it into the views; it runs from
     * onResume, so every view field has already been set by onCreateView.
     */
    private void fillContent() {
        UserManager um = UserManager.getInstance();
        // The email, phone lines and name each go through cropRightUIString with their own number:
        // 41, 22 and 48.
        int width = 41;
        m_tvEmail.setText(UtilityManager.getInstance().cropRightUIString(um.getUserEmail(), width));

        int maxLenPhone = 22;
        List<Phone> phones = um.getUserPhones();
        // Sorts by label ignoring case, for example labels "work", "Home", "mobile" come out Home,
        // mobile, work; the avatar search below walks the phones in this same order.
        Collections.sort(phones, new Comparator<Phone>() {
            @Override public int compare(Phone p1, Phone p2) {
                return p1.getLabel().compareToIgnoreCase(p2.getLabel());
            }
        });
        String s;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        int size = phones.size();
        for (Phone p : phones) {
            s = UtilityManager.getInstance().cropRightUIString(p.toUIString(),
                    maxLenPhone);
            // Phones whose formatted text comes out empty are skipped, but count still advances so
            // the last-index check stays aligned with the sorted list.
            if (!"".equalsIgnoreCase(s)) {
                sb.append(UtilityManager.getInstance().cropRightUIString(p.getLabel()));
                sb.append(": ");
                sb.append(s);
                // A newline follows every kept entry except the one at the last index, so a
                // skipped last phone leaves a trailing newline; for example A and B kept and C
                // empty gives "A\nB\n".
                if (count != size - 1) {
                    sb.append('\n');
                }
            }
            count++;
        }
        // Drops that trailing newline; there can be at most one, since skipped phones append
        // nothing.
        if(sb.length()>0 && sb.charAt(sb.length()-1)=='\n'){
        	sb.deleteCharAt(sb.length()-1);
        }
        m_tvPhones.setText(sb.toString());
        String fullName = um.getUserName().toString();
        int maxLen = 48;
        m_tvName.setText(UtilityManager.getInstance().cropRightUIString(fullName, maxLen));
        // Avatar sources are tried in order: the stored profile image, a contact photo matched by
        // phone number, one matched by full name, then the generic avatar. Any bitmap found is
        // scaled to the generic drawable's intrinsic width and height.
        Bitmap bitmap = UtilityManager.getInstance().getProfileImage();
        Drawable defaultDrawable = getContext().getDrawable(R.drawable.avatar_generic_64px);
        if(bitmap!=null){
            Bitmap scaledBitmap=  Bitmap.createScaledBitmap(bitmap,defaultDrawable.getIntrinsicWidth(),defaultDrawable.getIntrinsicHeight(),true);
            m_Avatar.setImageBitmap(scaledBitmap);
        }else if(!phones.isEmpty()){
            // Phones with an empty number are skipped; the first non-empty map wins and the loop
            // stops. A TreeMap's first value belongs to its lowest Contact key.
            for(Phone p: phones){
                String phoneNumber = p.getNumber();
                if(phoneNumber.isEmpty()) {
                    continue;
                }
                TreeMap<Contact, Bitmap> map= UtilityManager.getInstance().getNativeContactImageMapForPhoneNumber(phoneNumber);
                if(map.size() != 0){
                    bitmap = map.values().iterator().next();
                    Bitmap scaledBitmap=  Bitmap.createScaledBitmap(bitmap,defaultDrawable.getIntrinsicWidth(),defaultDrawable.getIntrinsicHeight(),true);
                    m_Avatar.setImageBitmap(scaledBitmap);
                    break;
                }
            }
        }
        // Reached both when there were no phones and when no phone matched, since bitmap is still
        // null in either case.
        if(bitmap==null){
            TreeMap<Contact, Bitmap> map=UtilityManager.getInstance().getNativeContactImageMapForName(fullName);
            if(map.size() != 0){
                bitmap = map.values().iterator().next();
                Bitmap scaledBitmap=  Bitmap.createScaledBitmap(bitmap,defaultDrawable.getIntrinsicWidth(),defaultDrawable.getIntrinsicHeight(),true);
                m_Avatar.setImageBitmap(scaledBitmap);
            }else{
                m_Avatar.setImageDrawable(defaultDrawable);
            }
        }
        // setChecked does not fire the OnClickListeners, so filling the switches from stored
        // values logs nothing and starts no Drive connection.
        m_cbCallMe.setChecked(UserManager.getInstance().getUserCallMeFag());
        m_cbGoogleDrive.setChecked(GoogleDriveAdapter.getInstance().getEnabled());
        m_cbCellularData.setChecked(um.getUserCellularDataFlag());
        m_tvCellularDataDetailInfo.setText(R.string.cellularDataDetailInfo);

        // The hint prefers the Drive email stored in UserManager, falls back to the adapter's
        // account name, and is hidden when the email is empty or null and the adapter account is
        // null; with Drive off it shows the none text.
        if (m_cbGoogleDrive.isChecked()) {
            String userDriveEmail = UserManager.getInstance().getUserDriveEmail();
            if(userDriveEmail!=null&&!userDriveEmail.isEmpty()) {
                m_tvDriveHint.setText(getString(R.string.syncedWith) + userDriveEmail);
            } else {
                String userAccount = GoogleDriveAdapter.getInstance().getUserAccount();
                if (userAccount != null) {
                    m_tvDriveHint.setText(getString(R.string.syncedWith) + userAccount);                    
                } else {
                    m_tvDriveHint.setVisibility(TextView.GONE);
                }
            }

        } else {
            m_tvDriveHint.setText(R.string.syncedWithNone);
        }
    }

        /**
         * Binds GoogleDriveService, then lists Google accounts through the platform
         * android.accounts.AccountManager rather than the app's own AccountManager class. A single
         * account is used straight away and several bring up a picker dialog; with none, only the
         * bind happens and no account or enabled setting is stored.
         */
        public void selectAccount() {

        Intent service = new Intent(getActivity(), GoogleDriveService.class);

        getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        mBindRequested = true;

        final ArrayList<String> listItems = new ArrayList<String>();
        Account[] accounts;
        android.accounts.AccountManager am = android.accounts.AccountManager.get(AppClass.getContext());

        accounts = am.getAccountsByType("com.google");
        Log.i("debug", "accounts . length = " +accounts.length);
        if (accounts.length == 1) {
            Log.i("debug", "setting first google account");
            // The account name goes to both the adapter and UserManager before the client is
            // built; fillContent later prefers the UserManager copy for the hint.
            GoogleDriveAdapter.getInstance().setUserAccount(accounts[0].name);
            UserManager.getInstance().setUserDriveEmail(accounts[0].name);
            GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(AppClass.getContext(), true);
            GoogleDriveAdapter.getInstance().setEnabled(true);

            // A new client replaces the static one, set to the chosen account and the Drive
            // app-folder scope; this fragment receives its callbacks, so onConnected or
            // onConnectionFailed follow the connect call.
            mGoogleApiClient = new GoogleApiClient.Builder(AppClass.getContext())

                    .addApi(Drive.API)
                    .setAccountName(accounts[0].name)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();

            // Connect the client.
            mGoogleApiClient.connect();

            // The adapter's background check is started with 1 and 150 * 1000, that is 150000,
            // right away rather than after the connection succeeds.
            GoogleDriveAdapter.getInstance().startCheckForChangesBackgroundTimer(1, 150 * 1000);
            if(accounts[0].name!=null&&!accounts[0].name.isEmpty()) {
                m_tvDriveHint.setText(getString(R.string.syncedWith) + accounts[0].name);
            } else {
                String userAccount = GoogleDriveAdapter.getInstance().getUserAccount();
                if (userAccount != null) {
                    m_tvDriveHint.setText(getString(R.string.syncedWith) + userAccount);
                } else {
                    m_tvDriveHint.setVisibility(TextView.GONE);
                }
            }

        } else if (accounts.length > 0) {

            Log.i("debug", "showing google account picker");

            // Each account name becomes one dialog row; listItems is final so the dialog callback
            // can map the tapped index back to the same name.
            for (Account account : accounts) {
                Log.d("TestAccount", "account: " + account);
                listItems.add(account.name.toString());
            }

            // Display and handle the list of accounts.
            final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Please select the account you would like to use for Google Drive");
            // Tapping a row runs the same steps as the single-account branch with that name;
            // closing the dialog without a choice leaves all settings unchanged.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    GoogleDriveAdapter.getInstance().setUserAccount(listItems.get(item));
                    UserManager.getInstance().setUserDriveEmail(listItems.get(item));
                    GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(AppClass.getContext(), true);
                    GoogleDriveAdapter.getInstance().setEnabled(true);

                    // UserDetailsFragment.this is needed here because a plain this would refer to
                    // the dialog listener rather than the fragment.
                    mGoogleApiClient = new GoogleApiClient.Builder(AppClass.getContext())
                            .addApi(Drive.API)
                            .setAccountName(listItems.get(item))
                            .addScope(Drive.SCOPE_APPFOLDER)
                            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) UserDetailsFragment.this)
                            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) UserDetailsFragment.this)
                            .build();
                    // Connect the client.
                    mGoogleApiClient.connect();

                    GoogleDriveAdapter.getInstance().startCheckForChangesBackgroundTimer(1, 150 * 1000);

                    if(listItems.get(item)!=null&&!listItems.get(item).isEmpty()) {
                        m_tvDriveHint.setText(getString(R.string.syncedWith) + listItems.get(item));
                    } else {
                        String userAccount = GoogleDriveAdapter.getInstance().getUserAccount();
                        if (userAccount != null) {
                            m_tvDriveHint.setText(getString(R.string.syncedWith) + userAccount);
                        } else {
                            m_tvDriveHint.setVisibility(TextView.GONE);
                        }
                    }

                    dialog.cancel();
                }
            });

            builder.create().show();
        }
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Called whenever the API client fails to connect.
		Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "GoogleApiClient connection failed: " + result.toString());
        // When result.hasResolution() is false, the Play services error dialog for code
        // result.getErrorCode() is shown and no resolution is started.
        if (!result.hasResolution()) {
			// show the localized error dialog.
			GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), result.getErrorCode(), 0).show();
			return;
		}
		try {
			Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "GoogleApiClient connection failed: prompt for account login");
			// mService is null until the service binds, so the flag is cleared only on a bound
			// service.
			if (mService != null) {
				mService.setWasConnected(false);
			}
			// The outcome of this prompt comes back tagged with REQUEST_CODE_RESOLUTION, which
			// onActivityResult matches to reconnect.
			result.startResolutionForResult(this.getActivity(), REQUEST_CODE_RESOLUTION);
		} catch (IntentSender.SendIntentException e) {
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Exception while starting resolution activity", e);
        }
	}

	@Override
	public void onConnected(Bundle bundle) {
		// called when GoogleApiClient is connected.
		Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "API client connected.");
		// Posting to m_handler moves the follow-up onto the handler's thread before any sync
		// thread is started.
		m_handler.post(m_connectedRunnable);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "GoogleApiClient connection suspended");
	}

	// Called when the connection resolution prompt returns a result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Other request codes pass through untouched, and for the resolution request only a
        // RESULT_OK outcome reconnects.
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:

                if (resultCode == getActivity().RESULT_OK) {

					// After a successful sign-in the client has connect() called again and Drive is
					// re-enabled before the first sync.
					mGoogleApiClient.connect();
					GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(AppClass.getContext(), true);
					GoogleDriveAdapter.getInstance().setEnabled(true);
                   // Start the first sync after a successful sign-in of the account
                   GoogleDriveAdapter gdrive = GoogleDriveAdapter.getInstance();
                   // The timer is restarted only when the adapter reports its files as not
                   // complete.
                   if (gdrive != null && !gdrive.getFilesComplete()) {
                       GoogleDriveAdapter.getInstance().startCheckForChangesBackgroundTimer(1, 150 * 1000);
                   }
                }
                break;
        }
    }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed the fragment.
     */
    private final Handler m_handler = new Handler();
    private final Runnable m_connectedRunnable = new Runnable() {
        @Override
        public void run() {
            // If the service has not bound yet when the client connects, this callback starts no
            // sync.
            if (mBound) {
                // startSync runs on a new thread so it does not block the handler's thread, and it
                // receives whatever static client is current when the thread runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mService.startSync(mGoogleApiClient);
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        }
    };

}
