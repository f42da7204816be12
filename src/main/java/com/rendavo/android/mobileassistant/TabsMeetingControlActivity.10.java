package com.rendavo.android.mobileassistant;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ChatManager;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Meeting screen. The views are held in static fields so the static setChatBadge can reach them;
 * they point at whichever instance assigned them last.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener {

	/**
	 * Shared by every instance. Runnables posted here can run after this activity is gone, and
	 * onPause removes only m_subRoomChecker.
	 */
	private static final Handler m_handler = new Handler();
		
	public static final String[] debugTag = { "mm.meeting.debug", "mm.debug" };

	public static RelativeLayout m_toolbar;
	
	private TabWidget m_tabWidget;
	private static RelativeLayout m_rlChatBadgeContainer2;
	private static TextView m_tvChatBadge2;
	private static LinearLayout m_llReconnectLayout;

	//drawer
	private static ListView mDrawerList;
	private static ChatConversationListAdapter m_chatAdapter;
	static ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();

	private static ImageButton m_btHangUp2;
	
	//sensor
	private Sensor mSensor;
	private SensorManager mSensorManager;

    private static MenuItem m_muteMenuItem;
    private static MenuItem m_chatMenuItem;
    private static MenuItem m_recordMenuItem;
    private static MenuItem m_bluetoothdMenuItem;
    
    private static RelativeLayout m_waitingTab2;
    private static TextView m_statusText2;
    private static TextView m_chatLabel2;
    private static TextView m_bluetoothLabel2;

	protected StatusBarAdapter m_statusBarAdapter;
	
	private ImageButton m_waitingButton2;
	private static ImageButton m_ibChat2;
	private static ImageButton m_ibBluetooth2;
	
	
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private AudioManager m_audioManager;
	private static ActionBar m_actionBar;
	private NavItem m_bluetoothItem;	
	
	private static RelativeLayout m_chatWrapper;
	private static RelativeLayout m_keypadWrapper;
	public static MultiDirectionSlidingDrawer m_chatContainer;
	private static boolean m_showChat = true;
	
	private static int m_screenWidth;

	/**
	 * Marks every chat message read. It does not redraw the badge; call setChatBadge for that.
	 */
	public static void resetChatReadState() {
		MeetingControl.getInstance().getChatManager().markAllMessagesRead();
	}
	
	/**
	 * Rebuilds the layout for the new orientation. Sensor events are listened to only in portrait,
	 * so screen blanking never happens in landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "onConfigurationChanged");
		
		WindowManager wm = (WindowManager) AppClass.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		float dens=AppClass.getInstance().getResources().getDisplayMetrics().density;
		
		String size = BrandManager.getInstance().getSize();
		
		int iChatClient = 200;
		int apiLevel = android.os.Build.VERSION.SDK_INT;
		
		m_screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth()+75;
		
		// Chat panel height in pixels. API 25 and up always gets 1000, whatever the density. Below
		// that, density above 2 gives 1325, the "hdpi" brand size below density 2 gives 500, and
		// all else gives 200. For example, API 23 at density 3.0 gives 1325, and density exactly
		// 2.0 gives 200.
		if (apiLevel >= 25)
			iChatClient = 1000;
		else if (dens>2)
			iChatClient = 1325;
		else if("hdpi".equals(size) && dens<2)
			iChatClient = 500;
		
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSensorManager.unregisterListener(this, mSensor);
			
			m_actionBar.i();
			m_toolbar.setVisibility(View.VISIBLE);
			
			m_handler.postDelayed(m_rotate2, 500);
			
			m_waitingTab2.setVisibility(View.VISIBLE);
			m_waitingButton2.setVisibility(View.VISIBLE);
			m_statusText2.setVisibility(View.VISIBLE);
			m_btHangUp2.setVisibility(View.VISIBLE);
			
			// Run after the landscape controls are made visible so they show the current
			// conference state.
			determineReconnectState();
			
			determineMuteAvailable();
			determineMuteState();
			determineRaiseHandState();
			
			setButtonSpacing();
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	        
			m_actionBar.h();
			
			m_waitingTab2.setVisibility(View.GONE);
			m_waitingButton2.setVisibility(View.GONE);
			m_statusText2.setVisibility(View.GONE);
			m_btHangUp2.setVisibility(View.GONE);
			 
			m_handler.postDelayed(m_rotate, 50);

	        int actionBarHeight = m_actionBar.g();
		    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mDrawerList.getLayoutParams();
		    // The bottom margin is 12 px less than the top margin.
		    marginParams.setMargins(0, actionBarHeight, 0, actionBarHeight-12);
		    mDrawerList.setLayoutParams(marginParams);
		    mDrawerList.requestLayout();
		    
			RelativeLayout.LayoutParams layoutParams;
			
			layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					iChatClient);

			layoutParams.setMargins(0, 0, 0, 0);

			m_chatWrapper.setLayoutParams(layoutParams);
			
			// The bottom padding equals the bar height read above, so the chat content is not
			// covered.
			m_chatWrapper.setPadding(20, 0, 20, actionBarHeight);
			
			if(apiLevel >= 25){
				layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(40, 0, 40, m_actionBar.g()-8);
				m_keypadWrapper.setLayoutParams(layoutParams);
				m_keypadWrapper.setPadding(55, 0, 55, 25);
			}else if("hdpi".equals(size) && dens<2){
				layoutParams = new RelativeLayout.LayoutParams(600,450);
				layoutParams.setMargins(0, 0, 0, 0);
				m_keypadWrapper.setLayoutParams(layoutParams);
				m_keypadWrapper.setPadding(55, 0, 55, 0);
			}else{
				layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, m_actionBar.g()-8);
				m_keypadWrapper.setLayoutParams(layoutParams);
				m_keypadWrapper.setPadding(55, 0, 55, 25);
			}
			
			determineReconnectState();
			
			determineMuteAvailable();
			determineMuteState();
			determineRaiseHandState();
			
			setButtonSpacing();
			
			setChatBadge();
		}
		
		// Runs for any orientation, including undefined.
		determineChatState();
	}
	
	/**
	 * Stops at the first paired device whose class is a wearable headset, and only if the headset
	 * profile is connected. Otherwise VoipManager is left unchanged; no flag is cleared here. On a
	 * device with no Bluetooth adapter nothing happens.
	 */
	@SuppressLint("NewApi")
	public void checkConnectedDevices() {
		if(mBluetoothAdapter != null){
			final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			final int apiLevel = android.os.Build.VERSION.SDK_INT;
	        
			if (pairedDevices != null && pairedDevices.size()>0) {
				for(BluetoothDevice device : pairedDevices){
					if(device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
						if(apiLevel >= 14){
							if(mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED){
								Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "ConfigureAudioRouting BT headset detected");
								VoipManager.getInstance().setIsBluetoothDeviceConnected(true);
								VoipManager.getInstance().setBluetoothState(true);
								VoipManager.getInstance().setSpeakerPhoneState(false);
								if(apiLevel<14  && m_audioManager.isBluetoothScoOn()){
									VoipManager.getInstance().setBluetoothState(true);
									VoipManager.getInstance().setSpeakerPhoneState(false);
								}
								determineBluetoothAvailable();
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Readings below 5 count as near. Speaker, wired headset or Bluetooth SCO always mean no
	 * earpiece. Otherwise the earpiece counts as in use when the mode is MODE_IN_CALL or VoIP is
	 * active.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		try{
			m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}catch(Exception ex){
		}
		
		boolean isSpeakerOn = m_audioManager.isSpeakerphoneOn();
		boolean isWiredHeadsetOn = m_audioManager.isWiredHeadsetOn();
		boolean isBluetoothHeadsetOn = m_audioManager.isBluetoothScoOn();
		boolean isEarpieceOn = (m_audioManager.getMode() == AudioManager.MODE_IN_CALL);
		boolean proximity = VoipManager.getInstance().isVoIPActive();
		
		if(isSpeakerOn || isWiredHeadsetOn || isBluetoothHeadsetOn){
			isEarpieceOn = false;
		}else{
			if(isEarpieceOn || proximity){
				isEarpieceOn = true;
			}
		}
		// Near and on earpiece: touches are ignored and brightness is set to 0. For example, a
		// reading of 0 during VoIP with the speaker off blanks the screen, while the same reading
		// with the speaker on restores it.
		if (event.values[0] < 5 && isEarpieceOn) {   
			
	        WindowManager.LayoutParams params = getWindow().getAttributes();  
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	        params.screenBrightness = 0.0f;  
	        getWindow().setAttributes(params);
	        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileMeet:wakelock");
			wl.acquire();
			wl.release();
	        
        } 
        else {
        	PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        	// bright screen wake lock that also wakes the screen up
        	PowerManager.WakeLock wl = pm.newWakeLock(268435466, "MobileMeet:wakelock");
			wl.acquire();
			wl.release();        	
        	
			WindowManager.LayoutParams params = getWindow().getAttributes();  
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	        // Hands brightness back to the system setting. Both flags are cleared again so touch
	        // works.
	        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;  
	        getWindow().setAttributes(params);
        }

	}

	/**
	 * The first tab gets the margin on both sides and the rest only on the right, so every gap
	 * equals one margin: m tab m tab m.
	 */
	private void formatTabs() {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			m_actionBar.i();

		int nTabs = m_tabWidget.getTabCount();

		if (nTabs > 0)
		for (int i = 0; i < nTabs; i++) {
			View tabView = m_tabWidget.getChildTabViewAt(i);

			tabView.setBackgroundResource(R.drawable.tabs_selection_left);
			
			tabView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.tab_height);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tabView.getLayoutParams();
			int margin = (int) getResources().getDimension(R.dimen.tab_margin);
			
			if (i==0)
				params.setMargins(margin, 0, margin, 0);
			else
				params.setMargins(0, 0, margin, 0);

		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		registerForVoipNotifications();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		unregisterForVoipNotifications();
	}

	/*
	 * {@see android.support.v4.app.FragmentActivity}
	 */
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		ScreenSlidePagerFragment.determineAppShareState();
	}
	
	/*
	 * {@see android.support.v4.app.FragmentActivity}
	 */
	@Override
	public void onResume() {
		// Each registration here is undone in onPause.
		super.onResume();
		
		registerForConferenceEndNotification();
		registerForUserRoomNotification();
		registerForChatNotifications();
		registerForNotifications();
		
		checkConferenceState();

		determineActiveUserGroup();
		determineActiveTab();

		formatTabs();

		determineMuteState();
		determineChatState();
		determineRaiseHandState();
		
		determineMuteAvailable();
		determineBluetoothAvailable();
	    
		// Keeps the screen on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		checkIfConferenceEnded();

		switchBackground();

		m_statusBarAdapter.start(this);
		
		// Null until the options menu has been created.
		if(m_recordMenuItem != null)
			setUIRecordingState(m_recordMenuItem);
		
		Logger.defaultLogger.log(debugTag, "onResume m_chatContainer.isOpened() --> " + m_chatContainer.f());
		
		if(m_chatContainer.f()){
			Logger.defaultLogger.log(debugTag, "onResume closing chat popover");
			m_chatContainer.c();
		}else{
			determineChatState();
		}
		
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		
	    // Follows the system auto-rotate setting. A value of 0, or a missing setting, locks
	    // rotation.
	    if(android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
	    {    	
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	    	Logger.defaultLogger.log(debugTag, "onResume rotation off");
	    }
	    else
	    { 
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    	Logger.defaultLogger.log(debugTag, "onResume rotation on");
	    }
	    
	    // Moves the reconnect bar 300 px up before determineReconnectState decides its state.
	    m_llReconnectLayout.setY(-300);
	    
	    determineReconnectState();
	}

	/**
	 * Tints the tile with the brand color. With DST_ATOP the tile is drawn over the color, so the
	 * color shows through its transparent parts. The same drawable is set on both views, so they
	 * share one filter.
	 */
	public void switchBackground() {
		Drawable bgDrawable;
		Resources res = getResources();
		int selectedColor = BrandManager.getInstance().getBackgroundColor();

		bgDrawable = res.getDrawable(R.drawable.homescreen_tile);
		CoordinatorLayout cl = (CoordinatorLayout) findViewById(R.id.meeting_control_tab_host);
		bgDrawable.setColorFilter(selectedColor, PorterDuff.Mode.DST_ATOP);
		cl.setBackground(bgDrawable);
		
		mDrawerList.setBackground(bgDrawable);
	}

	/*
	 * {@see android.support.v4.app.FragmentActivity}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterForUserRoomNotification();
		unregisterForConferenceEndNotification();
		unregisterForChatNotifications();
		unregisterForNotifications();
		m_statusBarAdapter.stop(this);

		// Only the sub-room checker is cancelled. Posted rotate runnables can still run.
		m_handler.removeCallbacks(m_subRoomChecker);

		if(mSensorManager != null)
            mSensorManager.unregisterListener(this, mSensor);
		
		// Only logs the screen state; nothing else depends on it.
		if(!((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()){
			Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "Screen Locked");
		}else{
			Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "Screen Unlocked");
		}
	}

	/**
	 * INVISIBLE keeps the space in the action bar, so the other items do not shift.
	 */
	private void showOrHideMuteButton() {
		if (! MeetingControl.getInstance().getConference().isMohMuteDisabled()) {
			m_muteMenuItem.getActionView().setVisibility(View.VISIBLE);
		} else {
			m_muteMenuItem.getActionView().setVisibility(View.INVISIBLE);
		}
	}

	private void determineBluetoothAvailable() {
		invalidateOptionsMenu();
		
		// Skipped while the Bluetooth item is absent or hidden.
		if (m_bluetoothdMenuItem != null && m_bluetoothdMenuItem.isVisible()) {
			if (mNavItems.contains(m_bluetoothItem))
				mNavItems.remove(m_bluetoothItem);
			
			if (VoipManager.getInstance().isBluetoothDeviceConnected() && m_ibBluetooth2 != null && m_bluetoothLabel2 != null) {
				// Inactive shows a white label, active shows a blue icon and label.
				if (!VoipManager.getInstance().getBluetoothState()) {
					m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth);
					m_bluetoothLabel2.setTextColor(getResources().getColor(R.color.white));
				} else {
					m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
					m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));
				}
			}
			
			addDrawerItems();
		}
	}
    
    /**
     * Does nothing until the menu item and the landscape chat views exist. Chat is disabled only
     * when a moderator room exists and its member list is empty. A null room, or a
     * NullPointerException while reading members, leaves chat enabled.
     */
    public static void setChatBadge() {
		Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "determineChatState");
    	
		if(m_chatMenuItem != null && m_ibChat2 != null && m_chatLabel2 != null){

			List<String> modList = null;
			ConferenceRoom room = MeetingControl.getInstance().getParticipantManager().getModeratorRoom();
			if(room != null){
				try{
					modList = room.getAllMemberIds();
				
				}catch(NullPointerException e){
					Logger.defaultLogger.logThrown(e);
				}
			}
	   		
			if (modList!=null && modList.isEmpty()) {
				m_ibChat2.setEnabled(false);
				m_ibChat2.setColorFilter(AppClass.getContext().getResources().getColor(R.color.default_background));
				m_chatLabel2.setTextColor(AppClass.getContext().getResources().getColor(R.color.default_background));
			} else {
				m_ibChat2.setEnabled(true);
				m_ibChat2.setColorFilter(AppClass.getContext().getResources().getColor(R.color.white));
				m_chatLabel2.setTextColor(AppClass.getContext().getResources().getColor(R.color.white));
			}
			
			m_chatAdapter.notifyDataSetChanged();
			
			ChatManager chatManager = MeetingControl.getInstance().getChatManager();
			
			// With no chat permission, the popover is closed and the chat controls are removed.
			if (chatManager.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None) {
				
				if (chatManager.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None && m_showChat == true){
					hideChatPopover();
					m_chatContainer.setVisibility(View.GONE);				
				}
				if (m_ibChat2 != null)
					m_ibChat2.setVisibility(View.GONE);
				
			} else {
				// The chat button is shown only in landscape.
				if (m_ibChat2 != null && AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					m_ibChat2.setVisibility(View.VISIBLE);

				// determine the number of unread messages
				int numberOfUnreadMessages = 0;
				List<ConferenceRoom> allRooms = MeetingControl.getInstance().getChatManager()
						.filterOnlyRoomsWithMessages(MeetingControl.getInstance()
								.getParticipantManager().getAllRoomsContainingMe());

				if (allRooms != null && !allRooms.isEmpty()) {
					numberOfUnreadMessages = chatManager
							.countUnreadMessages(allRooms);
				}

				// if # of unread messages is greater than zero show badge
				if (numberOfUnreadMessages > 0) {
					m_rlChatBadgeContainer2.setVisibility(View.VISIBLE);
					m_tvChatBadge2.setText(Integer.toString(numberOfUnreadMessages));
				}
			}
		}
    }
}
