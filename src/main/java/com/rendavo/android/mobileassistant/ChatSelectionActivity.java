/*
 * Lets the user pick meeting participants for a private chat, then opens an existing room or asks
 * for a new one. onCreate seeds the shared TreeSet m_selectedItems with the local participant's
 * PID and gives the same set to ChatListAdapter, whose row listeners add and remove PIDs while the
 * done listener reads the set. The static m_allSelected flag is written both by the adapter's
 * select-all row and by the activity, and it decides whether done reuses the main room. Each room
 * that is found is passed to m_roomlistener, which starts ChatActivity. Broadcast receivers and
 * the status bar adapter are attached in onResume and detached in onPause, and conference-end or
 * chat-permission changes finish the screen.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ChatManager;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.communication.ChatRoomCreationHandler;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class ChatSelectionActivity extends PassProtectedActivity
{
	/**
	 * Static so the static nested ChatListAdapter can set it from its select-all row and clear it
	 * on deselection.
	 */
	private static boolean m_allSelected = false;
	/**
	 * Extra key under which the chosen room ID is handed to ChatActivity.
	 */
	public static final String CHAT_ROOMID_EXTRA = "com.rendavo.android.mobilemeet.chat_roomid_extra";
	/**
	 * Extra put with value 1 when cancel returns to TabsMeetingControlActivity.
	 */
	public static final String CHAT_CANCEL_EXTRA = "com.rendavo.android.mobilemeet.chat_cancel_extra";
	
	private ListView m_listView;
	private TextView m_tvStatusBar;
	
	private ChatListAdapter m_adapter;
	private StatusBarAdapter m_statusAdapter;
	
	/**
	 * The done listener calls this directly for rooms it finds locally, and a
	 * ChatRoomCreationHandler calls it after a creation request; both paths end this activity.
	 */
	private final ChatRoomCreationHandler.IChatRoomCreationListener m_roomlistener = new ChatRoomCreationHandler.IChatRoomCreationListener()
	{

		@Override
		public void onRoomCreatedSuccess(String newRoomId)
		{
			Intent intent = new Intent(ChatSelectionActivity.this, ChatActivity.class);
			
			intent.putExtra(CHAT_ROOMID_EXTRA, newRoomId);
			
			startActivity(intent);
			// Finishing removes the selection screen from the back stack, so leaving ChatActivity
			// does not return here.
			finish();
			
		}
		
		@Override
		public void onRoomCreatedFailed()
		{
			finish();
		}
	};
	
	/**
	 * Set only when a creation request is sent with a listener; onPause cancels it.
	 */
	private ChatRoomCreationHandler m_roomhandler = null;
	


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_control_new_chat);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		((TextView) findViewById(R.id.header_title_textview)).setText(R.string.chat);
		
		// Set up the done and cancel buttons
		ImageButton btn = (ImageButton) findViewById(R.id.btn_header_done);
		btn.setOnClickListener(m_doneClickListener);
		btn = (ImageButton) findViewById(R.id.btn_header_cancel);
		btn.setOnClickListener(m_cancelClickListener);
		
		m_listView = (ListView) findViewById(R.id.conversation_list);
		// The flag is static and may still be true from an earlier instance, so each new screen
		// starts with it cleared.
		m_allSelected = false;
		
		// Add yourself to the selected items list
		ConferenceParticipant localParticipant =
			MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
		// If there is no local participant the selection starts empty, and done later takes the
		// branch that sends the request without a listener and just finishes.
		if (localParticipant != null)
			m_selectedItems.add(localParticipant.getPID());
		
		
		// Populate the list with the available items.
		m_adapter = new ChatListAdapter(this, m_selectedItems);
		// The adapter holds the same TreeSet instance, so checkbox clicks change exactly the set
		// the done listener reads.
		m_listView.setAdapter(m_adapter);
		
		// make status bar scroll
		m_tvStatusBar = (TextView) this.findViewById(R.id.status_bar_text);
		m_tvStatusBar.setShadowLayer(0.1f, 0.1f, 1.0f, 0xFFFFFFFF);
		m_tvStatusBar.setHorizontallyScrolling(true);
		m_tvStatusBar.setEllipsize(TextUtils.TruncateAt.END);
		
		// The adapter pushes text through m_statusBarListener between start in onResume and stop
		// in onPause.
		m_statusAdapter = new StatusBarAdapter(m_statusBarListener);
	}
	
	private View.OnClickListener m_doneClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// At least two PIDs are needed; with only the local participant selected, done does
			// nothing. Example: local plus one other gives size 2 and proceeds.
			if (m_selectedItems.size() > 1)
			{
				// The list keeps the TreeSet's sorted PID order.
				ArrayList<String> list = new ArrayList<String>(m_selectedItems);
				
				// This flag is static, so it survives across instances. It is cleared on create,
				// whenever a participant is deselected, and when the main room is found here.
				if (m_allSelected)
				{
					// Return the main conference's room ID
					ConferenceRoom croom =
						MeetingControl.getInstance().getParticipantManager().getMainRoom();
					// With no main room the flag stays set and the code falls through to the
					// matching-room search.
					if (croom != null)
					{
						m_roomlistener.onRoomCreatedSuccess(croom.getRoomID());
						m_allSelected = false;
						return;
					}
				}
				
				// search for an existing room containing only
				// the selected members
				ConferenceRoom croom =
					MeetingControl.getInstance().getParticipantManager().getChatRoomMatching(list);
				
				// A room whose members match the selection is reused without any server request.
				if (croom != null)
				{
					m_roomlistener.onRoomCreatedSuccess(croom.getRoomID());
				}
				else
				{
					ConferenceParticipant localParticipant =
						MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
					// The handler is attached only when the local participant is among the
					// selected; its callback opens ChatActivity once the room exists, and both
					// buttons are disabled so no second request can be sent while waiting.
					if (localParticipant != null && m_selectedItems.contains(localParticipant.getPID()))
					{
						// a new room should be created
						m_roomhandler = new ChatRoomCreationHandler(m_roomlistener);
						MeetingControl.getInstance().requestCreateChatRoom("private chat room", list, m_roomhandler);
						((ImageButton) findViewById(R.id.btn_header_done)).setEnabled(false);
						((ImageButton) findViewById(R.id.btn_header_cancel)).setEnabled(false);
					}
					else {
						// Without a listener nothing opens the new room; the screen disables its
						// buttons and closes right after sending the request.
						MeetingControl.getInstance().requestCreateChatRoom("private chat room", list, null);
						((ImageButton) findViewById(R.id.btn_header_done)).setEnabled(false);
						((ImageButton) findViewById(R.id.btn_header_cancel)).setEnabled(false);
						ChatSelectionActivity.this.finish();
					}
				}
				
			}
		}
	};
	
	private View.OnClickListener m_cancelClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(ChatSelectionActivity.this, TabsMeetingControlActivity.class);
			// CLEAR_TOP brings an existing TabsMeetingControlActivity forward and removes the
			// activities above it, including this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(CHAT_CANCEL_EXTRA, 1);
			startActivity(intent);
			finish();
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Each register method unregisters first, so repeated resumes do not add the same receiver
		// twice.
		registerForConferenceEndNotification();
		registerForNotifications();
		m_statusAdapter.start(this);
		// Checked after registering, so a conference that ended while this screen was paused still
		// closes it.
		checkIfConferenceEnded();
	}
	
	@Override
	public void onPause()
	{
		unregisterForConferenceEndNotification();
		unregisterForNotifications();
		m_statusAdapter.stop(this);
		// A pending creation request's handler is cancelled whenever the screen leaves the
		// foreground.
		if (m_roomhandler != null)
			m_roomhandler.cancel();
		super.onPause();
	}
	

	
	/**
	 * Field initializers run during construction, so this set exists before onCreate uses it
	 * despite being declared below.
	 */
	private TreeSet<String> m_selectedItems = new TreeSet<String>();
	
	/**
	 * Flattens sectioned participants into list rows: row 0 is select-all, then each section
	 * contributes a header row followed by its participants.
	 */
	private static class ChatListAdapter extends BaseAdapter
	{

		/**
		 * Section header to participants in that section, rebuilt by updateData.
		 */
		private Map<String, List<ConferenceParticipant>> m_items = new HashMap<String, List<ConferenceParticipant>>();
		/**
		 * Section order; getCount and getItem both walk this list, so every key must also be in
		 * m_items.
		 */
		private List<String> m_headers = new ArrayList<String>();
		private LayoutInflater m_Inflater;
		
		/**
		 * Row view types; getViewTypeCount returns 4, so they must stay in the range 0 to 3.
		 */
		public static final int HEADER = 0;
		public static final int SELECT_ALL = 1; 
		public static final int AVAILABLE = 2;
		public static final int UNAVAILABLE = 3;
		
		private Activity m_parentActivity;
		private TreeSet<String> m_selectedItems;
		

		/**
		 * Returning false leaves the long press unconsumed.
		 */
		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return false;
			}
		};

		public ChatListAdapter(Activity parent,
			TreeSet<String> selectedItems)
		{
			m_parentActivity = parent;
			m_selectedItems = selectedItems;
			m_Inflater = LayoutInflater.from(m_parentActivity);
			updateData();
		}


		/**
		 * Every refresh, including those from the broadcast receiver and the select-all row,
		 * reloads participants before the list redraws.
		 */
		@Override
		public void notifyDataSetChanged()
		{
			// Reset the source of the items
			updateData();
			
			// notify
			super.notifyDataSetChanged();
		}


		private void updateData()
		{
			// The participant list is then narrowed by the session's chat permission level.
			Vector<ConferenceParticipant> items = MeetingControl.getInstance().getParticipantManager().getParticipantsMatchingConditions(MeetingControl.getInstance().isModeratorMode(), true, ConferenceParticipant.ConnectionType.None);
			// I am restricting the participants that can be selected by the chat permissions
			
			switch(MeetingControl.getInstance().getChatManager().getSessionChatPermissionLevel())
			{
				// Example: if the local participant is in the moderator room every participant is
				// kept; otherwise only moderator room members are. With no moderator room the list
				// becomes empty.
				case Moderator:
					// Keep only moderator room members, unless the local participant is in the moderator room
					ConferenceRoom modroom = MeetingControl.getInstance().getParticipantManager().getModeratorRoom();
					ConferenceParticipant localParticipant =
						MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
					Vector<ConferenceParticipant> newitems = new Vector<ConferenceParticipant>();
					for(ConferenceParticipant p : items)
					{
						if (modroom != null) {
							if (modroom.hasMember(localParticipant) ||
									modroom.hasMember(p))
								newitems.add(p);
						}
					}
					items = newitems;
					break;
					
				// With no chat permission no participant is listed and getCount returns 1, the
				// select-all row alone.
				case None:
					items = new Vector<ConferenceParticipant>();
					break;
					
				// Any other level keeps the full list.
				default:
					break;
			}
			
			m_items = ChatManager.sortParticipants(items);
			m_headers = ChatManager.sortParticipantKeys(m_items);
		}


		/**
		 * Linear scan comparing PIDs across all sections; select-all uses it to skip participants
		 * not shown in the list.
		 */
		private boolean isListed(ConferenceParticipant p)
		{
			for (List<ConferenceParticipant> section : m_items.values())
				for (ConferenceParticipant q : section)
					if (q.getPID().equals(p.getPID()))
						return true;
			return false;
		}

		/**
		 * Stored as the row's tag; type lets getView detect a recycled view of a different row
		 * type.
		 */
		static class ViewHolder
		{
			int type;
			Object tag;
			TextView tvName;
			TextView tvWarning;
			ImageView ivConnection;
			CheckBox cbSelector;
			ImageView ivAvatar;
		}
		
		/**
		 * Row click flips the checkbox and the set together; a deselection also clears
		 * m_allSelected so done will not jump to the main room.
		 */
		private View.OnClickListener m_participantClickListener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ViewHolder holder = (ViewHolder) v.getTag();
				ConferenceParticipant theParticipant = (ConferenceParticipant) holder.tag;
				if (holder.cbSelector != null)
				{
					if (holder.cbSelector.isChecked()) {
						m_selectedItems.remove(theParticipant.getPID());
						m_allSelected = false;
						holder.cbSelector.setChecked(false);
					}
					else
					{
						m_selectedItems.add(theParticipant.getPID());
						holder.cbSelector.setChecked(true);
					}
				}
			}
		};
				
		/**
		 * CheckBox toggles itself before its click listener runs, so isChecked here already
		 * reports the new state.
		 */
		private View.OnClickListener m_checkBoxClickListener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ViewHolder holder = (ViewHolder) v.getTag();
				ConferenceParticipant theParticipant = (ConferenceParticipant) holder.tag;
				if (holder.cbSelector != null)
				{
					if (holder.cbSelector.isChecked())
						m_selectedItems.add(theParticipant.getPID());
					else
					{
						m_selectedItems.remove(theParticipant.getPID());
						m_allSelected = false;
					}
				}
			}
		};
		
		/**
		 * Adds every chat-capable listed member of the main and waiting rooms but removes nothing,
		 * then refreshes so the checkboxes show the new selection.
		 */
		private View.OnClickListener m_chatAllClickListener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				m_allSelected = true;
				for (ConferenceParticipant p : MeetingControl.getInstance().getParticipantManager().getMainRoom().getMembers())
					if (p.canChat() && isListed(p))
						m_selectedItems.add(p.getPID());

				for (ConferenceParticipant p : MeetingControl.getInstance().getParticipantManager().getWaitingRoom().getMembers())
					if (p.canChat() && isListed(p))
						m_selectedItems.add(p.getPID());

				notifyDataSetChanged();
			}
		};
		
		@Override
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Object item = getItem(position);
			int type = getItemViewType(position);
			
			ViewHolder holder = null;
			
			// A new view is inflated when nothing is recycled or the recycled view was built for
			// another row type.
			if (convertView == null || ((ViewHolder)convertView.getTag()).type != type)
			{
				holder= new ViewHolder();
				holder.type = type;
				switch(type)
				{
					case HEADER:
					{
						convertView = m_Inflater.inflate(
								R.layout.list_item_simple_header, parent, false);
						
						holder.tvName = (TextView)convertView.findViewById(R.id.label_left);
						
					}
					break;
					case AVAILABLE:
					{
						convertView = m_Inflater.inflate(
							R.layout.list_item_participant_selection, parent,
							false);
						RelativeLayout rlSwipe = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
						holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
						holder.cbSelector = (CheckBox) convertView.findViewById(R.id.checkbox_right);
						holder.ivAvatar = (ImageView) convertView.findViewById(R.id.account_avatar);
						
						
						rlSwipe.setOnClickListener(m_participantClickListener);
						holder.cbSelector.setOnClickListener(m_checkBoxClickListener);
						// The checkbox gets the holder as its tag so its click listener can find
						// the participant.
						holder.cbSelector.setTag(holder);
						rlSwipe.setOnLongClickListener(m_listenerLong);
						
					}
					break;
					case SELECT_ALL:
					{
						convertView = m_Inflater.inflate(
							R.layout.list_item_participant_select_all, parent,
							false);
						RelativeLayout rlSwipe = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
						holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
						rlSwipe.setOnClickListener(m_chatAllClickListener);
						rlSwipe.setOnLongClickListener(m_listenerLong);
						
					}
					break;
					// Unavailable rows get no checkbox and no click listener, so they cannot be
					// selected.
					case UNAVAILABLE:
					{
						convertView = m_Inflater.inflate(
						R.layout.list_item_participant_selection_invalid, parent,
						false);
						RelativeLayout rlSwipe = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
						holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
						holder.ivConnection = (ImageView) convertView.findViewById(R.id.connection_indicator);
						holder.ivAvatar = (ImageView) convertView.findViewById(R.id.account_avatar);
					}
					break;
				}
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Set on every bind so a recycled row's listeners act on the participant now shown.
			holder.tag = item;
			
			// SELECT_ALL has no case below, so its text is whatever the layout provides.
			if (item != null && holder != null)
			{	
				switch(type)
				{
					case HEADER:
					{
						String itemString = (String) item;
						holder.tvName.setText(itemString);
					}
					break;
					case AVAILABLE:
					{
						final ConferenceParticipant theParticipant = (ConferenceParticipant) item;
						Bitmap img = theParticipant.getImage();
						
						// The checked state is read from the set on each bind, so recycled rows
						// never carry another participant's state.
						boolean isSelected = m_selectedItems.contains(theParticipant.getPID());
						
						holder.tvName.setText(theParticipant.getDisplayName().toString());

						holder.cbSelector.setChecked(isSelected);
						if (null != img)
							holder.ivAvatar.setImageBitmap(img);
						else
							holder.ivAvatar.setImageResource(R.drawable.avatar_generic_44px);
							
					}
					break;
					case UNAVAILABLE:
					{
						final ConferenceParticipant theParticipant = (ConferenceParticipant) item;
						Bitmap img = theParticipant.getImage();
						
						holder.tvName.setText(theParticipant.getDisplayName().toString());

						if (null != img)
							holder.ivAvatar.setImageBitmap(img);
						else
							holder.ivAvatar.setImageResource(R.drawable.avatar_generic_44px);
							
					}
					break;
				}
			}
			
			return convertView;
			
		}

		/**
		 * Row 0 is always select-all, String items are headers, participants on Web or Both
		 * connections are AVAILABLE, all others UNAVAILABLE.
		 */
		@Override
		public int getItemViewType(int position)
		{
			// hack to put the select all at the top
			if (position == 0)
				return SELECT_ALL;
			
			Object item = getItem(position);
			if (item instanceof String)
				return HEADER;
			else 
			{
				ConferenceParticipant participant = (ConferenceParticipant) item;
				if ((participant.getConnectionType() == ConferenceParticipant.ConnectionType.Web)
					|| (participant.getConnectionType() == ConferenceParticipant.ConnectionType.Both))
					return AVAILABLE;
				else
					return UNAVAILABLE;
			}
		}

		/**
		 * Example: section A with 2 participants and B with 3 gives 1 + (1+2) + (1+3) = 8.
		 */
		@Override
		public int getCount()
		{
			// Important to be sure to leave room for the "select all" at position 0.
			int count = 1;
			
			Iterator<String> it = m_headers.iterator();
			while(it.hasNext())
			{
				count += 1;		// Add in the header
				count += m_items.get(it.next()).size();
			}
			
			return count;
		}

		/**
		 * Example with sections A (2) and B (3): position 3 becomes 2, which is below A's size 3,
		 * so it returns A's second participant; position 4 becomes 3, drops to 0 past A, and
		 * returns header B.
		 */
		@Override
		public Object getItem(int position)
		{
			// hack for select all
			if (position == 0)
				return "Select All Participants";
			
			position -= 1;
			
			Iterator<String> it = m_headers.iterator();
			while(it.hasNext())
			{
				String key = it.next();
				List<ConferenceParticipant> value = m_items.get(key);
				
				int sectionSize = 1 + value.size();
				
				if (position == 0)
				{
					 return key;
				}
				else if (position < sectionSize)
				{
					return value.get(position - 1);
				}
				else
				{
					position -= sectionSize;
				}
			}
			
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// The position is used as the ID, so IDs are not stable when the data changes.
			return position;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 4;
		}
		
	}
	
	private void registerForNotifications()
	{
		this.unregisterForNotifications();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
		filter.addAction("com.rendavo.android.mobileassistant.chat_changed");
		
		LocalBroadcastManager.getInstance(this).registerReceiver(m_onParticipantUpdateListener, filter);
	}
	
	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver( m_onParticipantUpdateListener);
	}
	
	private final BroadcastReceiver m_onParticipantUpdateListener = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (action.equals("com.rendavo.android.mobileassistant.participants_changed"))
			{
				// Goes through the overridden notifyDataSetChanged, which reloads participants
				// first.
				m_adapter.notifyDataSetChanged();
			}
			else if (action.equals("com.rendavo.android.mobileassistant.chat_changed"))
			{
                // Losing chat permission mid-selection closes the screen.
                if (MeetingControl.getInstance().getChatManager().getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None)
                {
     				ChatSelectionActivity.this.finish();
    				return;
                }
        	}
		}
	};
	
	private final StatusBarAdapter.StatusBarListener m_statusBarListener = new StatusBarAdapter.StatusBarListener() {
		
		@Override
		public void updateStatusBar(String status) {
			// Text arriving before the view is found, or null text, is ignored.
			if (m_tvStatusBar != null && status != null) {
				m_tvStatusBar.setText(status);
			}
		}
	};
	
	private final BroadcastReceiver m_conferenceEndListener = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (action.equals("com.rendavo.android.mobileassistant.conference_ended"))
			{
				ChatSelectionActivity.this.finish();
			}
		}
	};
	
	private void registerForConferenceEndNotification()
	{
		this.unregisterForConferenceEndNotification();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
		
		LocalBroadcastManager.getInstance(this).registerReceiver(m_conferenceEndListener, filter);
	}
	
	private void unregisterForConferenceEndNotification()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver( m_conferenceEndListener);
	}
	
	/**
	 * Ends the screen when there is no active meeting or communication is inactive; onResume runs
	 * this check.
	 */
	private void checkIfConferenceEnded()
	{
		// If the conference has ended, then finish this activity.
		
		boolean inMeeting = MeetingControl.getInstance().hasActiveMeeting();
		boolean isInSession = MeetingControl.getInstance().isCommunicationActive(null);
		
		if ((!inMeeting) || (!isInSession))
		{
			// The receiver is dropped before finishing; onPause will unregister it again during
			// teardown.
			this.unregisterForConferenceEndNotification();
			ChatSelectionActivity.this.finish();
		}
	}
}
