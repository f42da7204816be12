package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.ChatRoomCreationHandler;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Meeting screen with tabs, a left navigation drawer and sliding chat and keypad drawers. Most
 * view fields are static, so every instance of this activity shares them.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener,
																				 NetworkStateReceiver.NetworkStateReceiverListener
{
	public static final String[] debugTag             	= { "mm.meeting.debug", "mm.debug" };
			
	private static MenuItem                             m_muteMenuItem;
	private static MenuItem                             m_speakerMenuItem;
	
	/**
	 * Static and shared across instances. The waiting room entry is found by comparing each title
	 * with the WaitingRoom string resource, so a renamed resource stops the badge updates.
	 */
	static ArrayList<NavItem>							mNavItems = new ArrayList<NavItem>();
		
	private static FragmentTabHost                      m_tabHost;
	private static ImageButton 							m_ibBack;
	private static ImageButton 							m_ibBack2;
	private RelativeLayout								m_rlWaitingBadgeContainer2;
	private RelativeLayout								m_rlWaitingBadgeContainer3;
	private TextView 									m_tvWaitingCounter2;
	private TextView									m_tvWaitingCounter3;
	private static ImageButton							m_ibBluetooth2;
	private static ImageButton							m_ibSpeaker2;
	private static TextView								m_speakerLabel2;
	private static TextView								m_bluetoothLabel2;
	private static ImageButton							m_ibChat2;
	private static ActionBar							m_actionBar;
	
	private DrawerLayout								mDrawerLayout;
	private NavItem										m_speakerItem;
	private NavItem										m_bluetoothItem;
	
	private AudioManager                                m_audioManager;
	/**
	 * Created when the class is initialised, so it posts to the looper of the thread that first
	 * loads this class.
	 */
	private static final Handler                        m_handler = new Handler();

	/**
	 * Set to true by the reconnect button just before the join activity is restarted.
	 */
	public static boolean								m_reconnecting;
	private Intent										m_intent;
	
	public static MultiDirectionSlidingDrawer 			m_chatContainer;
	public static MultiDirectionSlidingDrawer			m_keypadContainer;
	private ProgressBar 								m_progSpeaker2;
	
	/**
	 * Toggles the left drawer. On opening, it closes the chat popover and keypad if they are open
	 * and refreshes the waiting room badges.
	 */
	private OnClickListener m_onWaitingRoomClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(!TabsMeetingControlActivity.this.mDrawerLayout.isDrawerOpen(Gravity.LEFT))
			{
				TabsMeetingControlActivity.this.mDrawerLayout.openDrawer(Gravity.LEFT);
				
				if(m_chatContainer.isOpened())
				{
					hideChatPopover();
				}
				if(m_keypadContainer.isOpened())
				{
					closePhonePad();
				}
				
				// see if we need to show the badge in the waiting room tab;
				int waiting_user_count = MeetingControl.getInstance().getParticipantManager().getWaitingRoom().getMembers().size();
				boolean modMode = MeetingControl.getInstance().isModeratorMode();
				
				// Badges are shown only to a moderator while someone waits. For example, 3 waiting
				// users put "3" on the nav item and on both header counters.
				if(waiting_user_count > 0 && modMode)
				{
					ListIterator<NavItem> iterator = mNavItems.listIterator();
					
					while(iterator.hasNext()) 
					{
						NavItem temp = iterator.next(); 
						
						if(temp.getTitle().equals(getString(R.string.WaitingRoom))) 
						{
							temp.getBadgeContainer().setVisibility(View.VISIBLE);
							temp.getCounter().setText("" + waiting_user_count);
						}
					}
					
					if(m_tvWaitingCounter2 != null)
					{
						m_tvWaitingCounter2.setText("" + waiting_user_count);
						m_rlWaitingBadgeContainer2.setVisibility(View.VISIBLE);
					}
					if(m_tvWaitingCounter3 != null)
					{
						m_tvWaitingCounter3.setText("" + waiting_user_count);
						m_rlWaitingBadgeContainer3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide the new participant notification banner in the waiting room nav item
					
					ListIterator<NavItem> iterator = mNavItems.listIterator();
					
					while(iterator.hasNext()) 
					{
						NavItem temp = iterator.next(); 
						
						// Nav items without a badge container are skipped here.
						if(temp.getTitle().equals(getString(R.string.WaitingRoom)) && temp.getBadgeContainer() != null) 
						{
							temp.getBadgeContainer().setVisibility(View.INVISIBLE);
							temp.getCounter().setText("");
						}
					}
				}
			}
			else
			{
				TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
		}
	};
	
	/**
	 * Adds the waiting room tab, then selects index 1. It clears the waiting badges because the
	 * user is now looking at that room.
	 */
	private OnClickListener m_onWaitingRoomMenuClickListener = new OnClickListener()
	{
	  @Override
	  public void onClick(View v) 
	  {
	    TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
	
	    addWaitingRoomTab();
	    m_tabHost.setCurrentTab(1);
	    m_ibBack.setVisibility(View.VISIBLE);
	    m_rlWaitingBadgeContainer2.setVisibility(View.INVISIBLE);
	    m_ibBack2.setVisibility(View.VISIBLE);
	    m_rlWaitingBadgeContainer3.setVisibility(View.INVISIBLE);
	
	    ListIterator<NavItem> iterator = mNavItems.listIterator();
	    
	    while(iterator.hasNext()) 
	    {
	      NavItem temp = iterator.next();
	      
	      if(temp.getTitle().equals(getString(R.string.WaitingRoom))) 
	      {
	        temp.getBadgeContainer().setVisibility(View.INVISIBLE);
	        temp.getCounter().setText("");
	      }
	    }
	  }
	};
	
	/**
	 * Returns to tab 0 (the meeting room), hides both back buttons and recomputes the waiting room
	 * badges.
	 */
	private OnClickListener m_onMeetingRoomClick = new OnClickListener()
	{
	@Override
	  public void onClick(View v)
	  {
	    TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
	    m_tabHost.setCurrentTab(0);
	    
	    m_ibBack.setVisibility(View.GONE);
	    m_ibBack2.setVisibility(View.GONE);
	  
	    int waiting_user_count = MeetingControl.getInstance().getParticipantManager().getWaitingRoom().getMembers().size();
	    boolean modMode = MeetingControl.getInstance().isModeratorMode();
	    
			if(waiting_user_count > 0 && modMode)
			{
				ListIterator<NavItem> iterator = mNavItems.listIterator();
				
				while(iterator.hasNext()) 
				{
					NavItem temp = iterator.next(); 
					
					if(temp.getTitle().equals(getString(R.string.WaitingRoom))) 
					{
						temp.getBadgeContainer().setVisibility(View.VISIBLE);
						temp.getCounter().setText("" + waiting_user_count);
					}
				}
				
				if(m_tvWaitingCounter2 != null)
				{
					m_tvWaitingCounter2.setText("" + waiting_user_count);
					m_rlWaitingBadgeContainer2.setVisibility(View.VISIBLE);
				}
				if(m_tvWaitingCounter3 != null)
				{
					m_tvWaitingCounter3.setText("" + waiting_user_count);
					m_rlWaitingBadgeContainer3.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// In landscape the action bar is hidden only when there is no waiting room badge
				// to show.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					m_actionBar.hide();
				}
				
				// hide the new participant notification banner in the waiting room nav item
				ListIterator<NavItem> iterator = mNavItems.listIterator();
					
				while(iterator.hasNext()) 
				{
					NavItem temp = iterator.next(); 
					
					if(temp.getTitle().equals(getString(R.string.WaitingRoom)) && temp.getBadgeContainer() != null) 
					{
						temp.getBadgeContainer().setVisibility(View.INVISIBLE);
						temp.getCounter().setText("");
					}
				}
			}
	  }
	};
	
	/**
	 * Restarts the join flow, reusing the last meeting intent, or an empty one if there was none.
	 */
	private OnClickListener m_onReconnectNowClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			m_intent = null;
			
			m_reconnecting = true;
			
			Intent reconnectIntent = MeetingControl.getInstance().getLastIntentForMeeting();

	        if(reconnectIntent == null) 
	        {
	          reconnectIntent = new Intent();
	        }
	        
	        // The source is sent as an ordinal, so the receiving activity depends on the
	        // declaration order of VerificationSource.
	        reconnectIntent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.Reconnect.ordinal());
	        reconnectIntent.setClass(TabsMeetingControlActivity.this, StartJoinMeetingActivity.class);

	        startActivity(reconnectIntent);
		}
	};
	
	/**
	 * Toggles the local participant's mute state. Nothing happens without an audio connection.
	 */
	private OnClickListener m_onMuteToggle = new OnClickListener()
	{
	@Override
		public void onClick(View v)
		{
			ConferenceParticipant userParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
			ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
			Boolean mohState = MeetingControl.getInstance().getConference().isMusicOnHoldEnabled();
			String moderatorId = MeetingControl.getInstance().getParticipantManager().getModeratorID();
			String conference_code = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			
			String mohEnabled = "MOH enabled --> " + mohState;
			String waitingState = "in Waiting Room --> " + waitingRoom.hasMember(userParticipant);
			String mod_ID = "moderator Id --> " + moderatorId;
			
			Log.i("mute debug", mohEnabled);
			Log.i("mute debug", waitingState);
			Log.i("mute debug", mod_ID);
			
			if(userParticipant != null)
			{
				if(!userParticipant.hasAudioConnection())
				{
					return;
				}
				
				// The mute menu item shows a loading state before the mute request is sent.
				TabsMeetingControlActivity.this.setModeratorItemLoadingState(TabsMeetingControlActivity.m_muteMenuItem);
				
				if(!userParticipant.getIsMuted())
				{
					// With music on hold enabled, the MOH-specific mute and unmute requests are
					// used instead of the plain ones.
					if(mohState)
					{
						MeetingControl.getInstance().muteMohParticipant(userParticipant.getPID());
						
						// A missing conference code is logged as "none".
						LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "participant mute moh : on", userParticipant.getPID().toString());
					}
					else
					{
						MeetingControl.getInstance().muteParticipant(userParticipant.getPID());
						
						LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "participant mute : on", userParticipant.getPID().toString());
					}
				}
				else 
				{
					if(mohState)
					{
						MeetingControl.getInstance().unmuteMohParticipant(userParticipant.getPID());
						
						LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "participant mute moh : off", userParticipant.getPID().toString());
					}
					else
					{
						MeetingControl.getInstance().unmuteParticipant(userParticipant.getPID());
						
						LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "participant mute : off", userParticipant.getPID().toString());
					}
				}
			}
		}
	};
	
	/**
	 * Toggles the speakerphone. A VoIP call goes through VoipManager; otherwise the AudioManager
	 * is switched directly.
	 */
	private OnClickListener m_onSpeakerToggle = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(!MeetingControl.getInstance().getParticipantManager().getLocalParticipant().hasAudioConnection())
				return;
			
			String conference_code = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			
			if(m_audioManager != null)
			{
				if(!m_audioManager.isSpeakerphoneOn()) 
				{
					if(VoipManager.getInstance().isVoIPActive())
					{
						VoipManager.getInstance().setSpeakerPhoneState(true);
					}
					else
					{
						m_audioManager.setSpeakerphoneOn(true);
					}
					
					LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "speakerphone : on");
					
					// Under VoIP, turning the speaker on first turns Bluetooth off and resets its
					// icon, then sets the speaker state again.
					if(VoipManager.getInstance().isVoIPActive())
					{
				        if(VoipManager.getInstance().getBluetoothState())
				        {
				        	VoipManager.getInstance().setBluetoothState(false);
									
				        	if(m_bluetoothItem != null)
									{
										View bluetoothView = m_bluetoothItem.getView();
										if(bluetoothView != null)
										{
											bluetoothView.setBackground(getResources().getDrawable(R.drawable.action_bar_icon_bluetooth)); 
										}
									}
				        }
			        	VoipManager.getInstance().setSpeakerPhoneState(true);
					}
				}
				else 
				{
					LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "speakerphone : off");
					
					if(VoipManager.getInstance().isVoIPActive())
					{
						VoipManager.getInstance().setSpeakerPhoneState(false);
					}
					else
					{
						m_audioManager.setSpeakerphoneOn(false);
					}
				}
				
				// The menu item is null-checked because it may not exist.
				if(m_speakerMenuItem != null)
				{
					TabsMeetingControlActivity.this.setModeratorItemLoadingState(m_speakerMenuItem);
				}
				
				// make icon blue if we have successfully set speaker on
				m_handler.postDelayed(new Runnable()
				{
					public void run()
					{
						// check speaker state at runtime -- depends on VoIP call or Legacy call
						if(!VoipManager.getInstance().getSpeakerPhoneState() && !m_audioManager.isSpeakerphoneOn())
						{
							// The drawer entry is updated only while it is in the nav list.
							if(mNavItems.contains(m_speakerItem))
							{
								m_speakerItem.getView().setBackground(TabsMeetingControlActivity.this.getResources().getDrawable(R.drawable.hamburger_handset));
							}
							// 0 is View.VISIBLE. Showing the button and label while hiding the
							// progress bar ends the loading state.
							m_ibSpeaker2.setVisibility(0);
							m_speakerLabel2.setVisibility(0);
							m_progSpeaker2.setVisibility(View.INVISIBLE);
							
							m_ibSpeaker2.setColorFilter(null);
							m_speakerLabel2.setTextColor(getResources().getColor(R.color.white));
						}
						else
						{
							if(mNavItems.contains(m_speakerItem))
							{
								m_speakerItem.getView().setBackground(TabsMeetingControlActivity.this.getResources().getDrawable(R.drawable.hamburger_handset_active));
							}
							m_ibSpeaker2.setVisibility(0);
							m_speakerLabel2.setVisibility(0);
							m_progSpeaker2.setVisibility(View.INVISIBLE);
							m_ibSpeaker2.setColorFilter(Color.parseColor("#227DCD"));
							m_speakerLabel2.setTextColor(Color.parseColor("#227DCD"));
						}
					}
				}, 2000);
			}
			
			// The drawer is closed even when the audio manager is null.
			TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	};

	
	/**
	 * Toggles Bluetooth audio. The state changes only during a VoIP call; otherwise only the usage
	 * log is written.
	 */
	private OnClickListener m_onBluetoothToggle = new OnClickListener()
	{
	@Override
		public void onClick(View v)
		{
			String conference_code = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			
			if(m_audioManager != null)
			{
				if(VoipManager.getInstance().getBluetoothState())
				{
					LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "bluetooth : off");
					
					if(VoipManager.getInstance().isVoIPActive())
					{
						 VoipManager.getInstance().setBluetoothState(false);
					}
				}
				else
				{
					LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "bluetooth : on");
					
					if(VoipManager.getInstance().isVoIPActive())
					{
						// Bluetooth and speaker are exclusive under VoIP, so the speaker is turned
						// off and its icons reset first.
						if(m_audioManager.isSpeakerphoneOn())
						{
							// turn off speakerphone !!!
							VoipManager.getInstance().setSpeakerPhoneState(false);
							
							if(mNavItems.contains(m_speakerItem))
							{
								m_speakerItem.getView().setBackground(TabsMeetingControlActivity.this.getResources().getDrawable(R.drawable.hamburger_handset));
							}
							m_ibSpeaker2.setImageResource(R.drawable.hamburger_handset);
							m_speakerLabel2.setTextColor(getResources().getColor(R.color.white));
						}
						
						VoipManager.getInstance().setBluetoothState(true);
					}
				}
				
				// Below API 14, an already active SCO link updates the icons here. In every other
				// case a SCO listener is registered instead.
				if(Build.VERSION.SDK_INT < 14 && m_audioManager.isBluetoothScoOn())
				{
					if(mNavItems.contains(m_bluetoothItem))
					{
						m_bluetoothItem.getView().setBackground(TabsMeetingControlActivity.this.getResources().getDrawable(R.drawable.action_bar_icon_bluetooth_active));
					}
					m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
					m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));
				}
				else
				{
					registerScoListener();
				}
			}
			
			TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	};
	
	/**
	 * Callbacks for private chat creation. They switch to the UI thread before touching views or
	 * starting activities.
	 */
	private final ChatRoomCreationHandler.IChatRoomCreationListener m_roomlistener = new ChatRoomCreationHandler.IChatRoomCreationListener()
	{
		@Override
		public void onRoomCreatedSuccess(final String roomID)
		{
			TabsMeetingControlActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The room id is passed as an extra to ChatActivity. The chat button, disabled
					// while the request is pending, is enabled again.
					Intent chatIntent = new Intent(TabsMeetingControlActivity.this, ChatActivity.class);
					chatIntent.putExtra("com.rendavo.android.mobilemeet.chat_roomid_extra", roomID);
					startActivity(chatIntent);
					m_ibChat2.setEnabled(true);
				}
			});
		}

		@Override
		public void onRoomCreatedFailed()
		{
			Logger.defaultLogger.log(debugTag, "IChatRoomCreationListener-onRoomCreatedFailed");
			
			TabsMeetingControlActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// On failure the chat button is re-enabled and an error dialog is shown.
					m_ibChat2.setEnabled(true);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(TabsMeetingControlActivity.this);
					builder.setMessage(R.string.ErrorCreateChat).setCancelable(true)
						.setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
					builder.create().show();
				}
			});
		}
	};
	
	/**
	 * Holds the handler of the latest chat room request. A new request replaces it.
	 */
	private ChatRoomCreationHandler m_roomhandler = null;

	/*
	 * Toggle the phone keypad
	 */
	private OnClickListener m_onKeypadToggle = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(m_keypadContainer.isOpened())
			{
				closePhonePad();
			}
			else
			{
				openPhonePad();
			} 

			TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	};
	
	/**
	 * Every touch on the keypad area, not just a swipe, closes the keypad and consumes the event.
	 */
	private OnTouchListener m_onKeypadSwipe = new OnTouchListener()
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			closePhonePad();
			
			return true;
		}
	};
	
	/*
	 * Toggle the chat popup, or open a private chat with the moderators while waiting
	 */
	private OnClickListener m_onChatToggle = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(!MeetingControl.getInstance().isModeratorMode() && MeetingControl.getInstance().isUserParticipantWaiting())
			{
				List<String> participantIds = null;
				
				ConferenceParticipant participant =  MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
				ConferenceRoom modChatRoom = MeetingControl.getInstance().getParticipantManager().getModeratorRoom();
				
				if(modChatRoom != null)
				{
					try
					{
						participantIds = modChatRoom.getAllMemberIds();
					}
					catch(NullPointerException npe)
					{
						Logger.defaultLogger.logThrown(npe);
						m_roomlistener.onRoomCreatedFailed();
					}
				}
				
				// Fails if there is no local participant, the participant cannot chat, or no
				// moderator ids were found.
				if(participant == null || !participant.canChat() || participantIds == null || participantIds.isEmpty())
				{
					m_roomlistener.onRoomCreatedFailed();
					return;
				}
				
				// The member list is the moderator room's ids plus the local participant last. For
				// example, ["m1","m2"] and local "p7" give ["m1","m2","p7"].
				List<String> fullParticipantIds = new ArrayList<String>();
				fullParticipantIds.addAll(participantIds);
				fullParticipantIds.add(participant.getPID());
				
				// An existing room with the same members is reused instead of requesting a new
				// one.
				ConferenceRoom newRoom = MeetingControl.getInstance().getParticipantManager().getChatRoomMatching(fullParticipantIds);
				if(newRoom != null)
				{
					m_roomlistener.onRoomCreatedSuccess(newRoom.getRoomID());
					return;
				}
				
				m_roomhandler = new ChatRoomCreationHandler(m_roomlistener);
				
				MeetingControl.getInstance().requestCreateChatRoom("private chat room", fullParticipantIds, m_roomhandler);
				
				// The button stays disabled until the creation listener reports success or
				// failure.
				m_ibChat2.setEnabled(false);
			}
			else
			{
				if( m_chatContainer.isOpened() )
				{
					hideChatPopover();
				}
				else
				{
					showChatPopover();
				}
			}
		}
	};
}
