package com.rendavo.android.mobileassistant;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.ChatManager;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;

/**
 * Meeting control screen. Its control bar is built from either a moderator or a participant menu:
 * the menu items' visibility serves as flags, and on-screen buttons, labels and wrappers are wired
 * to the same listeners.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener
{
    /**
     * Tag set passed with every Logger call in this class.
     */
    public static final String[] debugTag = {"mm.meeting.debug", "mm.debug"};

    /**
     * Static, so entries added or removed here persist across instances of this activity.
     */
    static ArrayList<NavItem> mNavItems = new ArrayList<>();

    /**
     * These static fields are reassigned each time the menu is created. They point at whatever the
     * most recent onCreateOptionsMenu call found.
     */
    private static ActionBar m_actionBar;

    //Menu items
    private static MenuItem m_muteMenuItem;
    private static MenuItem m_shareMenuItem;
    private static MenuItem m_chatMenuItem;
    private static MenuItem m_recordMenuItem;
    private static MenuItem m_speakerMenuItem;
    private static MenuItem m_raiseHandMenuItem;
    private static MenuItem m_keypadMenuItem;
    private static MenuItem m_bluetoothdMenuItem;
    private static MenuItem m_lockMenuItem;
    private static MenuItem m_muteAllMenuItem;

    //Widgets
    private static ImageButton m_ibMute2;
    private static TextView m_muteLabel2;
    private ProgressBar m_progMute2;

    private static ImageButton m_ibShare2;
    private static TextView m_shareLabel2;
    private static ProgressBar m_progShare2;

    private static ImageButton m_ibChat2;
    private static TextView m_chatLabel2;
    private static TextView m_tvChatBadge2;
    private static RelativeLayout m_rlChatBadgeContainer2;

    private static ImageButton m_ibRecord2;
    private static TextView m_recordLabel2;
    private ProgressBar m_progRecord2;

    private static ImageButton m_ibSpeaker2;
    private static TextView m_speakerLabel2;
    private ProgressBar m_progSpeaker2;

    private static ImageButton m_ibRaiseHand2;
    private static TextView m_raiseHandLabel2;
    private static ProgressBar m_progRaiseHand2;

    private static ImageButton m_ibKeypad2;
    private static TextView m_keypadLabel2;

    private static ImageButton m_ibBluetooth2;
    private static TextView m_bluetoothLabel2;

    private static ImageButton m_ibLock2;
    private static TextView m_lockLabel2;
    private ProgressBar m_progLock2;

    private static ImageButton m_ibMuteAll2;
    private static TextView m_muteAllLabel2;
    private ProgressBar m_progMuteAll2;

    private NavItem m_raiseHandItem;

    private static RelativeLayout m_waitingTab;
    private static RelativeLayout m_waitingTab2;

    private ImageButton m_waitingButton;
    private ImageButton m_waitingButton2;

    private RelativeLayout m_rlWaitingBadgeContainer2;
    private RelativeLayout m_rlWaitingBadgeContainer3;

    private Menu m_menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // m_actionBar is static and must already be assigned before the menu is created, or
            // this call throws in landscape.
            m_actionBar.i();
        }
        if (MeetingControl.getInstance().isModeratorMode())
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main, menu);
            // Items are fetched by position, so these indexes must follow the item order in
            // R.menu.menu_main. Reordering or inserting an item there silently rebinds every field
            // below.
            m_muteMenuItem = menu.getItem(0);
            m_shareMenuItem = menu.getItem(1);
            m_chatMenuItem = menu.getItem(2);
            m_recordMenuItem = menu.getItem(3);
            m_speakerMenuItem = menu.getItem(4);
            m_raiseHandMenuItem = menu.getItem(5);
            m_keypadMenuItem = menu.getItem(6);
            m_bluetoothdMenuItem = menu.getItem(7);
            m_lockMenuItem = menu.getItem(8);
            m_muteAllMenuItem = menu.getItem(9);

            //MUTE ACTION ITEM
            m_ibMute2 = (ImageButton) findViewById(R.id.button_mute2);
            m_ibMute2.setOnClickListener(m_onMuteToggle);
            m_muteLabel2 = (TextView) findViewById(R.id.button_mute_label2);
            m_muteLabel2.setOnClickListener(m_onMuteToggle);
            m_progMute2 = (ProgressBar) findViewById(R.id.button_mute_progress2);

            RelativeLayout rlMute2 = (RelativeLayout) findViewById(R.id.button_mute_wrapper2);
            rlMute2.setOnClickListener(m_onMuteToggle);
            setUIMuteAllState(m_muteMenuItem);

            //SHARE ACTION ITEM
            if(MeetingControl.getInstance().getConference().getAppshareOnDemand() > 0)
            {
                m_ibShare2 = (ImageButton) findViewById(R.id.button_share2);
                m_ibShare2.setOnClickListener(m_onShareClick);
                m_progShare2 = (ProgressBar) findViewById(R.id.button_share_progress2);
                m_shareLabel2 = (TextView) findViewById(R.id.button_share_label2);
                m_shareLabel2.setOnClickListener(m_onShareClick);

                RelativeLayout rlShare2 = (RelativeLayout) findViewById(R.id.button_share_wrapper2);
                rlShare2.setOnClickListener(m_onShareClick);

                m_ibShare2.setVisibility(View.VISIBLE);
                m_shareLabel2.setVisibility(View.VISIBLE);

                setUIShareState(false);
            }
            else
            {
                m_shareMenuItem.setVisible(false);
            }

            //CHAT ACTION ITEM
            if(!MeetingControl.getInstance().getChatManager().getSessionChatPermissionLevel().equals(ChatManager.ESessionChatPermissionLevel.None))
            {
                m_ibChat2 = (ImageButton) findViewById(R.id.button_chat2);
                m_ibChat2.setOnClickListener(m_onChatToggle);
                m_chatLabel2 = (TextView) findViewById(R.id.button_chat_label2);
                m_chatLabel2.setOnClickListener(m_onChatToggle);
                m_tvChatBadge2 = (TextView) findViewById(R.id.chat_badge_number_text2);
                m_rlChatBadgeContainer2 = (RelativeLayout) findViewById(R.id.chat_badge_number_container2);
                // INVISIBLE, unlike GONE, keeps the badge's space in the layout. setChatBadge
                // below decides whether it is shown.
                m_rlChatBadgeContainer2.setVisibility(View.INVISIBLE);

                m_ibChat2.setVisibility(View.VISIBLE);
                m_chatLabel2.setVisibility(View.VISIBLE);

                RelativeLayout rlChat2 = (RelativeLayout) findViewById(R.id.button_chat_wrapper2);
                rlChat2.setOnClickListener(m_onChatToggle);

                setChatBadge();
            }
            else
            {
                m_chatMenuItem.setVisible(false);
            }

            //RECORD ACTION ITEM
            if(MeetingControl.getInstance().getConference().isRecordingEnabled())
            {
                m_ibRecord2 = (ImageButton) findViewById(R.id.button_record2);
                m_ibRecord2.setImageResource(R.drawable.actionbar_record_new);
                m_ibRecord2.setOnClickListener(m_onRecordListener);
                m_recordLabel2 = (TextView) findViewById(R.id.button_record_label2);
                m_recordLabel2.setOnClickListener(m_onRecordListener);
                m_progRecord2 = (ProgressBar) findViewById(R.id.button_record_progress2);

                m_ibRecord2.setVisibility(View.VISIBLE);
                m_recordLabel2.setVisibility(View.VISIBLE);

                RelativeLayout rlRecord2 = (RelativeLayout) findViewById(R.id.button_record_wrapper2);
                rlRecord2.setOnClickListener(m_onRecordListener);

                setUIRecordingState(m_recordMenuItem);
            }
            else
            {
                m_recordMenuItem.setVisible(false);
            }

            //SPEAKER BUTTON
            m_ibSpeaker2 = (ImageButton) findViewById(R.id.button_speaker2);
            m_ibSpeaker2.setOnClickListener(m_onSpeakerToggle);
            m_progSpeaker2 = (ProgressBar) findViewById(R.id.button_speaker_progress2);
            m_speakerLabel2 = (TextView) findViewById(R.id.button_speaker_label2);
            m_ibSpeaker2.setOnClickListener(m_onSpeakerToggle);

            RelativeLayout rlSpeaker2 = (RelativeLayout) findViewById(R.id.button_speaker_wrapper2);
            rlSpeaker2.setOnClickListener(m_onSpeakerToggle);

            m_ibSpeaker2.setVisibility(View.VISIBLE);
            m_speakerLabel2.setVisibility(View.VISIBLE);

            //RAISE HAND ITEM
            m_ibRaiseHand2 = (ImageButton) findViewById(R.id.raise_hand_button2);
            m_ibRaiseHand2.setOnClickListener(m_onRaiseHandListener);
            m_progRaiseHand2 = (ProgressBar) findViewById(R.id.button_raise_hand_progress2);
            m_raiseHandLabel2 = (TextView) findViewById(R.id.button_raise_hand_label2);
            m_raiseHandLabel2.setOnClickListener(m_onRaiseHandListener);

            RelativeLayout rlRaiseHand2 = (RelativeLayout) findViewById(R.id.button_raise_hand_wrapper2);
            rlRaiseHand2.setOnClickListener(m_onRaiseHandListener);

            m_raiseHandLabel2.setVisibility(View.VISIBLE);
            m_ibRaiseHand2.setVisibility(View.VISIBLE);

            //KEYPAD ITEM
            m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
            m_ibKeypad2.setOnClickListener(m_onKeypadToggle);
            m_keypadLabel2 = (TextView) findViewById(R.id.button_keypad_label2);
            m_keypadLabel2.setOnClickListener(m_onKeypadToggle);

            RelativeLayout rlKeypad2 = (RelativeLayout) findViewById(R.id.button_keypad_wrapper2);
            rlKeypad2.setOnClickListener(m_onKeypadToggle);

            // Keypad, Bluetooth, lock and mute all start hidden here. Only the VoIP checks below
            // re-show keypad and Bluetooth.
            m_ibKeypad2.setVisibility(View.GONE);
            m_keypadLabel2.setVisibility(View.GONE);

            //BLUETOOTH ITEM
            m_ibBluetooth2 = (ImageButton) findViewById(R.id.button_bluetooth2);
            m_ibBluetooth2.setOnClickListener(m_onBluetoothToggle);
            m_bluetoothLabel2 = (TextView) findViewById(R.id.button_bluetooth_label2);
            m_bluetoothLabel2.setOnClickListener(m_onBluetoothToggle);

            RelativeLayout rlBluetooth2 = (RelativeLayout) findViewById(R.id.button_bluetooth_wrapper2);
            rlBluetooth2.setOnClickListener(m_onBluetoothToggle);

            m_ibBluetooth2.setVisibility(View.GONE);
            m_bluetoothLabel2.setVisibility(View.GONE);

            //LOCK ITEM
            m_ibLock2 = (ImageButton) findViewById(R.id.button_lock2);
            m_ibLock2.setOnClickListener(m_onLockListener);
            m_progLock2 = (ProgressBar) findViewById(R.id.button_lock_progress2);
            m_lockLabel2 = (TextView) findViewById(R.id.button_lock_label2);
            m_lockLabel2.setOnClickListener(m_onLockListener);

            RelativeLayout rlLock2 = (RelativeLayout) findViewById(R.id.button_lock_wrapper2);
            rlLock2.setOnClickListener(m_onLockListener);

            m_ibLock2.setVisibility(View.GONE);
            m_lockLabel2.setVisibility(View.GONE);

            //MUTE ALL ITEM
            m_ibMuteAll2= (ImageButton) findViewById(R.id.button_mute_all2);
            m_ibMuteAll2.setOnClickListener(m_onMuteListener);
            m_muteAllLabel2 = (TextView) findViewById(R.id.button_mute_all_label2);
            m_muteAllLabel2.setOnClickListener(m_onMuteListener);
            m_progMuteAll2 = (ProgressBar) findViewById(R.id.button_mute_all_progress2);

            RelativeLayout rlMute2All = (RelativeLayout) findViewById(R.id.button_mute_all_wrapper2);
            rlMute2All.setOnClickListener(m_onMuteListener);

            m_ibMuteAll2.setVisibility(View.GONE);
            m_muteAllLabel2.setVisibility(View.GONE);
            m_progMuteAll2.setVisibility(View.GONE);

            setUIMuteAllState(m_muteAllMenuItem);

            // From here on, the visibility of the share, chat and record items set above decides
            // which of keypad, Bluetooth and raise hand appear. Those items must be settled before
            // this point.
            if(VoipManager.getInstance().isVoIPActive())
            {
                // With neither record nor chat shown, the keypad is shown, plus Bluetooth when a
                // device is connected and raise hand otherwise.
                if(m_recordMenuItem.isVisible() == false && m_chatMenuItem.isVisible() == false)
                {
                    m_keypadMenuItem.setVisible(true);
                    m_ibKeypad2.setVisibility(View.VISIBLE);
                    m_keypadLabel2.setVisibility(View.VISIBLE);

                    if(VoipManager.getInstance().isBluetoothDeviceConnected() == true)
                    {
                        m_bluetoothdMenuItem.setVisible(true);
                        m_ibBluetooth2.setVisibility(View.VISIBLE);
                        m_bluetoothLabel2.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        m_raiseHandMenuItem.setVisible(true);
                        m_ibRaiseHand2.setVisibility(View.VISIBLE);
                        m_raiseHandLabel2.setVisibility(View.VISIBLE);
                        // While the raise-hand button is on the bar, its entry is taken out of the
                        // static mNavItems so the list does not hold it as well.
                        if(mNavItems.contains(m_raiseHandItem))
                        {
                            mNavItems.remove(m_raiseHandItem);
                        }
                    }
                }
                else if(m_recordMenuItem.isVisible() == true && m_chatMenuItem.isVisible() == false)
                {
                    m_bluetoothdMenuItem.setVisible(false);
                    m_ibBluetooth2.setVisibility(View.GONE);
                    m_bluetoothLabel2.setVisibility(View.GONE);
                }
                else if(m_recordMenuItem.isVisible() == false && m_chatMenuItem.isVisible() == true)
                {
                    m_bluetoothdMenuItem.setVisible(false);
                    m_ibBluetooth2.setVisibility(View.GONE);
                    m_bluetoothLabel2.setVisibility(View.GONE);

                    m_raiseHandMenuItem.setVisible(false);
                    m_ibRaiseHand2.setVisibility(View.GONE);
                    m_raiseHandLabel2.setVisibility(View.GONE);
                }
                else if(m_recordMenuItem.isVisible() == true && m_chatMenuItem.isVisible() == true)
                {
                    m_keypadMenuItem.setVisible(false);
                    m_ibKeypad2.setVisibility(View.GONE);
                    m_keypadLabel2.setVisibility(View.GONE);

                    m_bluetoothdMenuItem.setVisible(false);
                    m_ibBluetooth2.setVisibility(View.GONE);
                    m_bluetoothLabel2.setVisibility(View.GONE);

                    m_raiseHandMenuItem.setVisible(false);
                    m_ibRaiseHand2.setVisibility(View.GONE);
                    m_raiseHandLabel2.setVisibility(View.GONE);
                }
            }
            else{
                // Without VoIP, when record and chat are both shown, one more control is dropped:
                // raise hand if share is also shown, mute all if it is not.
                if(m_recordMenuItem.isVisible() == true && m_chatMenuItem.isVisible() == true)
                {
                    if(m_shareMenuItem.isVisible() == true)
                    {
                        m_raiseHandMenuItem.setVisible(false);
                        m_ibRaiseHand2.setVisibility(View.GONE);
                        m_raiseHandLabel2.setVisibility(View.GONE);
                    }
                    else{
                        m_muteAllMenuItem.setVisible(false);
                        m_ibMuteAll2.setVisibility(View.GONE);
                        m_muteAllLabel2.setVisibility(View.GONE);
                    }

                }
                else
                {
                    m_raiseHandMenuItem.setVisible(true);
                    m_ibRaiseHand2.setVisibility(View.VISIBLE);
                    m_raiseHandLabel2.setVisibility(View.VISIBLE);
                    if(mNavItems.contains(m_raiseHandItem))
                    {
                        mNavItems.remove(m_raiseHandItem);
                    }
                }
            }

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            Logger.defaultLogger.log(debugTag, "Phone is a --> {0} - {1}",manufacturer, model);
            // Only on this one model string, exactly one label is narrowed: the first visible one
            // in the order mute all, Bluetooth, keypad, raise hand, speaker. setWidth takes
            // pixels, so that label becomes 100 px wide on a single line, cut at the end with an
            // ellipsis.
            if("SM-G960U".equals(model))
            {
                if(m_muteAllMenuItem.isVisible())
                {
                    m_muteAllLabel2.setWidth(100);
                    m_muteAllLabel2.setSingleLine(true);
                    m_muteAllLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
                else{
                    if(m_bluetoothdMenuItem.isVisible())
                    {
                        m_bluetoothLabel2.setWidth(100);
                        m_bluetoothLabel2.setSingleLine(true);
                        m_bluetoothLabel2.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    else if(m_keypadMenuItem.isVisible())
                    {
                        m_keypadLabel2.setWidth(100);
                        m_keypadLabel2.setSingleLine(true);
                        m_keypadLabel2.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    else if (m_raiseHandMenuItem.isVisible())
                    {
                        m_raiseHandLabel2.setWidth(100);
                        m_raiseHandLabel2.setSingleLine(true);
                        m_raiseHandLabel2.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    else if(m_speakerMenuItem.isVisible())
                    {
                        m_speakerLabel2.setWidth(100);
                        m_speakerLabel2.setSingleLine(true);
                        m_speakerLabel2.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            }

            // These run after every visibility choice above, so anything they read from the items
            // and buttons is already final.
            addDrawerItems();
            determineMuteAvailable();
            determineMuteState();
            setButtonSpacing();
            setKeypadState();
            determineRaiseHandState();

        }
        else // participant
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_participant, menu);
            // menu_participant has its own order with no record, lock or mute-all entries, so
            // positions 3 to 6 hold different items than in the moderator menu.
            m_muteMenuItem = menu.getItem(0);
            m_shareMenuItem = menu.getItem(1);
            m_chatMenuItem = menu.getItem(2);
            m_speakerMenuItem = menu.getItem(3);
            m_raiseHandMenuItem = menu.getItem(4);
            m_keypadMenuItem = menu.getItem(5);
            m_bluetoothdMenuItem = menu.getItem(6);


            //MUTE ACTION ITEM
            m_ibMute2 = (ImageButton) findViewById(R.id.button_mute2);
            m_ibMute2.setOnClickListener(m_onMuteToggle);
            m_muteLabel2 = (TextView) findViewById(R.id.button_mute_label2);
            m_muteLabel2.setOnClickListener(m_onMuteToggle);
            m_progMute2 = (ProgressBar) findViewById(R.id.button_mute_progress2);

            RelativeLayout rlMute2 = (RelativeLayout) findViewById(R.id.button_mute_wrapper2);
            rlMute2.setOnClickListener(m_onMuteToggle);

            //SHARE ACTION ITEM
            if(MeetingControl.getInstance().getConference().getAppshareOnDemand() > 0)
            {
                m_ibShare2 = (ImageButton) findViewById(R.id.button_share2);
                m_ibShare2.setOnClickListener(m_onShareClick);
                m_progShare2 = (ProgressBar) findViewById(R.id.button_share_progress2);
                m_shareLabel2 = (TextView) findViewById(R.id.button_share_label2);
                m_shareLabel2.setOnClickListener(m_onShareClick);

                RelativeLayout rlShare2 = (RelativeLayout) findViewById(R.id.button_share_wrapper2);
                rlShare2.setOnClickListener(m_onShareClick);

                m_ibShare2.setVisibility(View.VISIBLE);
                m_shareLabel2.setVisibility(View.VISIBLE);

                setUIShareState(false);
            }
            else
            {
                // The hidden item still gets a layout set as its action view.
                m_shareMenuItem.setActionView(R.layout.share_button);
                m_shareMenuItem.setVisible(false);
            }

            //CHAT ACTION ITEM
            if(!MeetingControl.getInstance().getChatManager().getSessionChatPermissionLevel().equals(ChatManager.ESessionChatPermissionLevel.None))
            {
                m_ibChat2 = (ImageButton) findViewById(R.id.button_chat2);
                m_ibChat2.setOnClickListener(m_onChatToggle);
                m_chatLabel2 = (TextView) findViewById(R.id.button_chat_label2);
                m_chatLabel2.setOnClickListener(m_onChatToggle);
                m_tvChatBadge2 = (TextView) findViewById(R.id.chat_badge_number_text2);
                m_rlChatBadgeContainer2 = (RelativeLayout) findViewById(R.id.chat_badge_number_container2);
                m_rlChatBadgeContainer2.setVisibility(View.INVISIBLE);

                m_ibChat2.setVisibility(View.VISIBLE);
                m_chatLabel2.setVisibility(View.VISIBLE);

                RelativeLayout rlChat2 = (RelativeLayout) findViewById(R.id.button_chat_wrapper2);
                rlChat2.setOnClickListener(m_onChatToggle);

                setChatBadge();
            }
            else
            {
                m_chatMenuItem.setActionView(R.layout.chat_button);
                m_chatMenuItem.setVisible(false);
            }

            //SPEAKER BUTTON
            m_ibSpeaker2 = (ImageButton) findViewById(R.id.button_speaker2);
            m_ibSpeaker2.setOnClickListener(m_onSpeakerToggle);
            m_progSpeaker2 = (ProgressBar) findViewById(R.id.button_speaker_progress2);
            m_speakerLabel2 = (TextView) findViewById(R.id.button_speaker_label2);
            m_ibSpeaker2.setOnClickListener(m_onSpeakerToggle);

            RelativeLayout rlSpeaker2 = (RelativeLayout) findViewById(R.id.button_speaker_wrapper2);
            rlSpeaker2.setOnClickListener(m_onSpeakerToggle);

            //RAISE HAND ITEM
            m_ibRaiseHand2 = (ImageButton) findViewById(R.id.raise_hand_button2);
            m_ibRaiseHand2.setOnClickListener(m_onRaiseHandListener);
            m_progRaiseHand2 = (ProgressBar) findViewById(R.id.button_raise_hand_progress2);
            m_raiseHandLabel2 = (TextView) findViewById(R.id.button_raise_hand_label2);
            m_raiseHandLabel2.setOnClickListener(m_onRaiseHandListener);

            RelativeLayout rlRaiseHand2 = (RelativeLayout) findViewById(R.id.button_raise_hand_wrapper2);
            rlRaiseHand2.setOnClickListener(m_onRaiseHandListener);

            m_ibRaiseHand2.setVisibility(View.VISIBLE);
            m_raiseHandLabel2.setVisibility(View.VISIBLE);

            if(VoipManager.getInstance().isVoIPActive())
            {
                //KEYPAD ITEM
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setOnClickListener(m_onKeypadToggle);
                m_keypadLabel2 = (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setOnClickListener(m_onKeypadToggle);

                RelativeLayout rlKeypad2 = (RelativeLayout) findViewById(R.id.button_keypad_wrapper2);
                rlKeypad2.setOnClickListener(m_onKeypadToggle);

                setKeypadState();

                //BLUETOOTH ITEM
                m_ibBluetooth2 = (ImageButton) findViewById(R.id.button_bluetooth2);
                m_ibBluetooth2.setOnClickListener(m_onBluetoothToggle);
                m_bluetoothLabel2 = (TextView) findViewById(R.id.button_bluetooth_label2);
                m_bluetoothLabel2.setOnClickListener(m_onBluetoothToggle);

                RelativeLayout rlBluetooth2 = (RelativeLayout) findViewById(R.id.button_bluetooth_wrapper2);
                rlBluetooth2.setOnClickListener(m_onBluetoothToggle);

                m_ibBluetooth2.setVisibility(View.GONE);
                m_bluetoothLabel2.setVisibility(View.GONE);

                if(VoipManager.getInstance().isBluetoothDeviceConnected() == true)
                {
                    m_ibBluetooth2.setVisibility(View.VISIBLE);
                    m_bluetoothLabel2.setVisibility(View.VISIBLE);
                    if(VoipManager.getInstance().getBluetoothState() == false)
                    {
                        m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth);
                        m_bluetoothLabel2.setTextColor(getResources().getColor(R.color.white));
                    }
                    else
                    {
                        m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
                        m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));
                    }

                }
            }
            else
            {
                // Without VoIP the keypad is hidden, and this branch leaves the Bluetooth widgets
                // untouched.
                m_keypadMenuItem.setVisible(false);
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setVisibility(View.GONE);
                m_keypadLabel2= (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setVisibility(View.GONE);
            }

            //HAMBURGER BUTTON - WAITING TAB
            m_waitingTab = (RelativeLayout) findViewById(R.id.button_hamburger_wrapper);
            m_waitingTab.setOnClickListener(m_onWaitingRoomClick);
            m_waitingButton = (ImageButton) findViewById(R.id.button_hamburger);
            m_waitingButton.setOnClickListener(m_onWaitingRoomClick);
            m_rlWaitingBadgeContainer2 = (RelativeLayout) findViewById(R.id.wait_badge_number_container);
            m_rlWaitingBadgeContainer2.setVisibility(View.INVISIBLE);

            m_waitingTab2 = (RelativeLayout) findViewById(R.id.button_hamburger_wrapper2);
            m_waitingTab2.setOnClickListener(m_onWaitingRoomClick);
            m_waitingButton2 = (ImageButton) findViewById(R.id.button_hamburger2);
            m_waitingButton2.setOnClickListener(m_onWaitingRoomClick);
            m_rlWaitingBadgeContainer3 = (RelativeLayout) findViewById(R.id.wait_badge_number_container2);
            m_rlWaitingBadgeContainer3.setVisibility(View.INVISIBLE);

            // These overrides apply only while VoIP is active. Chat shown with share hidden
            // matches none of them and keeps the keypad and Bluetooth state set above.
            if(m_chatMenuItem.isVisible() && m_shareMenuItem.isVisible() && VoipManager.getInstance().isVoIPActive() ==  true)
            {
                m_keypadMenuItem.setVisible(false);
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setVisibility(View.GONE);
                m_keypadLabel2= (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setVisibility(View.GONE);

                m_bluetoothdMenuItem.setVisible(false);
                m_ibBluetooth2.setVisibility(View.GONE);
                m_bluetoothLabel2.setVisibility(View.GONE);
            }
            else if(m_chatMenuItem.isVisible() == false && m_shareMenuItem.isVisible() && VoipManager.getInstance().isVoIPActive() ==  true)
            {
                m_keypadMenuItem.setVisible(true);
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setVisibility(View.VISIBLE);
                m_keypadLabel2= (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setVisibility(View.VISIBLE);

                m_bluetoothdMenuItem.setVisible(false);
                m_ibBluetooth2.setVisibility(View.GONE);
                m_bluetoothLabel2.setVisibility(View.GONE);
            }
            else if(m_chatMenuItem.isVisible() == false && m_shareMenuItem.isVisible() == false && VoipManager.getInstance().isVoIPActive() ==  true)
            {
                m_keypadMenuItem.setVisible(true);
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setVisibility(View.VISIBLE);
                m_keypadLabel2= (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setVisibility(View.VISIBLE);

                m_bluetoothdMenuItem.setVisible(true);
                m_ibBluetooth2.setVisibility(View.VISIBLE);
                m_bluetoothLabel2.setVisibility(View.VISIBLE);
            }

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            Logger.defaultLogger.log(debugTag, "Phone is a --> {0} - {1}",manufacturer, model);
            // Same rule as in the moderator branch, minus mute all: the first visible of
            // Bluetooth, keypad, raise hand and speaker is narrowed.
            if("SM-G960U".equals(model))
            {
                if(m_bluetoothdMenuItem.isVisible())
                {
                    m_bluetoothLabel2.setWidth(100);
                    m_bluetoothLabel2.setSingleLine(true);
                    m_bluetoothLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
                else if(m_keypadMenuItem.isVisible())
                {
                    m_keypadLabel2.setWidth(100);
                    m_keypadLabel2.setSingleLine(true);
                    m_keypadLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
                else if (m_raiseHandMenuItem.isVisible())
                {
                    m_raiseHandLabel2.setWidth(100);
                    m_raiseHandLabel2.setSingleLine(true);
                    m_raiseHandLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
                else if(m_speakerMenuItem.isVisible())
                {
                    m_speakerLabel2.setWidth(100);
                    m_speakerLabel2.setSingleLine(true);
                    m_speakerLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
            }

            addDrawerItems();
            determineMuteAvailable();
            determineMuteState();
            setButtonSpacing();
            determineRaiseHandState();
        }

        // Kept so the items can be reached after this callback returns.
        m_menu = menu;

        // Returning false tells Android not to show this options menu. The items still exist, and
        // their visibility flags are read throughout this method to decide which on-screen buttons
        // appear, so keep the setVisible calls even though the menu itself is never displayed.
        return false;
    }
}
