package com.rendavo.android.mobileassistant;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobilemeet.R;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.util.ArrayList;

public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener {

    private static long billRefId;
	private static long billRefId2;
	private static ListView mDrawerList;
	private static ActionBar m_actionBar;
	private static TextView m_bluetoothLabel2;
	private static MenuItem m_bluetoothdMenuItem;
	private static ImageButton m_btHangUp2;
	private static ImageButton m_btHangUpNew;
	private static ChatConversationListAdapter m_chatAdapter;
	public static MultiDirectionSlidingDrawer m_chatContainer;
	public static RelativeLayout m_chatTitleBar;
	private static RelativeLayout m_chatWrapper;
	private static ImageButton m_ibBack;
	private static ImageButton m_ibBack2;
	private static ImageButton m_ibBluetooth2;
	public static MultiDirectionSlidingDrawer m_keypadContainer;
	private static MenuItem m_keypadMenuItem;
	private static RelativeLayout m_keypadWrapper;
	private static LinearLayout m_llReconnectLayout;
	public static RelativeLayout m_menuBar;
	private static MenuItem m_muteAllMenuItem;
	private static NavItem m_phonePadItem;
	private static MenuItem m_raiseHandMenuItem;
	public static boolean m_reconnecting;
	private static int m_screenWidth;
	public static MultiDirectionSlidingDrawer m_sharePopover;
	private static MenuItem m_speakerMenuItem;
	private static TextView m_statusText;
	private static TextView m_statusText2;
	private static FragmentTabHost m_tabHost;
	public static RelativeLayout m_toolbar;
	private static RelativeLayout m_waitingTab;
	private static RelativeLayout m_waitingTab2;
	static ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();
    public RelativeLayout autoReconnectView;
    private DrawerListAdapter mAdapter;
	private DrawerLayout mDrawerLayout;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    private AudioManager m_audioManager;
    private ImageButton m_btHangUp;
	private Button m_btReconnectNow;
	public Button m_cancelShare;
	public Button m_changeSource;
    private ListView m_chatListView;
    private ImageButton m_ibNewChat;
    private LinearLayout m_llStatusLayout;
    private TextView m_oldStatusBar;
    private RelativeLayout m_rlWaitingBadgeContainer2;
    private RelativeLayout m_rlWaitingBadgeContainer3;
	public Button m_shareButton1;
	public Button m_shareButton2;
	private LinearLayout m_shareControls;
	private ImageButton m_shareLink;
	private ImageButton m_shareScreen;
	public TextView m_shareSliderLabel;
    protected StatusBarAdapter m_statusBarAdapter;
    private TabWidget m_tabWidget;
    private TextView m_tvStatusBar;
    private TextView m_tvWaitingCounter2;
    private TextView m_tvWaitingCounter3;
    private ImageButton m_waitingButton;
    private ImageButton m_waitingButton2;

	private View.OnClickListener m_onHangUpClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The hang-up options are offered through a context menu
			registerForContextMenu(v);
			openContextMenu(v);
		}
	};

	private View.OnClickListener m_newChatOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TabsMeetingControlActivity.this, ChatSelectionActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener m_shareLinkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ScreenSlidePagerFragment.addShareFragment(ScreenSharePageFragment.share_types.SHARE_LINK_ACTION);
			hideSharePopover();
		}
	};

	private View.OnClickListener m_shareScreenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ScreenSlidePagerFragment.addShareFragment(ScreenSharePageFragment.share_types.SHARE_SCREEN_ACTION);
			hideSharePopover();
		}
	};

	private View.OnClickListener m_pauseShareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Any failure to pause is ignored so the popover is still hidden below.
				ScreenSlidePagerFragment.pauseMyShare();
			} catch (Exception e) {
			}
			hideSharePopover();
		}
	};

	private View.OnClickListener m_changeeShareSourceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			formatUpdateSourceContainer();
			ScreenSlidePagerFragment.goToMyShare();
		}
	};

	private View.OnClickListener m_cancelShareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSharePopover();
		}
	};

	private AutoReconnectWrapper m_voipAutoReconnect = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set up the window layout
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.meeting_control_tab_host);
		// Keeps the display on for as long as this window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		// get tabhost from support fragment manager
		m_tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		m_tabHost.a(this,this.getSupportFragmentManager(),R.id.realtabcontent);
		
		m_tabWidget = (TabWidget) m_tabHost.findViewById(android.R.id.tabs);
		m_tabWidget.setBackgroundResource(R.drawable.tab_bar_background);
		
		// There is only one tab, so the tab strip is hidden.
		m_tabWidget.setVisibility(View.GONE);

		
		TabHost.TabSpec spec1 = m_tabHost.newTabSpec("participants");
		spec1.setIndicator(getLayoutInflater().inflate(R.layout.waiting_room_custom_tab_simple, null));
		
		m_tabHost.a(spec1,ScreenSlidePagerFragment.class,getIntent().getExtras());
		
		
		// Both bill reference ids default to -1 when the intent lacks them.
		billRefId = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
		billRefId2 = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
		
		m_screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		// The stored width is 75 px wider than the display reports. For example, a 720 px display
		// is stored as 795.
		m_screenWidth += 75;
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Returns null on devices without a proximity sensor.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		// If obtaining the audio service throws, m_audioManager stays null.
		try {
			m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) {
		}

		mDrawerList = (ListView)findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		m_toolbar = (RelativeLayout) findViewById(R.id.header2);
		// ARGB colour with alpha 0xD9 (217 of 255), about 85% opaque black.
		m_toolbar.setBackgroundColor(Color.parseColor("#D9000000"));
		// Swallow clicks so they do not reach the views below the toolbar
		m_toolbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		m_actionBar = getSupportActionBar();
		m_actionBar.c(false);
		m_actionBar.b(false);
		m_actionBar.e(false);
		View actionBar = LayoutInflater.from(this).inflate(R.layout.a_disconnect_meeting, null);
		m_actionBar.a(actionBar);
		m_actionBar.d(true);
		m_actionBar.a(new ColorDrawable(this.getResources().getColor(R.color.default_button_dark)));

		
		m_statusBarAdapter = new StatusBarAdapter(m_statusBarListener);
		
		m_btHangUpNew = (ImageButton) m_actionBar.b().findViewById(R.id.button_hang_up);
		m_btHangUpNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// m_btHangUp is assigned further down in onCreate. This listener only reads it
				// when clicked, by which point the field is set, so every hang-up button ends in
				// the same context menu.
				m_btHangUp.callOnClick();
			}
		});
		
		m_statusText = (TextView) m_actionBar.b().findViewById(R.id.status_text);
		m_statusText.setTextColor(this.getResources().getColor(android.R.color.white));
		
			
		m_statusText2 = (TextView) findViewById(R.id.status_text2);
		m_statusText2.setTextColor(this.getResources().getColor(android.R.color.white));
		m_statusText2.setVisibility(View.GONE);
		
		
		addDrawerItems();
		
		switchBackground();
		
		m_menuBar = (RelativeLayout) findViewById(R.id.header);
		m_menuBar.setVisibility(View.GONE);
		
    	m_oldStatusBar = (TextView) findViewById(R.id.status_bar);
    	m_oldStatusBar.setVisibility(View.GONE);
		m_chatContainer = (MultiDirectionSlidingDrawer) findViewById(R.id.chat_popover_container);
		
		m_chatWrapper = (RelativeLayout) findViewById(R.id.chat_wrapper);
		m_chatListView = (ListView) findViewById(R.id.conversation_list);

		m_chatAdapter = new ChatConversationListAdapter(this);
		m_chatTitleBar = (RelativeLayout) m_chatContainer.findViewById(R.id.chat_titlebar);
		m_ibNewChat = (ImageButton) m_chatContainer.findViewById(R.id.chat_titlebar_button);
		
		m_ibNewChat.setOnClickListener(m_newChatOnClick);
		
		m_chatListView.setAdapter(m_chatAdapter);
		
		m_keypadContainer = (MultiDirectionSlidingDrawer) findViewById(R.id.keypad_container);
		m_keypadWrapper = (RelativeLayout) findViewById(R.id.keypad_wrapper);
		// Adds 55 px of horizontal padding on each side of the keypad.
		m_keypadWrapper.setPadding(55, 0, 55, 0);
		m_sharePopover = (MultiDirectionSlidingDrawer) findViewById(R.id.share_container);
		
		m_shareLink = (ImageButton) findViewById(R.id.button_images);
		m_shareLink.setOnClickListener(m_shareLinkClickListener);
		m_shareScreen = (ImageButton) findViewById(R.id.button_screen);
		m_shareScreen.setOnClickListener(m_shareScreenClickListener);
		m_shareSliderLabel = (TextView) findViewById(R.id.share_label);
		m_shareControls = (LinearLayout) findViewById(R.id.shareControls);
		m_shareButton1 = (Button) findViewById(R.id.share_button1);
		m_shareButton2 = (Button) findViewById(R.id.share_button3);
		m_changeSource = (Button) findViewById(R.id.change_source);
		m_cancelShare = (Button) findViewById(R.id.cancel_share);
		m_cancelShare.setOnClickListener(m_cancelShareClickListener);
		m_changeSource.setOnClickListener(m_changeeShareSourceClickListener);
		m_shareButton1.setOnClickListener(m_pauseShareClickListener);
		m_shareButton2.setOnClickListener(m_stopShareClickListener);
		
		formatShareContainer();
		
		m_ibBack = (ImageButton) findViewById(R.id.button_back);
		m_ibBack.setOnClickListener(m_onMeetingRoomClick);
		
		m_ibBack2 = (ImageButton) findViewById(R.id.button_back2);
		m_ibBack2.setOnClickListener(m_onMeetingRoomClick);
		m_ibBack2.setVisibility(View.GONE);
		
		m_btHangUp = (ImageButton) findViewById(R.id.button_hang_up);
		m_btHangUp.setOnClickListener(m_onHangUpClick);
		
		m_btHangUp2 = (ImageButton) findViewById(R.id.button_hang_up2);
		m_btHangUp2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Forwards to the main hang-up button so both share one hang-up context menu.
				m_btHangUp.callOnClick();
				
			}
		});
		m_btHangUp2.setVisibility(View.GONE);
		
				
		autoReconnectView = (RelativeLayout) findViewById(R.id.auto_reconnect_view);
		
		
		m_voipAutoReconnect = new AutoReconnectWrapper(autoReconnectView);
		
		
		m_llReconnectLayout = (LinearLayout) findViewById(R.id.reconnect_button_container);
		m_llReconnectLayout.setBackground(new ColorDrawable(getResources().getColor(android.R.color.black)));
		m_btReconnectNow = (Button) findViewById(R.id.reconnect_button);
		m_btReconnectNow.setOnClickListener(m_onReconnectNowClick);
		
		// The reconnect bar starts 300 px above its parent's top edge, keeping it out of the
		// normal layout position until it is moved.
		m_llReconnectLayout.setY(-300);
		
		
		
		m_llStatusLayout = (LinearLayout) findViewById(R.id.status_placeholder);
		
		m_tvStatusBar = (TextView) findViewById(R.id.waiting_bar);
		m_tvStatusBar.setOnClickListener(m_onWaitingRoomMenuClickListener);
		
		m_waitingTab = (RelativeLayout) findViewById(R.id.button_hamburger_wrapper);
		m_waitingTab.setOnClickListener(m_onWaitingRoomClick);
		
		m_waitingButton = (ImageButton) findViewById(R.id.button_hamburger);
		m_waitingButton.setOnClickListener(m_onWaitingRoomClick);
	
		m_tvWaitingCounter2 = (TextView) findViewById(R.id.wait_badge_number_text);
		m_rlWaitingBadgeContainer2 = (RelativeLayout) findViewById(R.id.wait_badge_number_container);
		m_rlWaitingBadgeContainer2.setVisibility(View.INVISIBLE);
		
		m_waitingTab2 = (RelativeLayout) findViewById(R.id.button_hamburger_wrapper2);
		m_waitingTab2.setOnClickListener(m_onWaitingRoomClick);
		m_waitingTab2.setVisibility(View.GONE);
		
		m_waitingButton2 = (ImageButton) findViewById(R.id.button_hamburger2);
		m_waitingButton2.setOnClickListener(m_onWaitingRoomClick);
		m_waitingButton2.setVisibility(View.GONE);
		
		m_tvWaitingCounter3 = (TextView) findViewById(R.id.wait_badge_number_text2);
		m_rlWaitingBadgeContainer3 = (RelativeLayout) findViewById(R.id.wait_badge_number_container2);
		m_rlWaitingBadgeContainer3.setVisibility(View.INVISIBLE);
		
        // localMember may be null. Only the reconnect branch checks for that.
        ConferenceParticipant localMember = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
		ConferenceRoom mainRoom = MeetingControl.getInstance().getParticipantManager().getMainRoom();
        ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
		
        registerForNotifications();
		
		// -1 means the intent carried no waiting reason. Any other value sends the user to the
		// waiting-room tab with that reason.
		int waitingReason = getIntent().getIntExtra("com.rendavo.android.mobileassistant.waiting_reason", -1);
		m_reconnecting = getIntent().getBooleanExtra("com.rendavo.android.mobileassistant.reconnect", false);
		
		// Reconnect takes precedence over a waiting reason. The flag is cleared at once, so the
		// static m_reconnecting stays true only when there is no local participant.
		if (m_reconnecting && localMember != null) {
			m_reconnecting = false;
			localMember.setConnectionType(ConferenceParticipant.ConnectionType.Both.ordinal());
			// Reconnecting: go straight into the main room
			enterMainRoomTab();
		}
		// If waiting reason given, we should be in waiting room
		else if (waitingReason != -1) {
			// The waiting-room path unmutes the local participant before switching tabs.
			localMember.setIsMuted(false);
			
			enterParticipantWaitingRoomTab(waitingReason);
		}
		// Is the local user in the main room?
		else if (mainRoom != null && mainRoom.hasMember(localMember) == true) {
			leaveParticipantWaitingRoomTab();
		} else {
		// Is the local user in the waiting room?
			if (waitingRoom != null && waitingRoom.hasMember(localMember) == true) {
				localMember.setIsMuted(false);
			
				// The waiting reason is 2 when music on hold is enabled and 1 otherwise. The call
				// is the same whether or not the user is already listed in the waiting room; only
				// the unmute differs.
				enterParticipantWaitingRoomTab(MeetingControl.getInstance().getConference().isMusicOnHoldEnabled() ? 2 : 1);
			}
			else {
				enterParticipantWaitingRoomTab(MeetingControl.getInstance().getConference().isMusicOnHoldEnabled() ? 2 : 1);
			}
		}
		
		// These run after the tab choice, so they adjust a layout that is already in its
		// waiting-room or main-room state.
		checkConnectedDevices();
		determineBluetoothAvailable();
		determineReconnectState();
		
		setButtonSpacing();
		
		// Copies the user's cellular-data preference onto the conference each time the activity is
		// created.
		boolean cellDataAllowed = UserManager.getInstance().getUserCellularDataFlag();
		MeetingControl.getInstance().getConference().setIsCellularDataAllowed(cellDataAllowed);
		
		// The superclass onCreate runs only after all views, listeners and the starting tab are
		// set up.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Static so other screens can reach the tab host. This returns null until onCreate has run.
	 */
	public static FragmentTabHost getTabHost() {
		if(m_tabHost != null){
			return m_tabHost;
		}
		return null;
	}



	/**
	 * Rebuilds the hamburger drawer list from the current meeting state and installs a new adapter
	 * on every call.
	 */
	private void addDrawerItems() {
        
		// mNavItems is static and outlives a single build, so it must be emptied or every rebuild
		// would append duplicates.
		mNavItems.clear();
		
        ConferenceParticipant member = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
        boolean isModerator = MeetingControl.getInstance().isModeratorMode();
        
      	if (isModerator) {
            NavItem raiseHandItem = null;
            
            // With no local participant, the entry offers "raise hand".
            boolean raisedHand = member != null && member.hasRaisedHand();
            
            if (raisedHand) {
            	m_raiseHandItem = raiseHandItem = new NavItem(getString(R.string.meeting_lower_hand), R.drawable.participant_info_icon_raisehand, m_onRaiseHandListener);
            	mNavItems.add(raiseHandItem);
            }
            else {
            	m_raiseHandItem = raiseHandItem = new NavItem(getString(R.string.meeting_raise_hand), R.drawable.participant_info_icon_raisehand, m_onRaiseHandListener);
            	mNavItems.add(raiseHandItem);
            }
            
    		// Keypad and Bluetooth entries only make sense while VoIP audio is active.
    		if (VoipManager.getInstance().isVoIPActive()) {
    			
    			m_phonePadItem = new NavItem(getString(R.string.meeting_keypad), R.drawable.hamburger_keypad, m_onKeypadToggle);
    			mNavItems.add(m_phonePadItem);
				
	            if (VoipManager.getInstance().isBluetoothDeviceConnected()){
	    			
					int bluetoothIcon;

					// The active icon is used while Bluetooth audio is on.
					if (VoipManager.getInstance().getBluetoothState()) {
						bluetoothIcon = R.drawable.action_bar_icon_bluetooth_active;
					} else {
						bluetoothIcon = R.drawable.action_bar_icon_bluetooth;
					}

					m_bluetoothItem = new NavItem(getString(R.string.meeting_bluetooth), bluetoothIcon, m_onBluetoothToggle);
					mNavItems.add(m_bluetoothItem);
	            }	

    		}
    		
            // The label and icon name the action a tap performs. A locked meeting shows "unlock",
            // an unlocked one "lock".
            int lockIcon = MeetingControl.getInstance().getConference().isLocked() ? R.drawable.hamburger_unlock : R.drawable.hamburger_lock;
            m_lockItem = new NavItem(getString(MeetingControl.getInstance().getConference().isLocked() ? R.string.BTNunlock : R.string.txtLock), lockIcon, m_onLockListener);
            mNavItems.add(m_lockItem);
            
            // Likewise, a muted conference shows "unmute all".
            String muteAllStatus = getString(MeetingControl.getInstance().getConference().isMuted() ? R.string.BTNunmuteAll:R.string.BTNmuteAll);
            int muteAllIcon = MeetingControl.getInstance().getConference().isMuted() ? R.drawable.hamburger_unmute_all:R.drawable.hamburger_mute_all;
    		m_muteAllItem = new NavItem(muteAllStatus, muteAllIcon, m_onMuteListener);
            mNavItems.add(m_muteAllItem);
            
			// iw holds the number of participants currently in the waiting room.
			int iw = 0;
			// Any failure to count waiting members, such as a missing waiting room, counts as
			// zero.
			try {
				iw = MeetingControl.getInstance().getParticipantManager().getWaitingRoom().getMembers().size();
			} catch (Exception e) {
				iw = 0;
			}
            boolean isLocked = MeetingControl.getInstance().getConference().isLocked();
			// The waiting-room entry appears when someone is waiting or the meeting is locked,
			// since a locked meeting sends newcomers there.
			if (iw > 0 || isLocked) {
				mNavItems.add(new NavItem(getString(R.string.WaitingRoom), R.drawable.hamburger_waiting_room, m_onWaitingRoomMenuClickListener));
			}
			
			mNavItems.add(new NavItem(getString(R.string.meeting_information), R.drawable.hamburger_meeting_info, m_infoClickListener));
			mNavItems.add(new NavItem(getString(R.string.meeting_home_continue), R.drawable.hamburger_home, m_onHomeClickListener));

			
			// When an action-bar menu item already exposes a control, its drawer entry is removed
			// so the control is not offered twice. The Bluetooth action-bar button also gets its
			// icon and label colour synced to the current state here.
			if (m_bluetoothdMenuItem != null && m_bluetoothdMenuItem.isVisible()) {
				mNavItems.remove(m_bluetoothItem);
				if (VoipManager.getInstance().isBluetoothDeviceConnected()){
					if (VoipManager.getInstance().getBluetoothState() == false) {
						m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth);
						// White label for inactive Bluetooth; a different colour marks the active
						// state in the next branch.
						m_bluetoothLabel2.setTextColor(getResources().getColor(R.color.white));
					}
					else {
						m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
						m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));

					}
				}
			}
			
			
			
			if (m_raiseHandMenuItem != null && m_raiseHandMenuItem.isVisible()) {
				mNavItems.remove(m_raiseHandItem);
			}
			
			if (m_speakerMenuItem != null && m_speakerMenuItem.isVisible()) {
				mNavItems.remove(m_speakerItem);
			}
			
			if (m_keypadMenuItem != null && m_keypadMenuItem.isVisible()) {
				mNavItems.remove(m_phonePadItem);				
			}
			
			if (m_muteAllMenuItem != null && m_muteAllMenuItem.isVisible()) {
				mNavItems.remove(m_muteAllItem);				
			}
      	}
      	
      	// Provide minimal menu items for non-moderator
      	else {
			if (VoipManager.getInstance().isVoIPActive()) {
				
				m_phonePadItem = new NavItem(getString(R.string.meeting_keypad), R.drawable.hamburger_keypad, m_onKeypadToggle);
				mNavItems.add(m_phonePadItem);   
	            if (VoipManager.getInstance().isBluetoothDeviceConnected()){
	    			
		            mNavItems.indexOf(m_phonePadItem);
					int bluetoothIcon;
					
					if (VoipManager.getInstance().getBluetoothState()) {
						bluetoothIcon = R.drawable.action_bar_icon_bluetooth_active;
					} else {
						bluetoothIcon = R.drawable.action_bar_icon_bluetooth;
					}
					
					m_bluetoothItem = new NavItem(getString(R.string.meeting_bluetooth), bluetoothIcon, m_onBluetoothToggle);
					mNavItems.add(m_bluetoothItem);
	            }

			}
			
			mNavItems.add(new NavItem(getString(R.string.meeting_information), R.drawable.hamburger_meeting_info, m_infoClickListener));
			
    	}
    	
    	// Repeated outside the moderator branch so the de-duplication also applies to the
    	// non-moderator list.
    	if (m_keypadMenuItem != null && m_keypadMenuItem.isVisible()) {
			mNavItems.remove(m_phonePadItem);				
		}
    	
    	if (m_bluetoothdMenuItem != null && m_bluetoothdMenuItem.isVisible()) {
			mNavItems.remove(m_bluetoothItem);				
		}
    	
        // The adapter is built on the freshly filled list, so changes made before this point are
        // what the drawer shows.
        mAdapter = new DrawerListAdapter(this, mNavItems);
        mDrawerList.setAdapter(mAdapter);
	}
}
