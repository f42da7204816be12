package com.rendavo.android.mobileassistant;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;
import com.rendavo.android.mobilemeet.R;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.util.ArrayList;

public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener {
	static ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();
	public static MultiDirectionSlidingDrawer m_chatContainer;
	private static ChatConversationListAdapter m_chatAdapter;

	private static boolean s_returnToMeetingControlFlag;
	private Intent m_intent;
	private AudioManager m_audioManager;
	private ImageButton m_btHangUp;

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    if (v == m_btHangUp) {

			ConferenceParticipant participant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
			
	    	// show context menu for "Hang up" button
			MenuInflater inflater = getMenuInflater();
			// end meeting context menu if in moderator mode or co-moderator.
			if (MeetingControl.getInstance().isModeratorMode() || (participant!=null && participant.getIsCoModerator())) {
				inflater.inflate(R.menu.end_meeting_context_mnu, menu);
			} else {
				inflater.inflate(R.menu.disconnect_context_mnu, menu);
			}
			// hide disconnect audio menu item option if 'participant' does not have audio connection type.
			if (participant!=null) { 
				ConferenceParticipant.ConnectionType ctVal = participant.getConnectionType();
				// A null connection type keeps the disconnect-audio item visible; it is hidden
				// only when the type is known and is neither Audio nor Both.
				if (ctVal != null && ctVal != ConferenceParticipant.ConnectionType.Audio && ctVal != ConferenceParticipant.ConnectionType.Both) {
					MenuItem remAudioMenuItem = menu.findItem(R.id.disconnect_voip_mnu_item);
					// findItem returns null when the inflated menu has no such item.
					if (remAudioMenuItem != null) {
						remAudioMenuItem.setVisible(false);
					}
				}
			}
	      menu.setHeaderTitle(R.string.pleaseChoose);
	    } else if ( v==m_chatContainer.findViewById(R.id.conversation_list)) {
	    	MenuInflater inflater = getMenuInflater();
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        inflater.inflate(R.menu.delete_conversation_menu, menu);
	        ConferenceRoom targetRoom = (ConferenceRoom)m_chatAdapter.getItem(info.position);
	        menu.setHeaderIcon(R.drawable.more_actions_support);
	        menu.setHeaderTitle(getString(R.string.leaveConversationBetween)+ " " + MeetingControl.getInstance().getChatManager().shortFormatChatMembers(targetRoom));
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String confCode;

		Intent i = new Intent(this, TabsActivity.class);
		// remove all activities on top of TabsActivity
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		confCode = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
		switch (item.getItemId()) {
			case R.id.delete_conversation_menu_item:
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				int roomPosition = info.position;
				ConferenceRoom targetRoom = (ConferenceRoom)m_chatAdapter.getItem(info.position);
				// Only chat rooms are left and cleared; for any other room the selection is
				// consumed with no action.
				if (targetRoom.isChatRoom()) {
					MeetingControl.getInstance().getChatManager().removeAllMessagesForRoom(targetRoom.getRoomID());
				    MeetingControl.getInstance().requestUserLeaveRoom(targetRoom.getRoomID());
				}
				return true;
			case R.id.end_meeting_mnu_item:
				// The conference code may be null, so "none" is substituted and the usage log
				// always gets a code.
				confCode = confCode == null ? "none" : confCode;
				LoggerUtils.logFeatureUsage(confCode, "end meeting clicked", "true");
				endConference();
				startActivity(i);
				return true;
			case R.id.hang_up_mnu_item:
				confCode = confCode == null ? "none" : confCode;
				LoggerUtils.logFeatureUsage(confCode, "disconnect self clicked", "true");
				disconnectSelf();
				return true;
			case R.id.disconnect_voip_mnu_item:
				confCode = confCode == null ? "none" : confCode;
				LoggerUtils.logFeatureUsage(confCode, "disconnect audio clicked", "true");
				// With active VoIP, ending the call drops the audio. Otherwise the audio line is
				// disconnected through MeetingControl and the local participant, if known, is
				// unsynced by PID.
				if (VoipManager.getInstance().isVoIPActive()) {
					VoipManager.getInstance().endCall();
				} else {
					MeetingControl.getInstance().disconnectSelfAudioLine();
					ConferenceParticipant participant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
					if(participant != null) {
						CommunicationManager.getInstance().requestUnsyncParticipant(participant.getPID());
					}
				}
				return true;
			case R.id.cancel_mnu_item:
				// do nothing;
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	
	void disconnectSelf() {
		// Unregistered before anything else, so the conference-end notification is no longer
		// received here while this activity leaves the meeting itself.
		unregisterForConferenceEndNotification();
		if (VoipManager.getInstance().isVoIPActive()) {
			VoipManager.getInstance().endCall();	
			// Network notifications are only unregistered when a VoIP call was active.
			unregisterForNetworkNotifications();
		}
		// Any exception from stopping the session or the app share is swallowed, so
		// MeetingControl.disconnectSelf and the return home always still run.
		try {
			ScreenSlidePagerFragment.stopMySession();
			if ( MeetingControl.getInstance().getParticipantManager().getMainRoom() != null) {
				ConferenceParticipant self = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
				// stop own app share before leaving
				if (self.getAppshareStatus().equals("active")) {
					String roomID = MeetingControl.getInstance().getParticipantManager().getMainRoom().getRoomID();
					MeetingControl.getInstance().requestStartAppShare("0", 0, 0, roomID, self.getPID(), new String(), new String(), new String());
					
				}
			}
			
		}  catch(Exception e) {
		}
		
		MeetingControl.getInstance().disconnectSelf();
		goToHomeScreen(true);
	}
	
	private void endConference() {
		unregisterForConferenceEndNotification();
		// Unlike disconnectSelf, the conference is ended before the VoIP call is dropped.
		MeetingControl.getInstance().endConference();
		
		if (VoipManager.getInstance().isVoIPActive()) {
			VoipManager.getInstance().endCall();
			unregisterForNetworkNotifications();
		}
		try {
			ScreenSlidePagerFragment.stopMySession();
		}  catch(Exception e) {
			
		}
		goToHomeScreen(true);
	}
	
	private void goToHomeScreen(boolean removeActiveAccount) {
		cancelVoipReconnect();
		AccountManager accountManager = AccountManager.getInstance();
		RendavoAccount account = accountManager.getActiveAccount();
		if (account != null) {
			// Only accounts joined with a unique code are removed when leaving, so they are not
			// kept in the account list afterwards; other accounts stay.
			if (account.getIsUniqueCode()) {
				accountManager.removeAccount(account);				
			}
		} 
		// Both callers in this class pass true, so leaving the meeting always clears the flag that
		// TabsActivity can read through getReturnToMeetingControlFlag.
		setReturnToMeetingControlFlag(!removeActiveAccount);				
		startActivity(new Intent(this, TabsActivity.class));
		finish();
	}

	public static void setReturnToMeetingControlFlag(boolean returnFlag) {
		s_returnToMeetingControlFlag = returnFlag;
	}
	public static boolean getReturnToMeetingControlFlag() {
		return s_returnToMeetingControlFlag;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String vc = SoftphoneManager.getInstance().getCodecType();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// The codec name is matched case-insensitively. Only codecs containing "dvc" get the
			// voice-call stream adjusted with the volume UI shown; other codecs fall back to
			// default key handling. The codec type must not be null here.
			if(vc.toLowerCase().contains("dvc")){
				m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}else{
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if(vc.toLowerCase().contains("dvc")){
				m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}else{
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Adapter for the moderator drawer. Item IDs are always 0, and rows are recycled through
	 * convertView.
	 */
	class DrawerListAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<NavItem> mNavItems;

		public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
			mContext = context;
			mNavItems = navItems;
		}

		@Override
		public int getCount() {
			return mNavItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mNavItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.moderator_drawer_menu, null);
			} else {
				view = convertView;
			}

			TextView titleView = (TextView) view.findViewById(R.id.title);
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			RelativeLayout itemView = (RelativeLayout) view.findViewById(R.id.drawer_menu_item);
			RelativeLayout waitBadge = (RelativeLayout) view.findViewById(R.id.wait_badge_number_menu_container);
			TextView waitMenuCounter = (TextView) view.findViewById(R.id.wait_badge_number_menu_text);
			titleView.setTextColor(getResources().getColor(android.R.color.white));
			titleView.setText( mNavItems.get(position).mTitle );
			iconView.setBackground(getResources().getDrawable(mNavItems.get(position).mIcon));
			itemView.setOnClickListener(mNavItems.get(position).mListener);
			iconView.setOnClickListener(mNavItems.get(position).mListener);
			
			// The Bluetooth row is found by comparing its title with the localized string and is
			// indented by 40 pixels.
			if (titleView.getText().equals(getString(R.string.meeting_bluetooth))) {
				itemView.setPadding(40, 0, 0, 0);
			}
			
			// The row's views are stored back into the NavItem so later badge and icon updates
			// reach the row currently shown.
			mNavItems.get(position).setView(iconView);
			mNavItems.get(position).setTextView(titleView);
			mNavItems.get(position).setBadgeContainer(waitBadge);
			mNavItems.get(position).setCounter(waitMenuCounter);
			return view;
		}
	}

	/**
	 * One drawer entry: title, icon resource, click listener, plus the views bound to it by the
	 * last getView call.
	 */
	class NavItem {
		String mTitle;
		int mIcon;
		View.OnClickListener mListener;
		ImageView mView;
		RelativeLayout mBadgeContainer;
		TextView mCounter;
		TextView mText;

		public NavItem(String title, int icon, View.OnClickListener listener) {
			mTitle = title;
			mIcon = icon;
			mListener = listener;
		}

		public int getIcon() {
			return mIcon;
		}

		public void setIcon(int Icon) {
			mIcon = Icon;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String Title) {
			mTitle = Title;
		}

		public View getView() {
			return mView;
		}

		public void setView(ImageView View) {
			mView = View;
		}
		public TextView getTextView() {
			return mText;
		}

		public void setTextView(TextView View) {
			mText = View;
		}
		public TextView getCounter() {
			return mCounter;
		}

		public void setCounter(TextView counter) {
			mCounter = counter;
		}

		public RelativeLayout getBadgeContainer() {
			return mBadgeContainer;
		}

		public void setBadgeContainer(RelativeLayout badgeContainer) {
			mBadgeContainer = badgeContainer;
		}
	}
			
	/**
	 * run(Intent) stores the intent in m_intent before calling run(), so run() can read it.
	 */
	private abstract class RunnableWithIntent implements Runnable  {
		Intent m_intent;
		public void run(Intent i) {
			m_intent = i;
			this.run();
		};
	};
}
