/*
 * Shows the live conference's participants as a grid of tiles, with a sliding moderator menu for
 * mute all, record, lock, billing and security. Conference state lives in the MeetingControl
 * singleton. While the activity is resumed, local broadcasts reach m_onConferenceStateChanged,
 * which runs a RunnableWithIntent task; the task re-reads that state and redraws a menu item or
 * the grid. GridAdapter builds its display list from two participant vectors that refreshGridItems
 * refills in place, so notifyDataSetChanged must follow each refill. onCreate builds the views and
 * the adapter, and onResume registers for broadcasts and refreshes the grid; only on the first
 * resume after creation does it also set up the meeting, while onPause undoes the registration.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.Conference;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.ParticipantComparatorByAttribute;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

import edu.emory.mathcs.backport.java.util.Collections;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.util.Vector;

public class MeetingControlParticipantsActivity extends PinProtectedActivity
											implements MultiDirectionSlidingDrawer.OnDrawerCloseListener, MultiDirectionSlidingDrawer.OnDrawerOpenListener
{
	/**
	 * Public intent extra keys; IS_IN_MODERATOR_MODE_INTENT_EXTRA is put on the intents that open
	 * the participant info and meeting details screens.
	 */
	public static final String CONFERENCE_LOCKED_INTENT_EXTRA = "com.rendavo.android.mobileassistant.conferencelocked";
	public static final String IS_IN_MODERATOR_MODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.moderatormode";
	public static final String IS_GRID_VIEW_EXTRA = "com.rendavo.android.mobileassistant.is_gridview_mode_extra";
	
	public static final String STATUS_RECORDING_STOPPED = "The meeting is no longer being recorded";
	public static final String STATUS_PARTICIPANT_IS_TALKING = "is talking";
	public static final String STATUS_PARTICIPANT_SYNCED = "was synced";
	public static final String STATUS_PARTICIPANT_UNSYNCED = "was unsynced";
	public static final String STATUS_PARTICIPANT_AUDIO_DROPPED = "'s audio line dropped";
	public static final String STATUS_PARTICIPANT_HUNG_UP = "hung up";
	public static final String STATUS_PARTICIPANT_HAS_LEFT = "has left";
	public static final String STATUS_PARTICIPANT_JOINED_MAIN_ROOM = "has joined";
	public static final String STATUS_PARTICIPANT_JOINED_WAITING_ROOM = "has joined the waiting room";
	public static final String STATUS_PARTICIPANT_DROPPED_AUDIO = "Your audio line was disconnected";
	public static final String STATUS_MODERATOR_ENDED_MEETINIG = "has ended the meeting";
	public static final String STATUS_MODERATOR_ENDED_MEETINIG_GENERIC = "The moderator has ended the meeting";
	public static final String STATUS_MEETING_DOOR_LOCKED = "locked the meeting door";
	public static final String STATUS_MEETING_DOOR_UNLOCKED = "unlocked the meeting door";
	public static final String STATUS_ONLINE_CONNECTION_LOST = "Your online connection is lost";
	public static final String STATUS_ONLINE_CONNECTION_REESTABLISHED = "Your online connection is reestablished";
	public static final String STATUS_SYNC_YOUR_AUDIO_LINE = "Please sync your audio line";
	
	public static final String STATUS_ANONYMOUS_PARTICIPANT = "A participant";
	public static final String STATUS_ANONYMOUS_LEADER = "The leader";
	
	/**
	 * Request codes compared in onActivityResult; they must stay distinct so each result reaches
	 * the right branch.
	 */
	private static final int REQUEST_BILLING_REFERENCE = 1000;
	private static final int REQUEST_CONTACTS = 1011;
	private static final int REQUEST_PASSCODE = 1012;
	
	public static final int CONFERENCE_LOCKED_CODE = 1001;
	
	/**
	 * Delay in milliseconds before the moderator drawer, opened in onCreate, slides closed again:
	 * 2000 ms shows the menu for two seconds.
	 */
	public final static long REGULAR_MSG_PERSIST_INTRV = 2000;
	
	protected Button m_btInfo;
	protected Button m_slideHandler;
	private MultiDirectionSlidingDrawer m_slider; 
	protected RelativeLayout m_mnuItemHome;
	protected RelativeLayout m_mnuItemMute;
	protected RelativeLayout m_mnuItemRecord;
	protected RelativeLayout m_mnuItemLock;
	protected RelativeLayout m_mnuItemBilling;
	protected RelativeLayout m_mnuItemSecurity;
	protected ImageView m_mnuItemHomeIcon;
	protected ImageView m_mnuItemMuteIcon;
	protected ImageView m_mnuItemRecordIcon;
	protected ImageView m_mnuItemLockIcon;
	protected ImageView m_mnuItemBillingIcon;
	protected ImageView m_mnuItemSecurityIcon;
	protected ImageView m_mnuItemHomeSep;
	protected ImageView m_mnuItemMuteSep;
	protected ImageView m_mnuItemRecordSep;
	protected ImageView m_mnuItemLockSep;
	protected ImageView m_mnuItemBillingSep;
	protected TextView m_mnuItemHomeText;
	protected TextView m_mnuItemMuteText;
	protected TextView m_mnuItemRecordText;
	protected TextView m_mnuItemLockText;
	protected TextView m_mnuItemBillingText;
	protected TextView m_mnuItemSecurityText;
	protected TextView m_tvStatusBar;
	
	/**
	 * Adapter for m_gridView; it owns the vectors that refreshGridItems clears and refills.
	 */
	protected GridAdapter m_gridAdapter;
	protected GridView m_gridView;
	
	/**
	 * Reference to this activity so anonymous listeners and dialogs can pass it as their Context.
	 */
	protected MeetingControlParticipantsActivity m_me;
	/**
	 * Created with the activity, so posted tasks run on the UI thread; it carries only the delayed
	 * drawer close.
	 */
	private Handler m_handler = new Handler();
	/**
	 * True from onCreate until the first onResume, so fillValues runs once per creation and not on
	 * every return to the screen.
	 */
	private boolean m_fromCreate = false;
	
	/**
	 * Created in onCreate, started in onResume and stopped in onPause; it pushes text to the
	 * status bar through m_statusBarListener.
	 */
	protected StatusBarAdapter m_statusBarAdapter;
	
	/*
	 * Common listeners 
	 * 
	 */
	private View.OnClickListener m_onHomeClickListener = new View.OnClickListener()
	{
		// Opens the home screen on top of this one; this activity stays in the back stack.
		public void onClick(View v)
		{
			Intent intent = new Intent(m_me, HomeScreenActivity.class);
			
			startActivity(intent);
		}	
	};
	
	protected View.OnClickListener m_onMuteListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// An AnimationDrawable background means setModeratorItemLoadingState has put the item
			// into its loading state and a request is still pending, so a second tap does nothing.
			Drawable drawable = m_mnuItemMuteIcon.getBackground();
			
			if (drawable.getClass().equals(AnimationDrawable.class))
			{
				return;
			}
			
			// The loading animation is shown before the request is sent; a mute_state_change
			// broadcast later runs setUIMuteAllState, which replaces it with the real icon.
			setModeratorItemLoadingState(v);
			
			Conference conf = MeetingControl.getInstance().getConference();
			
			// The request toggles the current state: a muted conference is unmuted, any other is
			// muted.
			if (conf.isMuted())
			{
				MeetingControl.getInstance().unmuteConference();
			}
			else
			{
				MeetingControl.getInstance().muteConference();
			}
		}
	};
	
	protected View.OnClickListener m_onBillingReferenceListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
		}		
	};

	protected View.OnClickListener m_onRecordListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Conference conf = MeetingControl.getInstance().getConference();			
			Drawable drawable = m_mnuItemRecordIcon.getBackground();
			
			// Same pending-request guard as the mute item: no new record request while the loading
			// animation is shown.
			if (drawable.getClass().equals(AnimationDrawable.class))
			{
				return;
			}
			
			// Stopping a running recording needs a Yes in a dialog; starting one is sent at once.
			if (conf.isRecording())
			{
				AlertDialog alert = new AlertDialog.Builder(m_me).create();
				
			    alert.setMessage("Do you really want to stop the current recording?");
			    alert.setButton("Yes", new DialogInterface.OnClickListener() 
			    {
			    	public void onClick(DialogInterface dialog, int which) 
			    	{
			    		// The loading state is set only when Yes is pressed, so No leaves the icon
			    		// as it was.
			    		setModeratorItemLoadingState(v);
			    		
		    			MeetingControl.getInstance().stopRecording();
		    			
			    		dialog.dismiss();
			    	}
			    });
                alert.setButton2("No", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        dialog.dismiss();
                    }
                });
				alert.show();
			}
			else
			{
				setModeratorItemLoadingState(v);
				MeetingControl.getInstance().startRecording();	
			}
		}
	};
	
	private View.OnClickListener m_onLockListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{	
			Conference conf = MeetingControl.getInstance().getConference();
			// Lock works like mute: a tap is ignored while a request is pending, and otherwise the
			// request inverts isLocked().
			Drawable drawable = m_mnuItemLockIcon.getBackground();
			
			if (drawable.getClass().equals(AnimationDrawable.class))
			{
				return;
			}
			
			setModeratorItemLoadingState(v);
			
			if (conf.isLocked())
			{
				MeetingControl.getInstance().unlockConference();
			}
			else
			{
				MeetingControl.getInstance().lockConference();
			}
		}		
	};

	private View.OnClickListener m_onSecurityPasscodeListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
		}		
	};
	
	protected View.OnClickListener m_infoClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Opens meeting details and passes the moderator flag as it stands at the time of the
			// tap.
			goToMeetingDetails(m_me, MeetingControl.getInstance().isModeratorMode());
		}	
	};
	/*
	 * End of listeners 
	 * 
	 */	
	
	private Runnable m_updateTimeTask = new Runnable() 
	{
	    // Closes the drawer; onCreate opens it and posts this task REGULAR_MSG_PERSIST_INTRV
	    // milliseconds later.
	    public void run() 
	    {
	    	m_slider.animateClose();        
	    }
	 };
	 
	 /**
	  * Lets the broadcast receiver pass the incoming intent to a task: run(Intent) stores it in
	  * m_intent and then calls the task's own run().
	  */
	 private abstract class RunnableWithIntent implements Runnable
	 {
		 Intent m_intent;
		 
		 public void run(Intent intent)
		 {
			 m_intent = intent;
			 run();
		 }
	 }
	 
	 private RunnableWithIntent m_updateModeratorLockItem = new RunnableWithIntent()
		{
			// Runs for both the succeeded and the failed lock broadcast; setUILockState shows
			// whatever the conference now reports, so one task serves both outcomes.
			public void run()
			{
				setUILockState();
			}
		};
	
		private RunnableWithIntent m_updateModeratorMuteItem = new RunnableWithIntent()
		{
			public void run()
			{
				// After the mute item is reset, the grid is also redrawn so each tile's mute
				// indicator, drawn from getIsMuted, follows the new state.
				setUIMuteAllState();	
				updateUI();	
			}
		};
		
		private RunnableWithIntent m_updateModeratorRecordItem = new RunnableWithIntent()
		{
			public void run()
			{
				// The icon is reset first. A participant who is not the moderator then gets an
				// alert whenever a recording broadcast arrives, succeeded or failed, while
				// isRecording() is true.
				setUIRecordingState();
				
				if (!MeetingControl.getInstance().isModeratorMode() && MeetingControl.getInstance().getConference().isRecording())
				{
					AlertDialog alert = new AlertDialog.Builder(m_me).create();
					
				    alert.setMessage("This meeting is being recorded.");
				    alert.setButton("Disconnect", new DialogInterface.OnClickListener() 
				    {
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    		// Disconnect has an effect only when this activity runs as a tab
				    		// inside TabsMeetingControlActivity; otherwise the button just closes
				    		// the dialog.
				    		Activity parent = getParent();
				    		
				    		if (parent != null && parent.getClass().equals(TabsMeetingControlActivity.class))
				    		{
				    			TabsMeetingControlActivity tabHostParent = (TabsMeetingControlActivity)parent;			
				    			tabHostParent.disconnectSelf();
				    		}
				    		
				    		dialog.dismiss();	
				    	}
				    });
	                alert.setButton2("OK", new DialogInterface.OnClickListener() 
	                {
	                    public void onClick(DialogInterface dialog, int which) 
	                    {
	                        dialog.dismiss();
	                    }
	                });
					alert.show();
				}
			}
		};
		
		private RunnableWithIntent m_updateModeratorMenu = new RunnableWithIntent()
		{
			public void run()
			{
				// Runs on recording_enabled_state_changed and re-decides which menu items and
				// separators are shown.
				updateModeratorMenu();				
			}
		};

		private RunnableWithIntent m_updateParticipants = new RunnableWithIntent()
		{
		 	public void run()
		 	{
		 		// Redraws the grid from the participant manager's current lists; updateUI skips
		 		// this while the grid is hidden.
		 		updateUI();		 		
		 	}
		};
		
		protected RunnableWithIntent m_participantLeft = new RunnableWithIntent()
		{
		 	public void run()
		 	{
		 		updateUI();		 		
		 	}
		};
		
		protected RunnableWithIntent m_onlineConnectionChanged = new RunnableWithIntent()
		{
		 	public void run()
		 	{
		 	}
		};
		
		private final StatusBarAdapter.StatusBarListener m_statusBarListener = new StatusBarAdapter.StatusBarListener()
		{
			public void updateStatusBar(String statusBarText)
			{
				// Drops null text and any call made before onCreate has found the status bar
				// TextView.
				if (m_tvStatusBar != null && statusBarText != null)
				{
					m_tvStatusBar.setText(statusBarText);
				}
			}
		};
		
		protected RunnableWithIntent m_conferenceEnded = new RunnableWithIntent()
		{
		 	public void run()
		 	{
		 		// Redraws the grid so the tiles reflect the participant lists after the conference
		 		// ends.
		 		updateUI();	
		 	}
		};		

	/*
	 * UI processing 
	 * 
	 */
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		// The hardware Menu key toggles the moderator drawer and consumes the event by returning
		// true; other keys go to the superclass.
		boolean res = false;
        
        if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
       	    if (m_slider.isOpened()) 
       	    {
       	    	m_slider.animateClose();
            }
       	    else 
       	    {
       	    	m_slider.animateOpen();
            }
       	 
       	 res = true;	
        }
        else
        {
        	res = super.onKeyDown(keyCode, msg);
        }
       
        return (res);
    }    
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, including the lookups inside
        // initModeratorMenu.
        setContentView(R.layout.meeting_control_participants);

        m_me = this;
        m_gridView = (GridView)findViewById(R.id.grid_participants);
        
        ParticipantManager pMan = MeetingControl.getInstance().getParticipantManager();
        
        // The adapter gets its own copies of the manager's lists; later refreshes clear and refill
        // these copies.
        Vector<ConferenceParticipant> mainRoomList = new Vector<>(pMan.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX));
        Vector<ConferenceParticipant> errorPartList = new Vector<>(pMan.getErrorParticipants());
        
        m_gridAdapter = new GridAdapter(this, mainRoomList, errorPartList, m_gridView);
        
        m_gridView.setAdapter(m_gridAdapter);
        m_slideHandler = (Button) findViewById(R.id.handle);
        m_slider = (MultiDirectionSlidingDrawer)findViewById(R.id.drawer);
        
        // Listeners are attached before animateOpen so the open callback sets the handle's
        // down-arrow.
        m_slider.setOnDrawerCloseListener(this);
        m_slider.setOnDrawerOpenListener(this);
        
        // Looks up the menu items, attaches their listeners and sets their visibility from the
        // current conference flags.
        initModeratorMenu();
        m_slider.animateOpen();
        
		// Any pending close is removed first, so only one close is ever queued from here.
		m_handler.removeCallbacks(m_updateTimeTask);
		m_handler.postDelayed(m_updateTimeTask, REGULAR_MSG_PERSIST_INTRV);
        
		m_btInfo = (Button)findViewById(R.id.button_meeting_info);
        View statusBar = (View)findViewById(R.id.status_bar);

		statusBar.setOnClickListener(m_infoClickListener);        

		m_tvStatusBar = (TextView)findViewById(R.id.status_bar_text);
		// Gives the status text a thin white shadow; the next two lines keep it on one line with
		// an ellipsis at the end.
		m_tvStatusBar.setShadowLayer(0.1f, 0.1f, 1f, 0xffffffff);
		m_tvStatusBar.setHorizontallyScrolling(true);
		m_tvStatusBar.setEllipsize(TextUtils.TruncateAt.END);		

		// The adapter is only created here; it does not deliver text until start() in onResume.
		m_statusBarAdapter = new StatusBarAdapter(m_statusBarListener);
        
        m_fromCreate = true;
    }
  
    protected void onPause ()
    {
    	super.onPause();		

        // Stops the status bar and unregisters the receiver, so broadcasts sent while paused are
        // not handled; onResume refreshes the grid to catch up.
        m_statusBarAdapter.stop(this);	
		
        unregisterForNotifications();
    }
    
    public void onResume() 
    {
    	super.onResume();

    	m_statusBarAdapter.start(this);
    	  
    	// registerForNotifications unregisters first, so repeated resumes never register the
    	// receiver twice.
    	registerForNotifications();  
    	
    	// The grid is rebuilt on every resume because changes broadcast while paused were missed.
    	refreshGridItems();
    	m_gridAdapter.notifyDataSetChanged();
    	
        if (m_fromCreate)
        {
        	// Runs only on the first resume after onCreate, when m_fromCreate is still true.
        	fillValues();
        	m_fromCreate = false;
    	}
    }
    
    public void onWindowFocusChanged (boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);

    	if (hasFocus)
    	{
        	// Every time the window regains focus, the mute, record and lock items are re-synced
        	// with the conference, including any loading animation for a request still pending.
        	setupModeratorMenuLook();
    	}    	
    }
    
	private void fillValues()
	{
		// Shows the drawer only in moderator mode. Then, from the intent's instance id, it picks
		// the meeting MeetingControl holds.
		Intent intent = getIntent();				
		
        if (MeetingControl.getInstance().isModeratorMode())
        {
            m_slider.setVisibility(View.VISIBLE);
        }
        else
        {
            m_slider.setVisibility(View.GONE);
        }		
		
		// An id of 0 or more builds the meeting for that instance, for example new Meeting(5) for
		// 5; a missing extra gives -1 and a default Meeting.
		int instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);
				
		if (instanceID >= 0)
		{
			Meeting m = new Meeting(instanceID);
			MeetingControl.getInstance().setMeeting(m);
		}
		else
		{
			Meeting m = new Meeting();
			 MeetingControl.getInstance().setMeeting(m);
			
			String title = m.getTitle();
			
			// A default meeting with an empty title is named after the conference profile's name.
			if (title.length() == 0)
			{
				m.setTitle(MeetingControl.getInstance().getConferenceProfile().getName().toString());
			}
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
    
	private void updateUI()
	{
		// A hidden grid is not refreshed; onResume rebuilds it the next time the screen returns.
		if (m_gridView.getVisibility() == View.VISIBLE)
		{
			refreshGridItems();
			m_gridAdapter.notifyDataSetChanged();	
		}
	}
	
	private void refreshGridItems()
	{
		// Refills the adapter's source vectors in place. The display list m_items changes only
		// when notifyDataSetChanged runs setupItems, so callers must call it right after.
		ParticipantManager pMan = MeetingControl.getInstance().getParticipantManager();
		m_gridAdapter.m_realItems.clear();
		m_gridAdapter.m_realItems.addAll(pMan.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX));
		m_gridAdapter.m_errorItems.clear();
		m_gridAdapter.m_errorItems.addAll(pMan.getErrorParticipants());
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only the billing reference and passcode request codes are handled; any other code passes
	    // through with no action.
	    super.onActivityResult(requestCode, resultCode, data);

	    if (requestCode == REQUEST_BILLING_REFERENCE)
		{
	    	if (resultCode == Activity.RESULT_OK)
	    	{
		    	if (data != null)
		    	{
		    		// Acts only on an OK result that carries a billing reference id of 0 or more,
		    		// which is looked up on the active account.
		    		long billRefID = data.getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
		    		
		    		if (billRefID >= 0)
		    		{
		    			RendavoAccount account = AccountManager.getInstance().getActiveAccount();
		    			account.getBillingReferenceManager().getBillingReferenceById(billRefID);
		    		}
		    	}
	    	}    		
		}
	    else
	    {
	    	if (requestCode == REQUEST_PASSCODE)
	    	{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						data.getStringExtra("com.rendavo.android.mobileassistant.securitycode");
					}
				}
	    	}		    	
	    }
	}
	
	private void registerForNotifications ()
	{
		// Removing the receiver first means a second call replaces the registration instead of
		// adding a second one.
		unregisterForNotifications ();
		
		// Eleven actions; as local broadcasts they come only from senders inside this app's
		// process.
		IntentFilter intentsFilter = new IntentFilter();
		
		intentsFilter.addAction("com.rendavo.android.mobileassistant.lock_state_change_succeeded");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.lock_state_change_failed");		
		intentsFilter.addAction("com.rendavo.android.mobileassistant.mute_state_change_succeeded");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.mute_state_change_failed");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.recording_state_change_failed");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.participants_changed");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.participant_has_left");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.online_connection_changed");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.conference_ended");
		intentsFilter.addAction("com.rendavo.android.mobileassistant.recording_enabled_state_changed");		
		
		// LocalBroadcastManager delivers on the main thread, so the tasks can touch views
		// directly.
		LocalBroadcastManager.getInstance(this).registerReceiver(m_onConferenceStateChanged, intentsFilter);
	}
	
	private void unregisterForNotifications ()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onConferenceStateChanged);                        
	}		
	
	private final BroadcastReceiver m_onConferenceStateChanged = new BroadcastReceiver()
	{			    	 
		 public void onReceive (Context context, Intent incomingIntent)
		 {
			 // Maps each action to a task; the filter admits only these eleven actions, so one
			 // branch always matches. Succeeded and failed pairs share a task because the task
			 // re-reads the conference rather than the intent.
			 RunnableWithIntent event = null;
			 String action = incomingIntent.getAction();
			 
			 if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_succeeded"))
			 {
				 event = m_updateModeratorLockItem;
			 }
			 else if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_failed"))
			 {
				 event = m_updateModeratorLockItem;
			 }
			 else if (action.equals("com.rendavo.android.mobileassistant.mute_state_change_succeeded"))
			 {
				 event = m_updateModeratorMuteItem;
			 }
			 else if (action.equals("com.rendavo.android.mobileassistant.mute_state_change_failed"))
			 {
				 event = m_updateModeratorMuteItem;
			 }
			 else if (action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded"))
			 {
				 event = m_updateModeratorRecordItem;
		     }			 
			 else if (action.equals("com.rendavo.android.mobileassistant.recording_state_change_failed"))
			 {
				 event = m_updateModeratorRecordItem;
		     }
			 else if (action.equals("com.rendavo.android.mobileassistant.participants_changed"))
			 {
				 event = m_updateParticipants;
		     }
			 else if (action.equals("com.rendavo.android.mobileassistant.participant_has_left"))
			 {
				 event = m_participantLeft;
		     }			 
			 else if (action.equals("com.rendavo.android.mobileassistant.online_connection_changed"))
			 {
				 event = m_onlineConnectionChanged;
		     }
			 else if (action.equals("com.rendavo.android.mobileassistant.conference_ended"))
			 {
				 event = m_conferenceEnded;
		     }
			 else if (action.equals("com.rendavo.android.mobileassistant.recording_enabled_state_changed"))
			 {
				 event = m_updateModeratorMenu;
		     }
        	     		 
   		 	 // Stores the intent in the chosen task and runs it at once on the receiving thread.
   		 	 event.run(incomingIntent);
		 }
	}; 	
	
	public static void fillParticipants(Vector<ConferenceParticipant> mainRoomList)
	{
		// A null list is ignored and the waiting room is left untouched.
		if (mainRoomList == null)
		{
			return;
		}
		ParticipantManager pMan = MeetingControl.getInstance().getParticipantManager();		

		// An empty list gets three fixed participants, with PIDs 1 to 3 and the first marked
		// talking; they are also appended to the manager's full participant list.
		if (mainRoomList.size() == 0)
		{
			ConferenceParticipant cp = new ConferenceParticipant();
			cp.setName(new Name("Me", new String()));
			cp.setPhone(new Phone("mobile", "1", "49584958494"));			
			cp.setTalking(true);
			cp.setIsMuted(true);
			cp.setConnectionType(1);
			cp.setPID("1");
			
			mainRoomList.add(cp);
			
			ConferenceParticipant cp1 = new ConferenceParticipant();
			cp1.setName(new Name("Xxxx", new String()));
			cp1.setPhone(new Phone("mobile", "1", "5678999990"));	
			cp1.setIsMuted(true);
			cp1.setConnectionType(1);
			cp1.setPID("2");
			
			mainRoomList.add(cp1);
			
			ConferenceParticipant cp2 = new ConferenceParticipant();
			cp2.setName(new Name("Abc", "Def"));
			cp2.setPhone(new Phone("home", "2", "9999999999"));	
			cp2.setConnectionType(2);
			cp2.setPID("3");
			
			mainRoomList.add(cp2);
			
			pMan.getFullParticipantList().addAll(mainRoomList);
		}
		
		// Passes a copy of the waiting room list from the manager to the waiting room screen's own
		// fill routine.
		Vector<ConferenceParticipant> waitngRoomList = new Vector<>(pMan.getParticipantListForSubConference(ParticipantManager.WAITING_ROOM_IDX));
		
		if (waitngRoomList != null)
    	{
			WaitingRoomActivity.fillParticipants(waitngRoomList);    		
    	}
	}
	
	protected void initModeratorMenu()
	{
		// Every menu item reuses the child ids item_image and item_text, so those children are
		// looked up inside their item; the separators are looked up in the whole activity.
		m_mnuItemHome = (RelativeLayout)findViewById(R.id.moderator_menu_item_home);
		m_mnuItemHome.setOnClickListener(m_onHomeClickListener);
		
		m_mnuItemHomeIcon = (ImageView)m_mnuItemHome.findViewById(R.id.item_image);
		m_mnuItemHomeIcon.setBackgroundResource(R.drawable.moderator_menu_icon_home_states);
		
		m_mnuItemHomeText = (TextView)m_mnuItemHome.findViewById(R.id.item_text);
		m_mnuItemHomeText.setText(R.string.home);
		
		m_mnuItemHomeSep = (ImageView)findViewById(R.id.moderator_menu_item_home_sep);
		
		m_mnuItemMute = (RelativeLayout)findViewById(R.id.moderator_menu_item_mute);
		m_mnuItemMute.setOnClickListener(m_onMuteListener);
		
		// The mute, record and lock icons, and the mute and lock labels, are not set here;
		// setupModeratorMenuLook sets them when the window gains focus.
		m_mnuItemMuteIcon = (ImageView)m_mnuItemMute.findViewById(R.id.item_image);
		
		m_mnuItemMuteText = (TextView)m_mnuItemMute.findViewById(R.id.item_text);

		m_mnuItemMuteSep = (ImageView)findViewById(R.id.moderator_menu_item_mute_sep);		
	    
		m_mnuItemRecord = (RelativeLayout)findViewById(R.id.moderator_menu_item_record);
		m_mnuItemRecord.setOnClickListener(m_onRecordListener);
		
		m_mnuItemRecordIcon = (ImageView)m_mnuItemRecord.findViewById(R.id.item_image);
		
		m_mnuItemRecordText = (TextView)m_mnuItemRecord.findViewById(R.id.item_text);
		m_mnuItemRecordText.setText(R.string.record);	   
		
		m_mnuItemRecordSep = (ImageView)findViewById(R.id.moderator_menu_item_record_sep);
		
		m_mnuItemLock = (RelativeLayout)findViewById(R.id.moderator_menu_item_lock);
		m_mnuItemLock.setOnClickListener(m_onLockListener);
		
		m_mnuItemLockIcon = (ImageView)m_mnuItemLock.findViewById(R.id.item_image);
		
		m_mnuItemLockText = (TextView)m_mnuItemLock.findViewById(R.id.item_text);
	    
		m_mnuItemLockSep = (ImageView)findViewById(R.id.moderator_menu_item_lock_sep);
		
		m_mnuItemBilling = (RelativeLayout)findViewById(R.id.moderator_menu_item_billing);
		m_mnuItemBilling.setOnClickListener(m_onBillingReferenceListener);
		
		m_mnuItemBillingIcon = (ImageView)m_mnuItemBilling.findViewById(R.id.item_image);
		m_mnuItemBillingIcon.setBackgroundResource(R.drawable.moderator_menu_icon_billing_states);
		
		m_mnuItemBillingText = (TextView)m_mnuItemBilling.findViewById(R.id.item_text);
		m_mnuItemBillingText.setText(R.string.billing);	    
		
		m_mnuItemBillingSep = (ImageView)findViewById(R.id.moderator_menu_item_billing_sep);
		
		m_mnuItemSecurity = (RelativeLayout)findViewById(R.id.moderator_menu_item_security);
		m_mnuItemSecurity.setOnClickListener(m_onSecurityPasscodeListener);
		
		m_mnuItemSecurityIcon = (ImageView)m_mnuItemSecurity.findViewById(R.id.item_image);
		m_mnuItemSecurityIcon.setBackgroundResource(R.drawable.moderator_menu_icon_security_states);
		
		m_mnuItemSecurityText = (TextView)m_mnuItemSecurity.findViewById(R.id.item_text);
		m_mnuItemSecurityText.setText(R.string.security);
		
		// Visibility of the record, billing and security items comes from the conference flags.
		updateModeratorMenu();
	}
	
	protected void updateModeratorMenu()
	{
		Conference confObject = MeetingControl.getInstance().getConference();
		
		boolean isRecordingEnabled = confObject.isRecordingEnabled();
		boolean isBillingEnabled = confObject.isBillingEnabled();
		boolean isSecurityEnabled = confObject.isSecurityCodeEnabled();

		// The record item and its separator are shown or hidden together.
		if (isRecordingEnabled)
		{
			m_mnuItemRecord.setVisibility(View.VISIBLE);
			m_mnuItemRecordSep.setVisibility(View.VISIBLE);
		}
		else
		{
			m_mnuItemRecord.setVisibility(View.GONE);
			m_mnuItemRecordSep.setVisibility(View.GONE);
		}

		if (isBillingEnabled)
		{
			m_mnuItemBilling.setVisibility(View.VISIBLE);
		}
		else
		{
			m_mnuItemBilling.setVisibility(View.GONE);
		}
		
		if (isSecurityEnabled)
		{
			m_mnuItemSecurity.setVisibility(View.VISIBLE);
		}
		else
		{
			m_mnuItemSecurity.setVisibility(View.GONE);
		}		
		
		// The lock separator is shown whenever billing or security follows it, and the billing
		// separator only when both do. For example, billing on and security off shows the lock
		// separator but hides the billing one.
		if (!isBillingEnabled && !isSecurityEnabled)
		{
			m_mnuItemLockSep.setVisibility(View.GONE);
			m_mnuItemBillingSep.setVisibility(View.GONE);
		}
		else if (isBillingEnabled && isSecurityEnabled)
		{
			m_mnuItemLockSep.setVisibility(View.VISIBLE);
			m_mnuItemBillingSep.setVisibility(View.VISIBLE);
		}
		else
		{
			m_mnuItemLockSep.setVisibility(View.VISIBLE);
			m_mnuItemBillingSep.setVisibility(View.GONE);
		}
	}	
	
	protected void setupModeratorMenuLook()
	{		
		// Syncs the three stateful items; each shows a loading animation if its change is still
		// pending.
		setUIMuteAllState();
		setUIRecordingState();	
		setUILockState();
	}
	
	protected void setUIMuteAllState ()
	{
		Conference confObject = MeetingControl.getInstance().getConference();		
		boolean isMuteStateChanging = confObject.isMuteStateChanging();
		
		// While a mute change is pending, the item keeps the loading animation and no result icon
		// is set.
		if (isMuteStateChanging)
		{
			setModeratorItemLoadingState(m_mnuItemMute);
		}
		else
		{
			m_mnuItemMuteText.setVisibility(View.VISIBLE);
			
			Drawable drawable = m_mnuItemMuteIcon.getBackground();
			
			// A running loading animation is stopped before the background is replaced.
			if (drawable.getClass().equals(AnimationDrawable.class))
			{
				((AnimationDrawable)drawable).stop();
			}
			
			// The icon and label name the action the next tap performs: when muted it offers
			// unmute all, otherwise mute all.
			if (MeetingControl.getInstance().getConference().isMuted())
			{
				m_mnuItemMuteIcon.setBackgroundResource(R.drawable.moderator_menu_icon_unmute_states);
				m_mnuItemMuteText.setText(R.string.unmuteAll);
			}
			else
			{
				m_mnuItemMuteIcon.setBackgroundResource(R.drawable.moderator_menu_icon_mute_states);
				m_mnuItemMuteText.setText(R.string.muteAll);
			}			
		}
	}
	
	protected void setUIRecordingState()
	{
		Conference confObject = MeetingControl.getInstance().getConference();
		// Same pattern as the mute item, but only the icon changes here; the label stays the
		// record string set in initModeratorMenu.
		boolean isRecordingStateChanging = confObject.isRecordingStateChanging();
		
		if (isRecordingStateChanging)
		{
			setModeratorItemLoadingState(m_mnuItemRecord);
		}
		else
		{
			m_mnuItemRecordText.setVisibility(View.VISIBLE);
			
			Drawable drawable = m_mnuItemRecordIcon.getBackground();

			if (drawable.getClass().equals(AnimationDrawable.class))
			{
				((AnimationDrawable)drawable).stop();
			}
			
			if (MeetingControl.getInstance().getConference().isRecording())
			{
				m_mnuItemRecordIcon.setBackgroundResource(R.drawable.moderator_menu_icon_recording_states);
			}
			else
			{
				m_mnuItemRecordIcon.setBackgroundResource(R.drawable.moderator_menu_icon_record_states);
			}
		}
	}
	
	protected void setUILockState()
	{
		Conference confObject = MeetingControl.getInstance().getConference();
		// Same pattern again: when locked the item offers unlock, otherwise lock.
		boolean isLockStateChanging = confObject.isLockStateChanging();

		if (isLockStateChanging)
		{
			setModeratorItemLoadingState(m_mnuItemLock);
		}
		else
		{
			m_mnuItemLockText.setVisibility(View.VISIBLE);
			
			Drawable drawable = m_mnuItemLockIcon.getBackground();
			
			if (drawable.getClass().equals(AnimationDrawable.class))
			{
				((AnimationDrawable)drawable).stop();
			}

			if (MeetingControl.getInstance().getConference().isLocked())
			{
				m_mnuItemLockIcon.setBackgroundResource(R.drawable.moderator_menu_icon_unlock_states);
				m_mnuItemLockText.setText(R.string.unlock);
			}
			else
			{
				m_mnuItemLockIcon.setBackgroundResource(R.drawable.moderator_menu_icon_lock_states);
				m_mnuItemLockText.setText(R.string.lock);
			}
		}
	}
	
	public void setModeratorItemLoadingState (View v)
	{
		// The item is found by comparing with the three menu layouts; for any other view
		// viewToChange stays null and nothing happens.
		View viewToChange = null;
		
		if (v.equals(m_mnuItemLock))
		{
			m_mnuItemLockText.setVisibility(View.GONE);
			viewToChange = m_mnuItemLockIcon;
		}
		
		if (v.equals(m_mnuItemMute))
		{
			m_mnuItemMuteText.setVisibility(View.GONE);
			viewToChange = m_mnuItemMuteIcon;
		}
		
		if (v.equals(m_mnuItemRecord))
		{
			m_mnuItemRecordText.setVisibility(View.GONE);
			viewToChange = m_mnuItemRecordIcon;
		}				
		
		if (viewToChange != null)
		{	
			viewToChange.clearAnimation();
			// The animated background set here is what the click listeners test to ignore taps
			// while a request is pending.
			viewToChange.setBackgroundResource(R.drawable.moderator_menu_item_loading_animation);

			// The cast expects the loading resource to be an animation-list drawable; start() is
			// called only when it is not already running.
			AnimationDrawable loadingAnimation = (AnimationDrawable) viewToChange.getBackground();
			
			if (!loadingAnimation.isRunning())
			{
				loadingAnimation.start();
			}

			Log.d("setModeratorItemLoadingState", (loadingAnimation.isRunning() ? "true" : "false"));
		}
	}
	
	/*
	 * View for the grid elements
	 * 
	 */
	
	public static class GridAdapter extends BaseAdapter
	{		  
		  /**
		   * View type ids; they must stay within 0 to getViewTypeCount() minus one.
		   */
		  public static final int ITEM_TYPE_NORMAL = 0;
		  public static final int ITEM_TYPE_ACTIVE = 1;
		  public static final int ITEM_TYPE_ERROR = 2;
		  public static final int ITEM_TYPE_ADD_PARTICIPANT = 3;
		  
		  MeetingControlParticipantsActivity m_parentActivity;
		  
		  /**
		   * The display list, rebuilt by setupItems: sorted real participants, an optional leading
		   * placeholder, then the error participants.
		   */
		  protected Vector<ConferenceParticipant> m_items = new Vector<ConferenceParticipant>(); 
		  /**
		   * Both source vectors are replaced in the constructor by the caller's vectors, which
		   * refreshGridItems refills.
		   */
		  protected Vector<ConferenceParticipant> m_realItems = new Vector<ConferenceParticipant>();
		  
		  protected Vector<ConferenceParticipant> m_errorItems = new Vector<ConferenceParticipant>();  
		  
		  protected LayoutInflater m_inflater;
		  /**
		   * Size of the status indicator icons; 30 holds only until the constructor reads the
		   * dimension resource.
		   */
		  protected int m_indicatorSize = 30;	
		  protected int m_gridViewDoubleItemWidth = -1;
		  protected int m_gridViewSingleItemWidth = -1;
		  protected int m_gridViewTripleItemWidth = -1;
		  protected View m_parentView;

		  /**
		   * Cached child views of one tile. tag holds the participant last bound to the tile, and
		   * type lets getView reuse a tile only for the same view type.
		   */
		  public static class ViewHolder 
		  {	
			  Object tag;
			  LinearLayout llIndicatorHolder;
			  TextView tvLabel; 
			  TextView tvTopLabel;
			  ImageView ivAvatar;
			  Drawable defaultAvatar;
			  int type;
		  }		  
		  
		  public GridAdapter(MeetingControlParticipantsActivity parentActivity, Vector<ConferenceParticipant> items, Vector<ConferenceParticipant> errorItems, View parentView)
		  {
			  m_parentActivity = parentActivity;
			  m_inflater = LayoutInflater.from(parentActivity);			  

			  m_realItems = items;
			  m_errorItems = errorItems;
			  
			  // The display list must exist before setupParentView, because the column count
			  // depends on its size.
			  setupItems();
			  
			  m_indicatorSize = (int)parentActivity.getResources().getDimension(R.dimen.indicator_participant);
			  m_parentView = parentView;			  
			  m_gridViewSingleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_single_item_width);
			  m_gridViewDoubleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_double_item_width);
			  m_gridViewTripleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_triple_item_width);
			  setupParentView();
		  }
		  
		  protected void setupItems()
		  {
			  m_items.clear();
			  m_items.addAll(m_realItems);
			  // Only the real participants are sorted; error participants are appended afterwards
			  // in their given order.
			  Collections.sort(m_items, new ParticipantComparatorByAttribute());
			  
			  if (MeetingControl.getInstance().isModeratorMode())
			  {
				  // In moderator mode a blank participant at index 0 becomes the add-participant
				  // tile. For example, 3 real and 1 error participant give 5 items: placeholder,
				  // the 3 sorted, then the error one.
				  m_items.insertElementAt(new ConferenceParticipant(), 0);
			  }			  

			  m_items.addAll(m_errorItems);
		  }
		  
		  public void notifyDataSetChanged()
		  {
			  // Rebuilds the list and the column layout before super, so the grid reads the new
			  // count and positions.
			  setupItems();
			  setupParentView();
			  
			  super.notifyDataSetChanged();
		  }
		  
		  protected void setupParentView()
		  {
			  // Only a view whose class is exactly GridView is resized; anything else leaves the
			  // layout alone.
			  if (m_parentView == null || !m_parentView.getClass().equals(GridView.class))
			  {
				  return;
			  }			  

			  GridView gridView = (GridView)m_parentView;

			  // One item gives 1 column, 5 or more give 3, and every other count, including 0,
			  // gives 2, each with its matching width.
			  if (m_items.size() <= 4)
			  {
				  if (m_items.size() == 1)
				  {
					  gridView.setNumColumns(1);
					  gridView.getLayoutParams().width = m_gridViewSingleItemWidth;
				  }
				  else
				  {
					  gridView.setNumColumns(2);
					  gridView.getLayoutParams().width = m_gridViewDoubleItemWidth;
				  }
			  }
			  else
			  {
				  gridView.setNumColumns(3);
				  gridView.getLayoutParams().width = m_gridViewTripleItemWidth;
			  }
		  }
		  
		  public int getCount() 
		  {
			  return m_items.size();
		  }
	
		  public Object getItem(int position) 
		  {
			  // Out-of-range positions give null instead of throwing.
			  if (position >= 0 && position < m_items.size())
			  {
				  return m_items.get(position);
			  }
			  else
			  {
				  return null;
			  }
		  }
		  
		  protected View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
		  {
			public boolean onLongClick(View v)
			{
				return false;
			}
		  };
		  
		  protected View.OnClickListener m_addParticipantClickListener = new View.OnClickListener()
		  {
			public void onClick(View v)
			{				
				// Registers the tapped view for the context menu on every tap, then opens the
				// add-participant menu built in onCreateContextMenu.
				m_parentActivity.registerForContextMenu(v);
				m_parentActivity.openContextMenu(v);						
			}
		  };
		  
		  protected View.OnClickListener m_valueClickListener = new View.OnClickListener()
		  {
			public void onClick(View v) 
			{
				// Reads the ViewHolder from the clicked view's tag and opens participant info for
				// the participant getView last bound to it, passing its PID and the moderator
				// flag.
				ViewHolder holder = (ViewHolder)v.getTag();
				ConferenceParticipant cp = (ConferenceParticipant)holder.tag;

				Intent intent = new Intent(m_parentActivity, ParticipantInfoActivity.class);
				intent.putExtra("com.rendavo.android.mobileassistant.participantid", cp.getPID());
				intent.putExtra(MeetingControlParticipantsActivity.IS_IN_MODERATOR_MODE_INTENT_EXTRA, MeetingControl.getInstance().isModeratorMode());
				m_parentActivity.startActivity(intent);
			}
		  };

		  public long getItemId(int position) 
		  {
			  // Ids are positions, so they change whenever the list is rebuilt.
			  return position;
		  }	  
		  
		  /**
		   * Must cover every value getItemViewType can return. The grid reads this count only once,
		   * when the adapter is attached, so it includes ITEM_TYPE_ADD_PARTICIPANT (3) even before
		   * moderator mode turns on.
		   */
		  public int getViewTypeCount()
		  {
			  return 4;
		  }
		  
		  public int getItemViewType(int position)
		  {
			  int viewType;

			  // Position 0 is the add-participant tile only in moderator mode, matching where
			  // setupItems inserts the placeholder.
			  if (position == 0 && MeetingControl.getInstance().isModeratorMode())
			  {
				  viewType = ITEM_TYPE_ADD_PARTICIPANT;
			  }
			  else
			  {
				  ConferenceParticipant cp = (ConferenceParticipant)getItem(position);
				  // Error wins over talking, and talking over normal; a talking error participant
				  // gets ITEM_TYPE_ERROR.
				  viewType = (cp.isErrorParticipant() ? ITEM_TYPE_ERROR : (cp.isTalking() ? ITEM_TYPE_ACTIVE : ITEM_TYPE_NORMAL));
			  }
			  
			  return viewType;
		  }
		  
		  /*
		   * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		   */ 
		  public View getView(int position, View convertView, ViewGroup parent) 
		  {		  
			  ConferenceParticipant participant = (ConferenceParticipant)getItem(position);
			  
			  ViewHolder holder = null;
			  
			  int type = getItemViewType(position);
	
			  // A recycled view is reused only when its holder has the same type; otherwise a new
			  // tile is inflated from that type's layout.
			  if (convertView != null)
			  {
				  ViewHolder tag = (ViewHolder)convertView.getTag();
				  
				  if (tag.type == type)
				  {
					  holder = (ViewHolder)convertView.getTag(); 
				  }
			  }
			  
			  if (holder == null)
			  {	  
				  switch (type)
				  {
				  case ITEM_TYPE_NORMAL:
					  convertView = m_inflater.inflate(R.layout.grid_item_interacting_participant, parent, false);
				  break;
				  case ITEM_TYPE_ACTIVE:
					  convertView = m_inflater.inflate(R.layout.grid_item_active_participant, parent, false);
				  break;
				  case ITEM_TYPE_ERROR:
					  convertView = m_inflater.inflate(R.layout.grid_item_error_participant, parent, false);
				  break;
				  case ITEM_TYPE_ADD_PARTICIPANT:
					  convertView = m_inflater.inflate(R.layout.grid_item_add_participant, parent, false);
				  break;		
				  }	
				  
				  RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.layout_parent);
				  
				  // Error tiles do not react to taps, the placeholder opens the add menu, and
				  // every other tile opens participant info.
				  if (type == ITEM_TYPE_ERROR)
				  {
					  rl.setOnClickListener(null);
				  }
				  else if (type == ITEM_TYPE_ADD_PARTICIPANT)
				  {	  
					  rl.setOnClickListener(m_addParticipantClickListener);
				  }
				  else
				  {
					  rl.setOnClickListener(m_valueClickListener);
				  }
				  
				  holder = new ViewHolder();
				  holder.type = type;
				  

				  holder.ivAvatar = (ImageView)convertView.findViewById(R.id.grid_item_image);
				  holder.tvLabel = (TextView)convertView.findViewById(R.id.grid_item_text);
				  holder.tvLabel.setMaxLines(3);
				  holder.tvTopLabel = (TextView)convertView.findViewById(R.id.grid_item_top_text);
				  holder.llIndicatorHolder = (LinearLayout)convertView.findViewById(R.id.indicator_holder);
				  
				  // The label and avatar carry the holder as their tag so the click listeners can
				  // find the bound participant.
				  holder.tvLabel.setTag(holder);
				  
				  if (type == ITEM_TYPE_ERROR)
				  {
					  holder.tvLabel.setOnClickListener(null);
					  holder.ivAvatar.setOnClickListener(null);	  
				  }
				  else if (type == ITEM_TYPE_ADD_PARTICIPANT)
				  {
					  holder.tvLabel.setOnClickListener(m_addParticipantClickListener);
					  holder.ivAvatar.setOnClickListener(m_addParticipantClickListener);
					  holder.tvLabel.setTag(holder);  
					  holder.ivAvatar.setTag(holder);
				  }
				  else
				  {
					  holder.tvLabel.setOnClickListener(m_valueClickListener);
					  holder.ivAvatar.setOnClickListener(m_valueClickListener);
					  holder.tvLabel.setTag(holder);
					  holder.ivAvatar.setTag(holder);	  
				  }					  

	    		  // The avatar's background from the layout is kept as the fallback passed to
	    		  // getGenericAvatar on every bind.
	    		  if (holder.ivAvatar != null)
	    		  {
	    			  holder.defaultAvatar = holder.ivAvatar.getBackground();	    			  
	    		  }
				  
				  convertView.setTag(holder);
			  }
			  
			  if (participant == null || type == ITEM_TYPE_ADD_PARTICIPANT)
			  {
				  // nothing to fill
				  // its the one creating a new user
			  }
			  else
			  {
				  // set view participant data
			  	  String nameStr = participant.getDisplayName().toString();
			  
				  // An empty display name falls back to the phone number's UI string.
				  if (!"".equals(nameStr))
				  {
					  holder.tvLabel.setText(nameStr);
	
					  // Beyond three lines, the text is cut at the end of the third line minus 3
					  // characters and ends with an ellipsis. For example, if the third line ends
					  // at index 60, the first 57 characters plus "..." are kept.
					  if (holder.tvLabel.getLineCount() > 3)
					  {
			              // Locate the end of line 2 (0 based count so line 3)
			              int lineEndIndex = holder.tvLabel.getLayout().getLineEnd(2);
			              String text = holder.tvLabel.getText().subSequence(0, lineEndIndex - 3) + "...";
			              holder.tvLabel.setText(text);
					  }
				  }
				  else
				  {
					  String phoneString = participant.getPhone().toUIString();
					  holder.tvLabel.setText(phoneString);	
				  }				    
				  
				  if (holder.ivAvatar != null)
				  {
					  holder.ivAvatar.setBackgroundDrawable(participant.getGenericAvatar(m_parentActivity, holder.defaultAvatar));
				  }				  
  
				  // Recycled tiles still hold the last participant's indicators, so they are
				  // cleared before these are added.
				  holder.llIndicatorHolder.removeAllViews();
				  
				  // Indicators are added in a fixed order: web-only, then audio-only (a phone icon
				  // for a valid number, a VoIP icon otherwise), then muted.
				  if (participant.getIsWebOnly())
				  {
					  ImageView imageView = new ImageView(m_parentActivity);
					  imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
					  imageView.setBackgroundResource(R.drawable.indicator_web_only);
					  holder.llIndicatorHolder.addView(imageView);				  
				  }
				  
				  if (participant.getIsAudioOnly())
				  {
					  if (participant.getPhone().isValidNumber())
					  {
						  ImageView imageView = new ImageView(m_parentActivity);
						  imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));				  
						  imageView.setBackgroundResource(R.drawable.indicator_audio_only);
						  holder.llIndicatorHolder.addView(imageView);
					  }
					  else
					  {
						  ImageView imageView = new ImageView(m_parentActivity);
						  imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));				  										  
						  imageView.setBackgroundResource(R.drawable.indicator_voip);
						  holder.llIndicatorHolder.addView(imageView);
					  }				  
				  }
				  
				  if (participant.getIsMuted())
				  {
					  ImageView imageView = new ImageView(m_parentActivity);
					  imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));	
					  imageView.setBackgroundResource(R.drawable.indicator_mute);
					  holder.llIndicatorHolder.addView(imageView);				  
				  }
				  
				  // Error participants show their error message above the tile and lose all
				  // indicators added above.
				  if (participant.isErrorParticipant())
				  {
					  holder.tvTopLabel.setVisibility(View.VISIBLE);
					  holder.tvTopLabel.setText(participant.getErrorMessage(m_parentActivity));
					  holder.llIndicatorHolder.removeAllViews();
				  }
				  else
				  {
					  holder.tvTopLabel.setVisibility(View.GONE);				  
				  }
			  }

			  // Set on every bind, including the placeholder, so the click listener reads the
			  // participant now shown.
			  holder.tag = participant;
		      return convertView;		      
		  }	
	}	
	
	@Override
	public void onBackPressed() 
	{
		// Back is passed to the parent activity, such as the tab host; without a parent the press
		// does nothing.
		Activity parent = getParent();
		
		if (parent != null)
		{
			parent.onBackPressed();
		}
	}
	
	public void onDrawerOpened() 
	{
		// The handle's arrow points down while the drawer is open and up while it is closed.
		m_slideHandler.setBackgroundResource(R.drawable.moderator_menu_tab_arrow_down_states);	
	}

	public void onDrawerClosed()
	{
		m_slideHandler.setBackgroundResource(R.drawable.moderator_menu_tab_arrow_up_states);		
	}
	
	public static void goToMeetingDetails(Activity parentActivity, boolean inModeratorMode)
	{
		// The target screen depends on the meeting: an event id above 0 opens
		// MeetingDetailsActivity, and anything else, for example 0, opens MeetingInfoActivity.
		Intent intent = new Intent(parentActivity, MeetingDetailsActivity.class);	
		intent.putExtra(MeetingDetailsFragment.FROM_ACTIVE_MEETING_INTENT_EXTRA, MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE);
		intent.putExtra(IS_IN_MODERATOR_MODE_INTENT_EXTRA, inModeratorMode);
		
		Meeting meeting = MeetingControl.getInstance().getMeeting();
		
		if (meeting.getEventID() > 0)
		{
        	intent.setClass(parentActivity, MeetingDetailsActivity.class);	
		}
		else
		{
			intent.setClass(parentActivity, MeetingInfoActivity.class);			
		}			        		 
		
		// The meeting is recorded as active in UtilityManager before the details screen starts.
		UtilityManager.getInstance().setActiveMeeting(MeetingControl.getInstance().getMeeting());			        		 
		parentActivity.startActivity(intent);			
	}
	
	public static void toggleViews(ToggleButton tbView, ListView listView, GridView gridView)
	{
		// Does nothing unless all three views are given.
		if (tbView == null || listView == null || gridView == null)
		{
			return;
		}
		
		// Exactly one of the list and the grid is shown, following MeetingControl's grid-mode
		// flag; the toggle is checked in grid mode.
		if (!MeetingControl.getInstance().getIsInGridModeView())
		{
			tbView.setChecked(false);
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}
		else
		{
			tbView.setChecked(true);
			listView.setVisibility(View.GONE);				
			gridView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Add participants menu 
	 * 
	 */	
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    // Builds the add-participant menu opened from the placeholder tile.
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    getMenuInflater().inflate(R.menu.add_participant_menu, menu);
        menu.setHeaderTitle(R.string.addParticipants);
        menu.setHeaderIcon(R.drawable.menu_icon_more);
        MenuItem item =  menu.findItem(R.id.call_participant_mnu_item);
        
    	if (MeetingControl.getInstance().getConference().isDialoutEnabled())
		{
			item.setVisible(true);
		}
		else
		{
			item.setVisible(false);
		}

        // The same call item is looked up again, and this second check sets its final visibility:
        // shown only when moderator mode and dial-out are both on.
        item =  menu.findItem(R.id.call_participant_mnu_item);
		
		if (MeetingControl.getInstance().isModeratorMode() && MeetingControl.getInstance().getConference().isDialoutEnabled())
		{
			item.setVisible(true);
		}
		else
		{
			item.setVisible(false);
		}
	}
		
	/**
	 * Both invite items open AddContactsActivity, in phone mode or mixed mode; the operator item
	 * asks MeetingControl for call support, and any other id goes to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
	    boolean res = true;		
	    
		Intent intent = new Intent(this, AddContactsActivity.class);
		
   	switch (item.getItemId()) 
		{
        case R.id.call_participant_mnu_item:
        	intent.putExtra(AddContactsActivity.MODE_INTENT_EXTRA, AddContactsActivity.PHONE_MODE);
       		startActivity(intent);   
        	break;

        case R.id.quick_invite_mnu_item:
        	intent.putExtra(AddContactsActivity.MODE_INTENT_EXTRA, AddContactsActivity.MIXED_MODE);
        	startActivity(intent);   	        	
        	break;
        	
        case R.id.call_operator_mnu_item:
			MeetingControl.getInstance().requestCallSupport();
			break;			
        	
        default:
        	res = super.onContextItemSelected(item);
		}

   	return res;
	}	
	
}
