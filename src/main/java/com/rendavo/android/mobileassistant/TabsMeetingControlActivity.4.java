package com.rendavo.android.mobileassistant;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.Conference;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.util.ArrayList;

public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener
{
    public static final String[] debugTag = new String[] {"mm.meeting.debug", "mm.debug"};

    // UI elements
    public static RelativeLayout m_toolbar = null;

    /**
     * Shared across instances. Set when a VoIP reconnect fails and read and cleared by the
     * sub-room checker.
     */
    public static boolean m_reconnecting = false;

    private static TextView m_statusText;
    private static TextView m_statusText2;
    private static ActionBar m_actionBar = null;

    public static MultiDirectionSlidingDrawer m_sharePopover = null;

    // Menu Items
    private static MenuItem m_recordMenuItem;
    private static MenuItem m_muteAllMenuItem;
    private static MenuItem m_lockMenuItem;
    private static MenuItem m_raiseHandMenuItem;

    // Nav Items
    private NavItem m_muteAllItem;

    /**
     * Broadcasts sent through this manager stay inside the app's own process.
     */
    private static final LocalBroadcastManager m_localBroadcastMgr = LocalBroadcastManager.getInstance(AppClass.getInstance());

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first loads
     * this class. It is shared by every instance.
     */
    private static final android.os.Handler m_handler = new Handler();

    private DrawerLayout mDrawerLayout;

    // reference to the status bar layout
    private LinearLayout m_llStatusLayout;
    private TextView m_tvStatusBar;
    private boolean m_voipError;
    private CountDownTimer timer;

    /**
     * Static, so the list outlives any one activity instance. It is checked to decide where the
     * mute loading state is shown.
     */
    static ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();
    
    /**
     * Returning true consumes the touch, so the view under the chat popover does not also receive
     * it.
     */
    private View.OnTouchListener m_onChatSwipe = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            hideChatPopover();
            return true;
        }
    };
    
    private View.OnClickListener m_newChatOnClick = new View.OnClickListener() {
        public void onClick(View view) {
            Intent openNewChat = new Intent(TabsMeetingControlActivity.this, ChatSelectionActivity.class);
            startActivity(openNewChat);
        }
    };
    
    protected View.OnClickListener m_onRecordListener = new View.OnClickListener() {
        public void onClick(View view) {
            // With no local participant the action still goes ahead. It is blocked only when a
            // known local participant has no audio connection.
            ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
            if (localParticipant!=null) {
                if (!localParticipant.hasAudioConnection()) {
                    return;
                }
            }
            // Stopping a recording asks for confirmation first, while starting one happens at once
            // and is logged as feature usage.
            if (MeetingControl.getInstance().getConference().isRecording()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabsMeetingControlActivity.this);
                builder.setMessage(TabsMeetingControlActivity.this.getResources().getString(R.string.moderatorStopRecording));
                builder.setPositiveButton(TabsMeetingControlActivity.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The menu item is put in its loading state before the request is sent.
                        setModeratorItemLoadingState(m_recordMenuItem);
                        MeetingControl.getInstance().stopRecording();
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(TabsMeetingControlActivity.this.getResources().getString(R.string.txtNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
            else {
                setModeratorItemLoadingState(m_recordMenuItem);
                MeetingControl.getInstance().startRecording();
                LoggerUtils.logFeatureUsage(MeetingControl.getInstance().getActiveValidation().getConfCode(), "recording started", true);
            }
        }
    };

    /**
     * Indexed by the pad click listener. Entry 10 is "*", 11 is "#", and 0 to 9 are the digits.
     */
    private Button[] m_padButtons = new Button[12];

    private View.OnClickListener m_phonePadClickListener = new View.OnClickListener() {
        public void onClick(View view)
        {
            // The pad maps by index in m_padButtons: 0 to 9 send that digit, 10 sends "*" and 11
            // sends "#". The buttons must be stored in that order.
            final int numPadSize = 12;
            String number = "";
            for (int i = 0; i < m_padButtons.length; i++)
            {
                if (m_padButtons[i] == view)
                {
                    if (i == numPadSize - 1)
                    {
                        number = "#";
                    }
                    else if (i == numPadSize - 2)
                    {
                        number = "*";
                    }
                    else if (i <= numPadSize - 3 && i >= 0)
                    {
                        number = Integer.toString(i);
                    }
                    break;
                }

            }
            // A click from a view that is not one of the pad buttons leaves the number empty, so
            // no DTMF tone is sent.
            if (number.length() > 0)
            {
                Logger.defaultLogger.log(debugTag, "voip dtmf = {0}", number);
                VoipManager.getInstance().sendDtmf(number);
            }
        }
    };

    private View.OnClickListener m_onShareClick = new View.OnClickListener() {
        public void onClick(View view) {
            if (m_sharePopover.f()) {
                hideSharePopover();
            } else {
                showSharePopover();
                setUIShareState(true);
            }
        }
    };
    
    private View.OnTouchListener m_onShareSwipe = new View.OnTouchListener() {
        // Returning false lets the touch continue to the view after the share popover is hidden.
        public boolean onTouch(View view, MotionEvent motionEvent) {
            hideSharePopover();
            return false;
        }
    };
    
    private View.OnClickListener m_shareLinkClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ScreenSlidePagerFragment.addShareFragment(ScreenSharePageFragment.share_types.SHARE_LINK_ACTION);
            hideSharePopover();
        }
    };
    
    private View.OnClickListener m_shareScreenClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ScreenSlidePagerFragment.addShareFragment(ScreenSharePageFragment.share_types.SHARE_SCREEN_ACTION);
            hideSharePopover();
        }
    };
    
    private View.OnClickListener m_shareFilesClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ScreenSlidePagerFragment.addShareFragment(ScreenSharePageFragment.share_types.SHARE_FILES_ACTION);
            hideSharePopover();
        }
    };

    private View.OnClickListener m_pauseShareClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // An exception from pausing is ignored so that the popover is still hidden.
            try {
                ScreenSlidePagerFragment.pauseMyShare();
            } catch (Exception e) {
                // do nothing
            }
            hideSharePopover();
        }
    };

    private View.OnClickListener m_backToMyShareClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ScreenSlidePagerFragment.goToMyShare();
            hideSharePopover();
        }
    };

    /**
     * Unlike the other share actions, this one leaves the share popover open.
     */
    private View.OnClickListener m_changeeShareSourceClickListener = new View.OnClickListener() {
        public void onClick(View view) {
           formatUpdateSourceContainer();
            ScreenSlidePagerFragment.goToMyShare();
        }
    };

    private View.OnClickListener m_stopShareClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The session is stopped and its pause overlay removed before the source container is
            // reformatted and the popover hidden.
            ScreenSlidePagerFragment.stopMySession();
            ScreenSlidePagerFragment.hidePauseOverlay();
            formatUpdateSourceContainer();
            hideSharePopover();
        }
    };

    private View.OnClickListener m_cancelShareClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            hideSharePopover();
        }
    };

    private Intent m_lastIntentFromTabs = new Intent();



    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Lets repeated waiting-room messages update the text without sliding the banner in again.
     */
    private boolean m_statusShowing = false; // whether the status bar is currently shown

    /**
     * Shows a status message. In moderator mode, waiting-room joins get a sliding banner that
     * hides itself after 4 seconds. Other messages only update the meeting labels.
     */
    private final StatusBarAdapter.StatusBarListener m_statusBarListener = new StatusBarAdapter.StatusBarListener() {
        public void updateStatusBar(String status) {
            if (m_tvStatusBar != null && status != null) {
                float marginTop = 0;
                int orientation = getResources().getConfiguration().orientation;
                // The banner slides down below the status layout only in portrait with the action
                // bar visible; otherwise it slides to y = 0.
                if (orientation == Configuration.ORIENTATION_PORTRAIT && m_actionBar.isShowing() ) {
                    marginTop = m_llStatusLayout.getHeight();
                }
                int waitingCount = 0;
                boolean isModeratorMode = false;
                MeetingControl meetingCtrl = MeetingControl.getInstance();
                if(meetingCtrl != null) {
                    ParticipantManager partMgr = meetingCtrl.getParticipantManager();
                    isModeratorMode = meetingCtrl.isModeratorMode();
                    ConferenceParticipant localParticipant = null;
                    if(partMgr != null){
                        localParticipant = partMgr.getLocalParticipant();
                        ConferenceRoom waitingRoom =partMgr.getWaitingRoom();
                        // Waiting-room members are only counted in moderator mode, so the count
                        // stays 0 for other users.
                        if(isModeratorMode && waitingRoom != null && waitingRoom.getMembers() != null) {
                            waitingCount = waitingRoom.getMembers().size();
                        }
                    }
                    if (localParticipant != null) {
                        ConferenceParticipant.ConnectionType connType = localParticipant.getConnectionType();
                        if (connType != ConferenceParticipant.ConnectionType.Audio && connType != ConferenceParticipant.ConnectionType.Both) {
                            marginTop += 0f;
                        }
                    }
                }

                // Special case for waiting room also we are moderator, shows multiple participants joined waiting room when number of users is > 3
                if (isModeratorMode
                        && status.contains(AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_JOINED_WAITING_ROOM))){
                    // With 4 or more waiting participants a single generic message replaces the
                    // per-person text.
                    if (waitingCount > 3) {
                        m_tvStatusBar.setText(getString(R.string.MULTIPLE_PARTICIPANT_JOINED_WAITING_ROOM));
                    } else {
                        m_tvStatusBar.setText(status);
                    }
                    if(waitingCount >3 && m_statusShowing){ // if we have more than three participants joined to the waiting room,
                                                          //we dont need to animate the status bar again while it is still showing
                    }else {
                        ObjectAnimator.ofFloat(m_llStatusLayout, "y", marginTop).start();
                        m_statusShowing = true;
                    }

                    // Cancelling the previous timer restarts the 4-second countdown on every new
                    // message, so the banner hides 4 seconds after the last one.
                    if(timer != null)
                        timer.cancel();

                    timer = new CountDownTimer(4000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            // Moves the banner to y = -100 to slide it off screen, and clears
                            // m_statusShowing so the next message animates it in again.
                            ObjectAnimator.ofFloat(m_llStatusLayout, "y", -100).start();
                            m_statusShowing = false;
                        }
                     }.start();

                } else {
                    //update meeting control page labels
                    ParticipantManager pc = meetingCtrl.getParticipantManager();
                    ConferenceParticipant localParticipant = pc != null ? pc.getLocalParticipant() : null;
                    ConferenceRoom waitingRoom = pc != null ? pc.getWaitingRoom() : null;
                    // The meeting labels are only updated when the local participant is known and
                    // is not in the waiting room.
                    if (pc != null && localParticipant != null && waitingRoom != null && waitingRoom.hasMember(localParticipant) == false) {
                        m_statusText.setText(status);
                        m_statusText2.setText(status);
                    }
                }

            }
        }
    };

    private View.OnClickListener m_onHomeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The flag is set before TabsActivity starts so that it is already in place when that
            // activity runs.
            setReturnToMeetingControlFlag(true);
            Intent intent = new Intent(AppClass.getContext(), TabsActivity.class);
            startActivity(intent);
            mDrawerLayout.closeDrawer(Gravity.LEFT); // close the drawer as it was open while clicking ont eh Home icon on the action bar
        }
    };

    protected View.OnClickListener m_onMuteListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The loading indicator goes on the drawer item when it is in the nav list, and
            // otherwise on the menu item if there is one.
            if (mNavItems.contains(m_muteAllItem))
                setModeratorItemLoadingState(m_muteAllItem);
            else if (m_muteAllMenuItem != null)
                setModeratorItemLoadingState(m_muteAllMenuItem);

            // Toggles from the conference's current mute state, so the request is always the
            // opposite of what the conference reports.
            if (MeetingControl.getInstance().getConference().isMuted()) {
                MeetingControl.getInstance().unmuteConference();
            } else {
                MeetingControl.getInstance().muteConference();
            }
        }
    };

    private View.OnClickListener m_onLockListener = new View.OnClickListener() {
        public void onClick(View view) {
            Conference conference = MeetingControl.getInstance().getConference();
            setModeratorItemLoadingState(m_lockMenuItem);
            if (conference.isLocked()) {
                // The logged value is the state being switched to, not the current one.
                LoggerUtils.logFeatureUsage(MeetingControl.getInstance().getConferenceProfile().getConferenceCode(),
                        "conference locked value: off");
                MeetingControl.getInstance().unlockConference();
            } else {
                LoggerUtils.logFeatureUsage(MeetingControl.getInstance().getConferenceProfile().getConferenceCode(),
                        "conference locked value: on");
                MeetingControl.getInstance().lockConference();
            }
        }
    };

    private View.OnClickListener m_onRaiseHandListener = new View.OnClickListener() {
        public void onClick(View view) {
            MeetingControl.getInstance().getConference();
            setModeratorItemLoadingState(m_raiseHandMenuItem);
            MeetingControl.getInstance().raiseHandForParticipant(MeetingControl.getInstance().getParticipantManager().getLocalParticipant().getPID());
        }
    };

    protected View.OnClickListener m_infoClickListener= new View.OnClickListener() {
        public void onClick(View view) {
            TabsMeetingControlActivity.goToMeetingDetails(TabsMeetingControlActivity.this);
            mDrawerLayout.closeDrawer(Gravity.LEFT); // close the drawer as it was open while clicking on the Moderator Menu
        }
    };


    /**
     * Polls room membership every 2 seconds until one branch applies, then stops rescheduling
     * itself. The reconnect flag is checked first, so after a failed reconnect the main room tab
     * is entered whatever the membership says, and the flag is cleared so this happens once.
     */
    private final Runnable m_subRoomChecker = new Runnable()
    {
        @Override
        public void run()
        {
            ConferenceParticipant localParticipant =
                    MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
            ConferenceRoom mainRoom = MeetingControl.getInstance().getParticipantManager().getMainRoom();
            ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
            Logger.defaultLogger.log(debugTag, "Sub Room Checker : userParticipantID="
                    + ((localParticipant != null) ? localParticipant.getPID() : "null")
                    + " mainRoomID=" + ((mainRoom != null) ? mainRoom.getRoomID() : "null")
                    + " waitingRoomID=" + ((waitingRoom != null) ? waitingRoom.getRoomID() : "null"));
            if (m_reconnecting)
            {
                m_reconnecting = false;
                enterMainRoomTab();
            }
            else if (mainRoom != null && mainRoom.hasMember(localParticipant))
            {
                leaveParticipantWaitingRoomTab();
            }
            else if (waitingRoom != null && waitingRoom.hasMember(localParticipant))
            {
                // Passes 2 when music on hold is enabled, 1 otherwise.
                enterParticipantWaitingRoomTab(MeetingControl.getInstance().getConference().isMusicOnHoldEnabled() ? 2 : 1);
            }
            else
            {
                m_handler.postDelayed(m_subRoomChecker, 2000);
            }
        }
    };

    private AutoReconnectWrapper m_voipAutoReconnect = null;
    private boolean hasAtlas = false;
    private boolean showingAlert = false;

    /**
     * Both outcomes wait 5 seconds on the shared handler before updating the UI. Success clears
     * m_reconnecting and m_voipError, while failure sets both. That makes the next sub-room check
     * go to the main room tab.
     */
    private AutoReconnectWrapper.AutoReconnectListener m_autoReconnectListener = new AutoReconnectWrapper.AutoReconnectListener() {
        public void reconnectDidFinishWithSuccess() {
            m_handler.postDelayed(new Runnable() {
                public void run() {
                    unregisterForNetworkNotifications();
                    m_voipAutoReconnect.hide();
                    // In landscape the custom toolbar is shown again, and in portrait the action
                    // bar is.
                    if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        m_toolbar.setVisibility(View.VISIBLE);
                    } else {
                        m_actionBar.show();
                    }
                    m_reconnecting = false;
                    m_voipError = false;
                    VoipManager.getInstance().setIsWaitingForReconnect(false);
                    determineReconnectState();
                    determineActiveUserGroup();
                    Intent participantsChanged = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                    m_localBroadcastMgr.sendBroadcast(participantsChanged);
                    Intent appShare = new Intent("notification.appshare");
                    m_localBroadcastMgr.sendBroadcast(appShare);
                }
            }, 5000);
        }

        public void reconnectDidFailWithError(final String error) {
            m_handler.postDelayed(new Runnable() {
                public void run() {
                    unregisterForNetworkNotifications();
                    m_voipAutoReconnect.hide();
                    if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        m_toolbar.setVisibility(View.VISIBLE);
                    } else {
                        m_actionBar.show();
                    }
                    // Setting the flag here rather than clearing it is what routes the next
                    // sub-room check into enterMainRoomTab.
                    m_reconnecting = true;
                    m_voipError = true;
                    VoipManager.getInstance().setIsWaitingForReconnect(false);
                    determineReconnectState();
                    determineActiveUserGroup();
                    Intent participantsChanged = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                    m_localBroadcastMgr.sendBroadcast(participantsChanged);
                    AlertDialog.Builder builder = new AlertDialog.Builder(TabsMeetingControlActivity.this);
                    // The dialog cannot be cancelled, so OK is the only way out, and pressing it
                    // cancels the auto-reconnect.
                    builder.setMessage(error)
                            .setTitle(getString(R.string.voipReconnect))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    m_voipAutoReconnect.cancel();
                                    if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        m_toolbar.setVisibility(View.VISIBLE);
                                    } else {
                                        m_actionBar.show();
                                    }
                                    determineReconnectState();
                                    determineActiveUserGroup();
                                    Intent changed = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                                    m_localBroadcastMgr.sendBroadcast(changed);
                                    dialogInterface.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }, 5000);
        }
    };

    public void onNetworkAvailable() {
        Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "onNetworkAvailable");
        checkVoipReconnectState();
    }

    /**
     * Losing the network and getting it back both lead to the same recheck of the VoIP reconnect
     * state.
     */
    public void onNetworkUnavailable() {
        Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "onNetworkUnavailable");
        checkVoipReconnectState();
    }
}
