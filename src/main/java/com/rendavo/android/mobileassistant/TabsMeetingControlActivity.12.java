package com.rendavo.android.mobileassistant;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;

/**
 * Meeting screen that swaps between participants, waiting-room and sub-room tabs and drives the
 * VoIP reconnect banner. It listens for network changes to follow reconnects.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener,
        NetworkStateReceiver.NetworkStateReceiverListener {
    /**
     * These static members are shared by every instance of the activity, and they keep their
     * values after it is destroyed.
     */
    private static ActionBar m_actionBar;
    private static boolean m_chatActive;
    private static ImageButton m_ibBack;
    private static ImageButton m_ibBack2;
    private static FragmentTabHost m_tabHost;
    public static RelativeLayout m_toolbar;
    private static RelativeLayout m_waitingTab;
    private static RelativeLayout m_waitingTab2;
    public static final String[] debugTag = {"mm.meeting.debug", "mm.debug"};
    static ArrayList<NavItem> mNavItems = new ArrayList<>();
    private static final Handler m_handler = new Handler();

    public static boolean m_reconnecting;
    public RelativeLayout autoReconnectView;
    private static LinearLayout m_llReconnectLayout;
    private Intent m_intent;
    private RelativeLayout m_rlWaitingBadgeContainer2;
    private RelativeLayout m_rlWaitingBadgeContainer3;
    private TabWidget m_tabWidget;
    private TextView m_tvWaitingCounter2;
    private TextView m_tvWaitingCounter3;
    /**
     * This starts as an empty intent so handleIntentFromTabs can read extras before any
     * onNewIntent arrives.
     */
    private Intent m_lastIntentFromTabs = new Intent();
    private AutoReconnectWrapper m_voipAutoReconnect = null;
    private boolean m_voipError;
    private boolean showingAlert = false;
    private NetworkStateReceiver networkStateReceiver;

    private void registerForNotifications() {
        // Each register method unregisters first, so calling it repeatedly leaves a single
        // registration of the receiver.
        unregisterForNotifications();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
        filter.addAction("com.rendavo.android.mobileassistant.user_audio_dropped");
        filter.addAction("com.rendavo.android.mobileassistant.user_audio_rejoined");
        filter.addAction("com.rendavo.android.mobileassistant.atlas_restart");
        filter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
        filter.addAction("com.rendavo.android.mobileassistant.recording_state_change_failed");
        filter.addAction("com.rendavo.android.mobileassistant.mute_state_change_succeeded");
        filter.addAction("com.rendavo.android.mobileassistant.mute_state_change_failed");
        filter.addAction("com.rendavo.android.mobileassistant.lock_state_change_succeeded");
        filter.addAction("com.rendavo.android.mobileassistant.lock_state_change_failed");
        filter.addAction("session.request_client_answer.result");
        filter.addAction("session.request_client_answer");
        filter.addAction("com.rendavo.android.mobileassistant.user_joined_comod_room");
        filter.addAction("com.rendavo.android.mobileassistant.user_removed_from_comod_room");
        filter.addAction("com.rendavo.android.voipclient.callback_on_bt_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onConferenceStateChanged, filter);
    }

    private void unregisterForNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onConferenceStateChanged);
    }

    private void registerForVoipNotifications() {
        unregisterForVoipNotifications();
        IntentFilter filter = new IntentFilter();
        VoipManager.registerForVoipNotifications(filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onVoipStateChanged, filter);
    }

    private void unregisterForVoipNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onVoipStateChanged);
    }

    private void registerForConferenceEndNotification() {
        unregisterForConferenceEndNotification();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_conferenceEndListener, filter);
    }

    private void unregisterForConferenceEndNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_conferenceEndListener);
    }

    private void registerForChatNotifications() {
        unregisterForChatNotifications();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.chat_changed");
        filter.addAction("com.rendavo.android.mobileassistant.chat_notification_changed");
        filter.addAction("com.rendavo.android.mobileassistant.room_chat_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_chatListener, filter);
    }

    private void unregisterForChatNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_chatListener);
    }

    private void registerForUserRoomNotification() {
        unregisterForUserRoomNotification();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.user_joined_main_room");
        filter.addAction("com.rendavo.android.mobileassistant.user_joined_waiting_room");
        filter.addAction("com.rendavo.android.mobileassistant.user_joined_sub_room");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_userRoomListener, filter);
    }

    private void unregisterForUserRoomNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_userRoomListener);
    }

    private void registerForNetworkNotifications() {
        // This receiver is registered on the application context and must be unregistered through
        // that same context.
        networkStateReceiver = new NetworkStateReceiver(AppClass.getContext());
        networkStateReceiver.addListener(this);
        AppClass.getContext()
                .registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private void unregisterForNetworkNotifications() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The reference is cleared only after a successful unregister.
        if (networkStateReceiver != null) {
            try {
                AppClass.getContext().unregisterReceiver(networkStateReceiver);
                networkStateReceiver = null;
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
    }

    @TargetApi(23)
    public void determineReconnectState() { // slides the reconnect banner into view or hides it above the screen
        ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager()
                .getLocalParticipant();
        ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
        boolean onPhoneCall = false;
        // A result of 0 means the permission is granted. Without READ_PHONE_STATE, onPhoneCall
        // stays false.
        if (checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
            // off hook or ringing
            onPhoneCall = telephonyManager.getCallState() == 2 || telephonyManager.getCallState() == 1;
        }
        boolean voipActive = VoipManager.getInstance().isVoipStarting() || VoipManager.getInstance().isVoIPActive();
        int sdkVersion = Build.VERSION.SDK_INT;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) AppClass.getContext().getSystemService("connectivity"))
                .getActiveNetworkInfo();
        float density = AppClass.getInstance().getResources().getDisplayMetrics().density;
        float bannerY;
        // Banner offset rule: 0 when the action bar value is positive, on API 25 and up, or at a
        // density of exactly 3.0; 100 at density 2.0 or below; 200 otherwise. For example, 1.5
        // gives 100, 2.625 gives 200 and 3.0 gives 0.
        if (m_actionBar != null && m_actionBar.g() > 0 || sdkVersion >= 25 || density == 3.0F) {
            bannerY = 0.0F;
        } else if (density <= 2.0F) {
            bannerY = 100.0F;
        } else {
            bannerY = 200.0F;
        }
        // This condition reduces to "orientation is landscape" (2), so landscape always puts the
        // banner at 0 whatever was picked above.
        if ((getResources().getConfiguration().orientation != 1 || bannerY == m_actionBar.g())
                && getResources().getConfiguration().orientation == 2) {
            bannerY = 0.0F;
        }
        // The branch order matters. A VoIP error shows the banner even while the auto-reconnect
        // view is up. A setY of -300 parks the banner above the screen without animating.
        if (m_voipError) {
            ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
        } else if (autoReconnectView.isShown()) {
            m_llReconnectLayout.setY(-300.0F);
        } else if (localParticipant != null && localParticipant.isSynced() && (onPhoneCall || voipActive)) {
            m_llReconnectLayout.setY(-300.0F);
        } else if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (m_intent != null
                    && m_intent.getAction().equals("com.rendavo.android.mobileassistant.user_audio_dropped")
                    && (!onPhoneCall || !voipActive)) {
                ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
            } else if (voipActive) {
                m_llReconnectLayout.setY(-300.0F);
            } else if (localParticipant != null && localParticipant.hasAudioDropped() && (!onPhoneCall || !voipActive)) {
                ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
            } else if (localParticipant != null && waitingRoom != null && waitingRoom.hasMember(localParticipant)) {
                m_llReconnectLayout.setY(-300.0F);
            } else if (localParticipant != null && localParticipant.getIsWebOnly()) {
                ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
            } else if (localParticipant == null) {
                ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
            } else {
                m_llReconnectLayout.setY(-300.0F);
            }
        } else {
            ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
        }
        addDrawerItems();
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() { // back only closes the chat popover
        if (m_chatActive) {
            hideChatPopover();
        }
    }

    private void determineActiveUserGroup() {  // switches tabs to match the room the local participant is in
        Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "determineActiveUserGroup -start");
        ConferenceParticipant localParticipant = MeetingControl.getInstance()
                .getParticipantManager().getLocalParticipant();
        ConferenceRoom mainRoom = MeetingControl.getInstance().getParticipantManager().getMainRoom();
        ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager()
                .getWaitingRoom();
        String tabTag = null;
        if (m_tabHost != null) {
            if (m_tabHost.getCurrentTabTag() != null) {
                tabTag = m_tabHost.getCurrentTabTag();
            }
        }
        Logger.defaultLogger.log(debugTag,
                "determineActiveUserGroup -m_reconnecting --> {0}", m_reconnecting);
        // The static flag is consumed here so the main tab is rebuilt only once per reconnect
        // request.
        if (m_reconnecting == true) {
            m_reconnecting = false;
            enterMainRoomTab();
            Logger.defaultLogger.log(debugTag, "enterMainRoomTab");
        } else if (tabTag != null && tabTag.equals("participants")) {
            if (waitingRoom != null && waitingRoom.hasMember(localParticipant)) {
                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag,
                        "current tab participants --> enterParticipantWaitingRoomTab");
                // Waiting reason 2 is passed when music on hold is enabled, otherwise 1.
                enterParticipantWaitingRoomTab(MeetingControl.getInstance().getConference()
                        .isMusicOnHoldEnabled() ? 2 : 1);
            } else {
                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag,
                        "current tab participants --> enterParticipantWaitingRoomTab failed");
                // If the first pager page is no longer the participants fragment, it is put back
                // at index 0. notifyDataSetChanged is needed for the pager to show the inserted
                // page.
                if (ScreenSlidePagerFragment.mPager != null) {
                    if (ScreenSlidePagerFragment.arrayList != null) {
                        if (ScreenSlidePagerFragment.arrayList.get(0) != null) {
                            if (!ScreenSlidePagerFragment.arrayList.get(0).getClass()
                                    .equals(MeetingControlParticipantsFragment.class)) {
                                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "re adding the main meeting fragment");
                                ScreenSlidePagerFragment.arrayList
                                        .add(0, new MeetingControlParticipantsFragment());
                                (ScreenSlidePagerFragment.mPager).getAdapter()
                                        .notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        } else if (tabTag != null && tabTag.equals("waiting room")) {
            // A moderator on the "waiting room" tab leaves it only once both in the main room and
            // in moderator mode.
            if (mainRoom != null && mainRoom.hasMember(localParticipant)
                    && MeetingControl.getInstance().isModeratorMode()) {
                leaveParticipantWaitingRoomTab();
                Logger.defaultLogger.log(debugTag,
                        "leaveParticipantWaitingRoomTab");
            } else {
                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag,
                        "leaveParticipantWaitingRoomTab failed");
            }
        } else if (tabTag != null && tabTag.equals("part waiting room")) {
            if (mainRoom != null && mainRoom.hasMember(localParticipant)) {
                leaveParticipantWaitingRoomTab();
                Logger.defaultLogger.log(debugTag,
                        "leaveParticipantWaitingRoomTab");
            } else {
                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag,
                        "leaveParticipantWaitingRoomTab failed");
            }
        }
        Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "determineActiveUserGroup - end");
    }

    private void determineActiveTab() { // checks if we should open waiting room tab

        if (!MeetingControl.getInstance().isModeratorMode()) {

            return;
        }
        boolean fromWaitingRoom = getIntent().getBooleanExtra(
                "com.rendavo.android.mobileassistant.fromwaitingroom", false);

        // Tab 1 is selected only when the widget has more than one child and is not GONE.
        // Otherwise the current tab is left as it is.
        if (fromWaitingRoom || m_tabHost.getCurrentTab() == 1) {
            if ((m_tabWidget.getChildCount() > 1 && m_tabWidget.getVisibility() != View.GONE)) {
                m_tabHost.setCurrentTab(1);
            }

        } else {
            m_tabHost.setCurrentTab(0);

        }

    }

    private void checkConferenceState() {
        if (!MeetingControl.getInstance().isModeratorMode()) {

            return;
        }
        Logger.defaultLogger.log(debugTag, "check conference state");

        // The back buttons are hidden on every tab except index 1.
        if (m_tabHost.getCurrentTab() != 1) {
            m_ibBack.setVisibility(View.GONE);
            m_ibBack2.setVisibility(View.GONE);
        }
        if (getResources().getConfiguration().orientation == 2) {
            m_actionBar.i();
        }

        ParticipantManager participantManager = MeetingControl.getInstance()
                .getParticipantManager();
        int count = 0;
        if (participantManager.getWaitingRoom() != null) {
            count = participantManager.getWaitingRoom().getMembers().size();
        }

        boolean isModerator = MeetingControl.getInstance().isModeratorMode();

        // The waiting-room member count drives the badges. Zero returns to tab 0 and hides the
        // badges with INVISIBLE, which keeps their layout space.
        if (count != 0) {
            addWaitingRoomTab();
            if (isModerator) {
                if (m_tvWaitingCounter2 != null) {
                    // The badge is not refreshed while the moderator is already on the
                    // waiting-room tab at index 1.
                    if (m_tabHost.getCurrentTab() != 1) {
                        m_waitingTab.setVisibility(View.VISIBLE);
                        m_tvWaitingCounter2.setText(String.valueOf(count));
                        m_rlWaitingBadgeContainer2.setVisibility(View.VISIBLE);
                    }

                }

                if (getResources().getConfiguration().orientation == 2) {
                    if (m_tvWaitingCounter3 != null) {
                        if (m_tabHost.getCurrentTab() != 1) {
                            m_waitingTab2.setVisibility(View.VISIBLE);
                            m_tvWaitingCounter3.setText(String.valueOf(count));
                            m_rlWaitingBadgeContainer3.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else {
            Logger.defaultLogger.log(debugTag, "check conference state --> setting participants tab index");
            m_tabHost.setCurrentTab(0);
            if (m_rlWaitingBadgeContainer2 != null) {
                m_rlWaitingBadgeContainer2.setVisibility(View.INVISIBLE);
            }
            if (m_rlWaitingBadgeContainer3 != null) {

                m_rlWaitingBadgeContainer3.setVisibility(View.INVISIBLE);
            }

            if (getResources().getConfiguration().orientation == 2) {
                m_actionBar.i();
            }

        }
        addDrawerItems();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // onNewIntent does not replace getIntent(), so the newest intent is kept here for
        // handleIntentFromTabs.
        m_lastIntentFromTabs = intent;
        TabsMeetingControlActivity.this.handleIntentFromTabs();
    }

    private void handleIntentFromTabs() {
        Intent intent = m_lastIntentFromTabs;

        // A missing extra reads as -1 and does nothing. Only the exact value 1015 refreshes the
        // waiting-room state.
        if (intent.getIntExtra("com.rendavo.android.mobileassistant.updatewaitingcounter", -1) == 1015) {
            checkConferenceState();
        }

        // A chat cancel extra of 1 closes the chat popover.
        if (intent.getIntExtra("com.rendavo.android.mobilemeet.chat_cancel_extra", -1) == 1) {
            TabsMeetingControlActivity.this.hideChatPopover();
        }
    }

    private void addWaitingRoomTab() { //add waiting room tab
        if (!MeetingControl.getInstance().isModeratorMode()) {

            return;
        }
        if (getResources().getConfiguration().orientation == 2) {
            m_actionBar.i();
        }

        // The waiting room is expected as the second tab, so fewer than two tabs means it has not
        // been added yet.
        if (m_tabWidget.getTabCount() < 2) { // avoid re-adding

            TabHost.TabSpec waitingRoomTab = m_tabHost.newTabSpec("waiting room");
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.waiting_room_custom_tab, null);

            waitingRoomTab.setIndicator(v);
            Bundle args = getIntent().getExtras();
            m_tabHost.addTab(waitingRoomTab, WaitingRoomFragment.class,
                    args);
            final int counter = MeetingControl.getInstance().getParticipantManager()
                    .getWaitingRoom().getMembers().size();
            for (int i = 0; i < mNavItems.size(); i++) {
                // Nav items are matched by their localized title, so the title and this string
                // resource must stay equal.
                if (mNavItems.get(i).getTitle().equals(getString(R.string.WaitingRoom))) {
                    if (mNavItems.get(i).getBadgeContainer() != null) {

                        mNavItems.get(i).getBadgeContainer().setVisibility(View.VISIBLE);
                        mNavItems.get(i).getCounter().setText(String.valueOf(counter));
                    }
                }
            }
            if (m_tvWaitingCounter2 != null) {
                m_tvWaitingCounter2.setText(String.valueOf(counter));
                m_rlWaitingBadgeContainer2.setVisibility(View.VISIBLE);
            }

            if (getResources().getConfiguration().orientation == 2) {
                if (m_tvWaitingCounter3 != null) {
                    m_tvWaitingCounter3.setText(String.valueOf(counter));
                    m_rlWaitingBadgeContainer3.setVisibility(View.VISIBLE);
                }
            }
            formatTabs();
        }
    }

    private void enterSubConferenceRoomTab() {
        // All tabs are cleared first so the room tab is the only one and index 0 refers to it.
        m_tabHost.clearAllTabs();

        // Intent.getExtras() returns a copy, so the waiting reason must be put into the intent
        // before the extras are read for addTab below.
        getIntent().putExtra("com.rendavo.android.mobileassistant.waiting_reason", 4);

        TabHost.TabSpec participantWaitingRoomTab = m_tabHost
                .newTabSpec("part waiting room");

        LayoutInflater inflater = getLayoutInflater();

        participantWaitingRoomTab.setIndicator(inflater.inflate(
                R.layout.waiting_room_custom_tab, null));

        m_tabHost.addTab(participantWaitingRoomTab,
                WaitingParticipantRoomFragment.class,
                getIntent().getExtras());
        formatTabs();
        m_tabWidget.setVisibility(View.GONE);
        m_tabHost.setCurrentTab(0);
        // The sub-room checker first runs one second after the tab is built, on the shared static
        // handler.
        m_handler.postDelayed(m_subRoomChecker, 1000);
    }

    private void enterParticipantWaitingRoomTab(int waitingReason) { //enter participant waiting room tab
        // Only non-moderators get the participant waiting-room tab. For moderators this returns
        // without touching the tabs.
        if (MeetingControl.getInstance().isModeratorMode()) {

            return;
        }
        m_tabHost.clearAllTabs();
        // The reason is written into the intent before getExtras copies it, so the fragment
        // receives it in its arguments.
        getIntent().putExtra("com.rendavo.android.mobileassistant.waiting_reason", waitingReason);
        TabHost.TabSpec participantWaitingRoomTab = m_tabHost
                .newTabSpec("part waiting room");
        LayoutInflater inflater = getLayoutInflater();

        participantWaitingRoomTab.setIndicator(inflater.inflate(
                R.layout.waiting_room_custom_tab, null));

        m_tabHost.addTab(participantWaitingRoomTab,
                WaitingParticipantRoomFragment.class,
                getIntent().getExtras());
        formatTabs();
        m_tabWidget.setVisibility(View.GONE);
    }

    private void leaveParticipantWaitingRoomTab() { // leave participant waiting room tab
        enterMainRoomTab();
        determineMuteAvailable();
    }

    private void enterMainRoomTab() {
        // The main room is rebuilt as a single hidden-widget "participants" tab.
        // checkConferenceState then re-adds the waiting-room tab for moderators if anyone is
        // waiting.
        m_tabHost.clearAllTabs();
        Logger.defaultLogger.log(debugTag, "enterMainRoomTab");
        TabHost.TabSpec participantWaitingRoomTab = m_tabHost
                .newTabSpec("participants");
        LayoutInflater inflater = getLayoutInflater();

        participantWaitingRoomTab.setIndicator(inflater.inflate(
                R.layout.waiting_room_custom_tab_simple, null));

        m_tabHost.addTab(participantWaitingRoomTab,
                ScreenSlidePagerFragment.class, getIntent().getExtras());
        formatTabs();
        m_tabHost.setCurrentTab(0);
        m_tabWidget.setVisibility(View.GONE);
        checkConferenceState();
    }

    public void startVoipReconnect() {

        // Once communication is no longer active the conference is treated as over, and nothing is
        // attempted.
        if (!MeetingControl.getInstance().isCommunicationActive(null)) {
            Logger.defaultLogger.log(debugTag,
                    "startVoipReconnect -- conference is over - do not reconnect");
        } else if (!checkWifiReconnectRequirement()) {
            Logger.defaultLogger.log(debugTag,
                    "startVoipReconnect -- wifi requirement failed");
            // In landscape the toolbar is shown. In portrait the action bar is used instead.
            if (AppClass.getInstance().getResources().getConfiguration().orientation == 2) {
                m_toolbar.setVisibility(View.VISIBLE);
            } else {
                m_actionBar.h();
            }
            VoipManager.getInstance().setIsWaitingForReconnect(false);
            // Both flags must be set before the two calls below. m_voipError makes
            // determineReconnectState slide the banner in, and m_reconnecting makes
            // determineActiveUserGroup rebuild the main tab.
            m_reconnecting = true;
            m_voipError = true;
            determineReconnectState();
            determineActiveUserGroup();
            // This calls determineReconnectState again. Because m_voipError is still true, the
            // banner stays visible after the cancel.
            cancelVoipReconnect();
            // showingAlert stops a second dialog from stacking. It is cleared only by the OK
            // button, and the dialog is not cancelable, so back or an outside tap cannot leave the
            // flag stuck.
            if (!showingAlert) {
                showingAlert = true;
                ShowVoipBlocked();
            }
        } else if (m_voipAutoReconnect != null && !m_voipAutoReconnect.isActive()) {
            MeetingControl.getInstance().disconnectSelfAudioLine();
            m_voipAutoReconnect.startReconnect(m_autoReconnectListener);
            determineReconnectState();

        } else {
            Logger.defaultLogger.log(debugTag,
                    "startVoipReconnect -- reconnect already active");
        }
    }

    private void ShowVoipBlocked() { //Show warning about voip reconnect being blocked due to wifi reconnect

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.voipWifiWarningAdmin))
                .setTitle(getString(R.string.voipReconnect))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.BTNok),
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                showingAlert = false;
                                dialog.dismiss();

                            }

                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void cancelVoipReconnect() { // hide reconnect view once reconnect is cancelled
        m_voipAutoReconnect.cancel();
        m_voipAutoReconnect.hide();
        // Network change callbacks are only wanted while a reconnect may run, so they stop when it
        // is cancelled.
        unregisterForNetworkNotifications();
        determineReconnectState();
    }

    public boolean checkWifiReconnectRequirement() { //block reconnect while on cellular - requires wifi access
        boolean ok = true;
        long wifi = MeetingControl.getInstance().getActiveValidation()
                .getWifiRequired();
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A wifi-required value of 2 or more fails unless Wi-Fi is connected. Values of 1 or less
        // always pass. For example, 2 on cellular returns false, while 1 on cellular returns true.
        if (wifi > 1 && mWifi.isConnected()) {
        } else if (wifi <= 1) {
        } else {
            ok = false;
        }
        return ok;
    }
}
