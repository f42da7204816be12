/*
 * Drives the home tab. It builds the screen from homescreen_full. On each resume it clears an
 * active account that only holds a unique code, applies the password-protection rules across all
 * accounts, prompts for missing PINs, and redraws the buttons, account header and branding for the
 * active account. Button listeners start, join or schedule a meeting, first offering to leave or
 * return to a meeting already in progress. They ask for calendar or contact access at runtime and
 * carry on in onRequestPermissionsResult. State is shared through AccountManager, BrandManager and
 * MeetingControl singletons, default SharedPreferences, and static fields that outlive any one
 * fragment instance.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.util.Map;
import java.util.TreeSet;

/**
 * checkSelfPermission, requestPermissions and shouldShowRequestPermissionRationale are API 23
 * calls. The annotation only silences lint for them; it adds no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.M)
public class HomeScreenFragment extends TabsFragment {

    /**
     * Ids accepted by onCreateDialog. Only DIALOG_PWORD_REQUIRED yields a dialog there, while
     * DIALOG_NO_CAL_ACCESS (1) is reused as the request code of the startActivityForResult call
     * inside that dialog.
     */
    public static final int DIALOG_PWORD_REQUIRED = 0;
    public static final int DIALOG_NO_CAL_ACCESS = 1;
    /**
     * Boolean extra set to true when AddMeetingActivity is opened from the schedule button or
     * after calendar access is granted.
     */
    public static final String FROM_SCHEDULE_MEETING_EXTRA = "com.rendavo.android.mobileassistant.fromschedulemeeting";
    /**
     * Boolean extra set to true when PassProtectionActivity is opened from a password prompt
     * dialog.
     */
    public static final String FROM_PROMPT_EXTRA = "com.rendavo.android.mobileassistant.fromprompt";
    public static boolean testCreated;
    /**
     * Static, so it is seen by every instance. switchBackground and switchBackgroundAnimate treat
     * it as an alternative to the account's own branding flag, and changeLayout resets it to false
     * whenever there is no active account with a PIN.
     */
    public static boolean currentAccountBranded;

    private RelativeLayout m_accountContainer;
    private TextView m_tvSelectedAccount;
    private ImageButton m_accountsAction;
    private TextView m_tvSelectedAccountLower;
    boolean updateChecked = false;
    private android.app.AlertDialog m_alert = null;
    /**
     * Read by onScrollStarted, which only swaps the slider arrow while this is true.
     */
    boolean m_sliderPointsDown = true;
    private android.widget.Button m_slideHandler;
    /**
     * Re-enables all four home buttons when run.
     */
    private Runnable m_startRunnable = new Runnable() {

        @Override
        public void run() {
            setHomeButtonsEnabled(true);
        }
    };

    /**
     * Static, so the count survives new fragment instances for the life of the process and caps
     * handleUnactivatedAccounts at two prompts.
     */
    private static int m_missingPinPromptCount = 0;
    /**
     * Static gate that stops password prompts from stacking. It is set before a prompt is shown
     * and cleared only when that prompt's positive button is pressed.
     */
    public static boolean m_passwordPrompted;
    public Map<String, ValidationManagerResponse> responses;
    private View view;
    /**
     * Stays -1 until the first handleUnactivatedAccounts call, then holds the wall-clock
     * milliseconds of the latest resume.
     */
    private static long s_lastApplicationStartTimeStamp = -1l;
    private Button m_btJoinMeetingBig;
    private Button m_btJoinMeeting;
    private Button m_btStartMeeting;
    private Button m_btScheduleMeeting;

    /**
     * Request codes that onRequestPermissionsResult uses to tell the calendar and contact requests
     * apart.
     */
    public static int CALENDAR_REQUEST_CODE = 3;
    public static int CONTACT_REQUEST_CODE = 22;

    public HomeScreenFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated unattached (false) because the framework adds the returned view
        // to the container itself.
        view = inflater.inflate(R.layout.homescreen_full, container, false);


        m_btJoinMeeting = (Button) view.findViewById(R.id.button_home_join_meeting);
        m_btStartMeeting = (Button) view.findViewById(R.id.button_home_start_meeting);
        m_btScheduleMeeting = (Button) view.findViewById(R.id.button_home_schedule_meeting);
        m_btJoinMeetingBig = (Button) view.findViewById(R.id.button_home_join_meeting_big);
        ImageView taglineImage = (ImageView) view.findViewById(R.id.tagline_image);
        // Hidden from the start; only switchBackground's branded path and switchBackgroundAnimate
        // show it, and only when BrandManager asks for a tagline.
        taglineImage.setVisibility(View.GONE);


        m_accountContainer = (RelativeLayout) view.findViewById(R.id.content);
        // The whole account header and the separate action button both open the account list.
        m_accountContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), AccountListActivity.class);

                startActivity(intent);
            }
        });


        this.m_tvSelectedAccount = (TextView) view.findViewById(R.id.header_selected_account);
        this.m_tvSelectedAccountLower = (TextView) view.findViewById(R.id.header_selected_account_lower);
        this.m_accountsAction = (ImageButton) view.findViewById(R.id.home_screen_account_action);
        m_accountsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), AccountListActivity.class);
                startActivity(intent);
            }
        });


        m_btScheduleMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If calendar access is missing, both calendar permissions are requested and the
                // flow continues in onRequestPermissionsResult.
                if (getTabsActivity().checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_CALENDAR,
                                    Manifest.permission.READ_CALENDAR},
                            CALENDAR_REQUEST_CODE);
                } else {
                    // With no active account the tap does nothing. The calendar selection is
                    // fetched before AddMeetingActivity starts, and its result is not used here.
                    final RendavoAccount account = AccountManager.getInstance().getActiveAccount();
                    if (account != null) {
                        CalendarManager.getInstance().getCalendarSelection();
                        Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
                        intent.putExtra(FROM_SCHEDULE_MEETING_EXTRA, true);
                        intent.putExtra("com.rendavo.android.mobileassistant.conference_code", account.getConferenceID());
                        startActivity(intent);
                    }
                }
            }
        });

        m_btStartMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracked before the branch, so a tap counts as a meeting start even when the user
                // then returns to the current meeting.
                LiveActivity.trackMeetingStart();
                // The prompt appears only when a meeting is active and its conference still checks
                // valid. Otherwise a new meeting starts directly.
                if (MeetingControl.getInstance().hasActiveMeeting() && MeetingControl.getInstance().checkValidConference()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.returnCurrentMeeting);
                    // The positive button leaves the current meeting and starts a new one. The
                    // negative button, labelled yes, goes back to the running meeting's control
                    // screen.
                    builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MeetingControl.getInstance().disconnectSelf();
                            com.rendavo.android.mobileassistant.MeetingFragment.navigateAfterStartMeeting(getActivity(),
                                    false, null);
                        }
                    });
                    builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getTabsActivity().goToMeetingControl(false);
                        }
                    });
                    // show() returns at once, so the logging below runs before the user picks a
                    // button, whichever button is chosen.
                    builder.show();
                } else {
                    MeetingFragment.navigateAfterStartMeeting(getActivity(), false, null);
                }
                RendavoAccount account = AccountManager.getInstance().getActiveAccount();
                if (account != null) {
                    LoggerUtils.logEntryMethod(account.getConferenceID(), "from home screen");
                }
            }
        });

        m_btJoinMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveActivity.trackMeetingStart();
                // Same check as the start button, but leaving the meeting leads to the
                // favorites/history screen instead of a new meeting.
                if (MeetingControl.getInstance().hasActiveMeeting() && MeetingControl.getInstance().checkValidConference()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.returnCurrentMeeting);
                    builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MeetingControl.getInstance().disconnectSelf();
                            goToTabsFavoritesHistoryScreen();
                        }
                    });
                    builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getTabsActivity().goToMeetingControl(false);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    goToTabsFavoritesHistoryScreen();
                }

            }
        });

        m_btJoinMeetingBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contact access only adds contact photos. Every path ends on the
                // favorites/history screen, and an explanation is shown first when the system wants
                // a rationale.
                if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(String.format("Allow %1$s to access your Contacts in order to display contact photos", getString(R.string.app_name)))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.txtSettings),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                // Despite the settings label, this button issues the
                                                // runtime request itself. Its outcome arrives in
                                                // onRequestPermissionsResult under
                                                // CONTACT_REQUEST_CODE.
                                                requestPermissions(
                                                        new String[]{
                                                                Manifest.permission.READ_CONTACTS},
                                                        CONTACT_REQUEST_CODE);

                                                dialog.dismiss();
                                            }
                                        })

                                .setNegativeButton(getString(R.string.BTNskip),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                goToTabsFavoritesHistoryScreen();
                                            }
                                        });
                        // The built dialog is kept in m_alert rather than shown straight from the
                        // builder. Because it cannot be cancelled, only its two buttons close it.
                        m_alert = builder.create();
                        m_alert.show();
                    } else {
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.READ_CONTACTS},
                                CONTACT_REQUEST_CODE);
                    }
                } else {
                    goToTabsFavoritesHistoryScreen();
                }
            }
        });

        return view;
    }

    /**
     * Every join path ends here; it starts TabsFavoritesHistoryActivity from the host activity.
     */
    private void goToTabsFavoritesHistoryScreen() {
        Intent intent = new Intent(getActivity(), TabsFavoritesHistoryActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Order matters below: the unique-code account is cleared first, so later steps treat it
        // as having no active account. changeLayout runs before switchBackground because it may
        // reset currentAccountBranded, which switchBackground reads.
        super.onResume();

        //Clear an active account that only holds a unique code.
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.getActiveAccount() != null) {
            if (accountManager.getActiveAccount().getIsUniqueCode()) {
                // -1 is passed as the account id to setActiveAccount.
                accountManager.setActiveAccount(-1l);
            }
        }

        checkPasswordSetting();

        handleUnactivatedAccounts();

        changeLayout();

        switchBackground();


    }

    @Override
    public void onPause() {
        super.onPause();


    }

    public void onScrollStarted() {
        // Without a slide handler view nothing is changed.
        if (m_sliderPointsDown && this.m_slideHandler != null) {
            this.m_slideHandler.setBackgroundResource(R.drawable.home_accounts_background_arrow_down_states);
        }
    }

    public void onScrollEnded() {

    }

    /**
     * Works in two stages. The first picks default or brand logo from the active account's
     * branding flag or currentAccountBranded. The second, keyed on hasBrand alone, redraws the
     * background and, when unbranded, resets the logo's alpha. Every path ends with
     * homescreen_tile tinted by BrandManager's background color.
     */
    public void switchBackground() {
        Resources res;
        int brandColor;
        Drawable backgroundDrawable;
        RelativeLayout rLayout;

        boolean hasBrand;

        if (AccountManager.getInstance().getActiveAccount() != null) {
            hasBrand = AccountManager.getInstance().getActiveAccount().getBrandingEnabled();
            // The default look is used only when both the account flag and the static flag are
            // false. Either one being true gives the brand logo.
            if (!hasBrand && !currentAccountBranded) {
                res = getResources();
                brandColor = BrandManager.getInstance().getBackgroundColor();
                backgroundDrawable = res.getDrawable(R.drawable.homescreen_tile);
                rLayout = (RelativeLayout) view.findViewById(R.id.home_screen);
                // DST_ATOP draws the tile's own pixels over the filter color, so the brand color
                // shows through wherever the tile is transparent.
                backgroundDrawable.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);

                //update color
                rLayout.setBackground(backgroundDrawable);

                Drawable backgroundRendavoLogo;
                ImageView rendavoLogo;
                rendavoLogo = (ImageView) view.findViewById(R.id.logo_image);

                backgroundRendavoLogo = rendavoLogo.getBackground();
                // Alpha is restored to 255 in case an earlier branded pass set the default logo's
                // background to 0.
                backgroundRendavoLogo.setAlpha(255);

                rendavoLogo.setBackground(backgroundRendavoLogo);
            } else {
                res = getResources();
                brandColor = BrandManager.getInstance().getBackgroundColor();
                backgroundDrawable = res.getDrawable(R.drawable.homescreen_tile);
                rLayout = (RelativeLayout) view.findViewById(R.id.home_screen);
                backgroundDrawable.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);

                //update color
                rLayout.setBackground(backgroundDrawable);

                ImageView rendavoLogo = (ImageView) view.findViewById(R.id.logo_image);
                Drawable brandLogo = BrandManager.getInstance().getLogo();
                Drawable backgroundRendavoLogo = rendavoLogo.getBackground();
                // With a null brand logo the default background keeps its alpha, but
                // setBackground(null) below still leaves the logo view with no background.
                if (brandLogo != null) {
                    backgroundRendavoLogo.setAlpha(0);
                    brandLogo.setAlpha(255);
                }

                //show the brand logo at the size of the default logo
                ViewGroup.LayoutParams logoParams = rendavoLogo.getLayoutParams();
                // The brand logo is sized to the intrinsic width and height of the default logo
                // resource, so it fills the same box whatever its own size.
                Drawable defaultLogo = res.getDrawable(R.drawable.home_logo_mobile);
                logoParams.height = defaultLogo.getIntrinsicHeight();
                logoParams.width = defaultLogo.getIntrinsicWidth();
                rendavoLogo.setLayoutParams(logoParams);
                rendavoLogo.setBackground(brandLogo);

                ImageView taglineImage = (ImageView) view.findViewById(R.id.tagline_image);
                if (BrandManager.getInstance().getTaglineNeeded()) {
                    taglineImage.setVisibility(View.VISIBLE);
                } else {
                    taglineImage.setVisibility(View.GONE);
                }
            }
        } else {
            res = getResources();
            brandColor = BrandManager.getInstance().getBackgroundColor();
            backgroundDrawable = res.getDrawable(R.drawable.homescreen_tile);
            rLayout = (RelativeLayout) view.findViewById(R.id.home_screen);
            backgroundDrawable.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);

            //update color
            rLayout.setBackground(backgroundDrawable);

            Drawable backgroundRendavoLogo;
            ImageView rendavoLogo;
            rendavoLogo = (ImageView) view.findViewById(R.id.logo_image);

            backgroundRendavoLogo = rendavoLogo.getBackground();
            backgroundRendavoLogo.setAlpha(255);

            rendavoLogo.setBackground(backgroundRendavoLogo);

            // No active account is treated as unbranded, so the second stage resets the logo alpha
            // as well.
            hasBrand = false;
        }

        if (hasBrand == false) {


            res = getResources();
            brandColor = BrandManager.getInstance().getBackgroundColor();


            backgroundDrawable = res.getDrawable(R.drawable.homescreen_tile);
            rLayout = (RelativeLayout) view.findViewById(R.id.home_screen);
            backgroundDrawable.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);

            //update color
            rLayout.setBackground(backgroundDrawable);

            Drawable backgroundRendavoLogo;
            ImageView rendavoLogo;
            rendavoLogo = (ImageView) view.findViewById(R.id.logo_image);

            // This acts on whatever drawable the logo view holds now, which after the branded
            // branch is the brand logo rather than the default one.
            backgroundRendavoLogo = rendavoLogo.getBackground();
            backgroundRendavoLogo.setAlpha(255);

            rendavoLogo.setBackground(backgroundRendavoLogo);
        } else {
            res = getResources();
            brandColor = BrandManager.getInstance().getBackgroundColor();

            //Fetch the drawable
            backgroundDrawable = res.getDrawable(R.drawable.homescreen_tile);

            //Tint the drawable
            rLayout = (RelativeLayout) view.findViewById(R.id.home_screen);
            backgroundDrawable.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);

            //update color
            rLayout.setBackground(backgroundDrawable);
        }

    }

    /**
     * Animated version of the branded path. It does anything only when an account is active and
     * branded by its flag or by currentAccountBranded. Two TransitionDrawables cross-fade over
     * 1000 ms, one from the current logo background to the brand logo and one from the untinted
     * tile to the tinted tile.
     */
    public void switchBackgroundAnimate() {
        Resources res;
        int brandColor;
        RelativeLayout rLayout;


        if (AccountManager.getInstance().getActiveAccount() != null) {
            if (AccountManager.getInstance().getActiveAccount().getBrandingEnabled() || currentAccountBranded) {

                Drawable backgroundRendavoLogo;
                ImageView rendavoLogo;
                rendavoLogo = (ImageView) view.findViewById(R.id.logo_image);

                backgroundRendavoLogo = rendavoLogo.getBackground();

                Drawable brandDrawable = BrandManager.getInstance().getLogo();
                Drawable[] layers = new Drawable[2];
                layers[0] = backgroundRendavoLogo;
                layers[1] = brandDrawable;

                TransitionDrawable td = new TransitionDrawable(layers);
                // With cross-fade on, the first layer fades out while the second fades in, instead
                // of the second just being drawn over the first.
                td.setCrossFadeEnabled(true);
                td.startTransition(1000);

                rendavoLogo.setBackground(td);

                ImageView taglineImage = (ImageView) view.findViewById(R.id.tagline_image);
                if(BrandManager.getInstance().getTaglineNeeded()){
                    taglineImage.setVisibility(View.VISIBLE);
                }else{
                    taglineImage.setVisibility(View.GONE);
                }



                //Tint the drawable
                rLayout = (RelativeLayout) view.findViewById(R.id.home_screen);

                res = getResources();

                // Left without a color filter so it serves as the untinted starting layer of the
                // fade.
                Drawable greyBackgroundDrawable = res.getDrawable(R.drawable.homescreen_tile);



                brandColor = BrandManager.getInstance().getBackgroundColor();
                final Drawable brandBackgroundDrawable = res.getDrawable(R.drawable.homescreen_tile);
                brandBackgroundDrawable.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);


                layers = new Drawable[2];
                layers[0] = greyBackgroundDrawable;
                layers[1] = brandBackgroundDrawable;

                td = new TransitionDrawable(layers);
                td.setCrossFadeEnabled(true);
                td.startTransition(1000);
                //update color
                rLayout.setBackground(td);
            }
        }
    }

    /**
     * Decides between two layouts. An active account with a PIN gets the join, start and schedule
     * buttons and its details in the header. Anything else gets the single large join button, a
     * "no conference code" header, and has the saved current-account keys removed.
     */
    public void changeLayout() {


        //check if active account has password
        final RendavoAccount account = AccountManager.getInstance().getActiveAccount();
        if (account != null && account.hasPin()) {

            // The conference id, logo path and background color are saved under fixed keys in
            // default SharedPreferences. commit() writes them synchronously before the buttons
            // change.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance()).edit();
            edit.putString("currentAccount", account.getConferenceID());
            edit.putString("currentLogoPath", account.getLogoPath());
            edit.putString("branded.color", account.getBackgroundColor());
            edit.commit();

            m_btJoinMeeting.setVisibility(View.VISIBLE);
            m_btStartMeeting.setVisibility(View.VISIBLE);
            m_btScheduleMeeting.setVisibility(View.VISIBLE);
            m_btJoinMeetingBig.setVisibility(View.GONE);
        } else {

            m_btJoinMeeting.setVisibility(View.GONE);
            m_btStartMeeting.setVisibility(View.GONE);
            m_btScheduleMeeting.setVisibility(View.GONE);
            m_btJoinMeetingBig.setVisibility(View.VISIBLE);

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance()).edit();
            edit.remove("currentAccount");
            edit.remove("currentLogoPath");
            edit.remove("branded.color");
            edit.commit();

            // Cleared so switchBackground falls back to the default look once no PIN account is
            // active.
            currentAccountBranded = false;
        }


        // Skipped if the header views were not found in the layout.
        if (this.m_tvSelectedAccount != null && m_tvSelectedAccountLower != null) {
            String selectedConfName = getString(R.string.ConferenceCode);
            if (account != null && account.hasPin()) {
                String accountName = account.getName().toString();
                String confCode = account.getConferenceID();
                this.m_tvSelectedAccount.setText(selectedConfName);
                // The top padding differs by state: 10 when a second line follows, and 35 top and
                // 40 bottom when the single "no code" line stands alone.
                m_tvSelectedAccount.setPadding(0, 10, 0, 0);

                // The template gets the conference code first and the account name second.
                this.m_tvSelectedAccountLower.setText(String.format(getString(R.string.currentAccountTemplate), confCode, accountName));
                m_tvSelectedAccountLower.setVisibility(View.VISIBLE);
            } else {
                this.m_tvSelectedAccount.setText(getString(R.string.NoConferenceCode));
                m_tvSelectedAccount.setPadding(0, 35, 0, 40);
                m_tvSelectedAccountLower.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Single no-argument callback; an implementer learns only that an account was selected, not
     * which one.
     */
    public interface OnSelectAccountListener {
        void onSelectAccount();
    }

    private void setHomeButtonsEnabled(boolean newState) {
        m_btStartMeeting.setEnabled(newState);
        m_btJoinMeeting.setEnabled(newState);
        m_btScheduleMeeting.setEnabled(newState);
        m_btJoinMeetingBig.setEnabled(newState);
        // Only the start button has its clickable state changed along with enabled.
        m_btStartMeeting.setClickable(newState);
    }

    private void handleUnactivatedAccounts() {
        // The timestamp is updated on every call, whether or not a prompt follows.
        HomeScreenFragment.s_lastApplicationStartTimeStamp = System.currentTimeMillis();
        //Ask for the PIN of accounts that have none, at most twice.
        if (AccountManager.getInstance().getAccountsWithoutPin().size() > 0 && m_missingPinPromptCount < 2) {
            // The count is raised before launch and sent as an extra, so the edit screen gets 1 on
            // the first prompt and 2 on the second. On a third resume, 2 < 2 fails and no prompt
            // opens even if accounts still lack a PIN.
            m_missingPinPromptCount++;
            Intent intent = new Intent(getActivity(), EditAccountActivity.class);
            intent.putExtra("com.rendavo.android.mobileassistant.show_missing_pin_message", true);
            intent.putExtra("com.rendavo.android.mobileassistant.process_missing_pin_accounts", true);
            intent.putExtra("com.rendavo.android.mobileassistant.triedtwicw", m_missingPinPromptCount);
            startActivity(intent);
        }
    }

    /**
     * errorText must be the conference code of an existing account, because the found account's
     * fields are read without a check. The verification source is sent as the enum's ordinal, so
     * the receiver has to map the int back.
     */
    private void handleAccountErrors(String errorText) {
        RendavoAccount account = AccountManager.getInstance().findAccountByConferenceCode(errorText);
        Intent intent = new Intent(getActivity(), AccountVerificationActivity.class);
        intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.EditAccount.ordinal());
        intent.putExtra("com.rendavo.android.mobileassistant.congerence_code", account.getConferenceID());
        intent.putExtra("com.rendavo.android.mobileassistant.leaderpin", account.getPin());
        intent.putExtra("com.rendavo.android.mobileassistant.callmeglag", account.getCallMeFlag());
        intent.putExtra("com.rendavo.android.mobileassistant.pushnotificationsflag",
                account.getSecurityEnabled());
        startActivity(intent);
    }

    /**
     * Two checks that test opposite results of passIsEnabled, so one call shows at most one
     * dialog. An account whose password-required value is exactly 2 forces a prompt while
     * protection is off; the loop breaks after the first such account. Protection that is on when
     * no account requires it is removed.
     */
    public void checkPasswordSetting() {
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager != null) {
            TreeSet<RendavoAccount> accounts = accountManager.getAccounts();
            for (RendavoAccount account : accounts) {
                if (account.getPasswordRequired() == 2 && !PassProtectionManager.getInstance().passIsEnabled()) {
                    showPasswordDialog();
                    break;
                }
            }
            if (!checkPasswordSettingDisable()) {
                if (PassProtectionManager.getInstance().passIsEnabled()) {
                    showPasswordDisabledDialog();
                }
            }
        }

    }

    /**
     * Returns true when some account requires a password or there are no accounts, and false
     * otherwise. The values are summed into a long. For example, accounts with 0 and 0 give 0, so
     * false; 0 and 2 give 2, so true. An empty set returns true before the loop.
     */
    public boolean checkPasswordSettingDisable() {
        boolean status = true;
        TreeSet<RendavoAccount> accounts = AccountManager.getInstance().getAccounts();
        if (accounts != null && accounts.isEmpty())
            return true;
        long passwordRequiredTotal = 0l;
        for (RendavoAccount account : accounts) {
            passwordRequiredTotal = account.getPasswordRequired() + passwordRequiredTotal;
        }
        if (passwordRequiredTotal <= 0) {
            status = false;
        }
        return status;
    }

    /**
     * removePass() runs while the dialog is being built, so protection is already gone when the
     * message shows. Because the dialog cannot be cancelled, OK, which opens MainActivity, is the
     * only way out.
     */
    private void showPasswordDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.passwordRemoved));
        PassProtectionManager.getInstance().removePass();
        builder.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(),
                        MainActivity.class);
                startActivity(intent);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showPasswordDialog() {
        // If a prompt is already pending, this call shows nothing.
        if (!m_passwordPrompted) {
            m_passwordPrompted = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.passwordHint));
            builder.setPositiveButton(getString(R.string.PassProtectionTitle), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(),
                            PassProtectionActivity.class);
                    intent.putExtra(FROM_PROMPT_EXTRA, true);
                    startActivity(intent);
                    m_passwordPrompted = false;
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * OK restarts TabsActivity with FLAG_ACTIVITY_CLEAR_TOP, so if it is already in the task, the
     * activities above it are finished.
     */
    private void showCalendarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("We are unable to access your calendar, please check your device settings to ensure this access has not been restricted.");
        builder.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(),
                        TabsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Returns the dialog without showing it, so the caller must show it. The result is null for
     * any id other than DIALOG_PWORD_REQUIRED, or when a password prompt is already pending.
     */
    protected AlertDialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        if (id == DIALOG_PWORD_REQUIRED) {
            if (!m_passwordPrompted) {
                m_passwordPrompted = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.passwordHint));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.PassProtectionTitle), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(),
                                PassProtectionActivity.class);
                        intent.putExtra(FROM_PROMPT_EXTRA, true);
                        startActivityForResult(intent, DIALOG_NO_CAL_ACCESS);
                        m_passwordPrompted = false;
                    }
                });
                dialog = builder.create();
            }
        }
        return dialog;
    }

    /**
     * The requests in this class are made through this fragment, so their results arrive here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CALENDAR_REQUEST_CODE) {
            // Only the first result is checked. The request listed WRITE_CALENDAR first, so index
            // 0 is write access. A denial or an empty result array does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                final RendavoAccount account = AccountManager.getInstance().getActiveAccount();
                if (account != null) {
                    CalendarManager.getInstance().getCalendarSelection();
                    Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
                    intent.putExtra(FROM_SCHEDULE_MEETING_EXTRA, true);
                    intent.putExtra("com.rendavo.android.mobileassistant.conference_code", account.getConferenceID());
                    startActivity(intent);
                }

            }
        } else if (requestCode == CONTACT_REQUEST_CODE) {
            // Every outcome, granted, denied or empty, ends on the favorites/history screen. The
            // rationale check below does not change where the user goes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                goToTabsFavoritesHistoryScreen();

            } else {
                if (getTabsActivity().shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_CONTACTS)) {
                    goToTabsFavoritesHistoryScreen();
                } else {
                    goToTabsFavoritesHistoryScreen();
                }
            }
        }

    }
}
