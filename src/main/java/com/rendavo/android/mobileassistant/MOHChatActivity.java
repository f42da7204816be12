/*
 * Shows the messages of one chat room and, when MeetingControl reports moderator mode at creation,
 * a bar for sending new ones. The room ID arrives as an intent extra and goes to ChatListAdapter,
 * which renders the chat manager's message list with separate layouts for read and unread entries.
 * Sending goes through MeetingControl and does not touch the list. A local chat_changed broadcast
 * refreshes the list and scrolls to its last row. The receiver is registered only between onResume
 * and onPause, and onPause marks the room's messages read.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.communication.ChatHandler;
import com.rendavo.android.mobilemeet.R;

import java.util.Date;
import java.util.List;

public class MOHChatActivity extends PassProtectedActivity {
	
	/**
	 * Intent extra naming the room; onCreate reads it once, and the same ID feeds both the adapter
	 * and the markRoomMessagesRead call in onPause.
	 */
	public static final String CHAT_ROOMID_EXTRA = "com.rendavo.android.mobilemeet.chat_roomid_extra";
	
	private ListView m_listView;
	private EditText m_etMessage;
	private ImageButton m_btSend;
	private ChatListAdapter m_adapter;
	private LinearLayout m_chatBar = null;
	
	private View.OnClickListener m_onSendListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Empty input is ignored; a non-empty message goes to requestSendMOHChatMessage and
			// the box is cleared only after that call returns. Nothing here refreshes the list;
			// the chat_changed receiver does that.
			String message = m_etMessage.getText().toString();
			if(message != null && message.length() > 0) {
				MeetingControl.getInstance().requestSendMOHChatMessage(message);
				m_etMessage.setText("");
			}						
		}
	};
	
	private TextView.OnEditorActionListener m_ChatBoxListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			return false;
		}
	};
	
	private String m_chatRoomID = null;
	/**
	 * Read once in onCreate; onResume uses it to decide whether the chat bar stays visible.
	 */
	private boolean m_isModeratorMode = false;
	
	/**
	 * Unread messages get their own layout; declaring two view types lets the ListView keep
	 * recycled rows separated by type.
	 */
	private static class ChatListAdapter extends BaseAdapter
	{		
		/**
		 * These values double as view-type indices, which the adapter contract requires to be
		 * below getViewTypeCount, here 2.
		 */
		public static final int READ = 0;
		public static final int UNREAD = 1;
		
		static class ViewHolder {
			TextView tvName;
			TextView tvTimeStamp;
			TextView tvMessage;
			
			/**
			 * The view type this holder's row was inflated for, compared before a recycled row is
			 * reused.
			 */
			int type;
	    	Object tag;
		}
		
		private LayoutInflater m_Inflater;
		private Activity m_parentActivity;
		private List<ChatHandler.ChatMessage> m_items;
		private String m_roomID = null;
		
		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		};	  
		
		private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		};
		
		private View.OnClickListener m_actionClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		};

		public ChatListAdapter(Activity parentActivity, String roomID) {
			m_roomID = roomID;
			m_parentActivity = parentActivity;
			m_Inflater = LayoutInflater.from(m_parentActivity);
			// The list is fetched once and kept; getCount and getItem read this same reference on
			// every refresh.
			m_items = MeetingControl.getInstance().getChatManager().getMessages(m_roomID);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;			 
			int type = getItemViewType(position);
			 
			ParticipantManager pmgr = MeetingControl.getInstance().getParticipantManager();
			Object current = getItem(position);
			 
			// A recycled row is reused only if its holder was built for the same type. For
			// example, an unread message whose offered row is of type READ gets a freshly inflated
			// list_item_chat_entry_new row.
			if(convertView != null && ((ViewHolder)convertView.getTag()).type == type) {
				holder = (ViewHolder)convertView.getTag();
			}
			else {
				holder = new ViewHolder();
				holder.type = type;

				switch(type) {
					case READ:
						{
		    				convertView = m_Inflater.inflate(R.layout.list_item_chat_entry, parent, false);
		    				LinearLayout llRow = (LinearLayout)convertView.findViewById(R.id.parent_layout);
					         
		    				holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
		    				holder.tvTimeStamp = (TextView)convertView.findViewById(R.id.label_time);
		    				holder.tvMessage = (TextView)convertView.findViewById(R.id.label_message);
		    				
		    				llRow.setOnClickListener(m_valueClickListener);
		    				llRow.setOnLongClickListener(m_listenerLong);					         
						}
						break;				        
						case UNREAD:
						{
		    				convertView = m_Inflater.inflate(R.layout.list_item_chat_entry_new, parent, false);
		    				LinearLayout llRow = (LinearLayout)convertView.findViewById(R.id.parent_layout);
					         
		    				holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
		    				holder.tvTimeStamp = (TextView)convertView.findViewById(R.id.label_time);		    				
		    				holder.tvMessage = (TextView)convertView.findViewById(R.id.label_message);
		    				
		    				llRow.setOnClickListener(m_valueClickListener);
		    				llRow.setOnLongClickListener(m_listenerLong);					         
						}
		    			break;
					}
					// Storing the holder as the tag is what lets the reuse check above find it on
					// the next bind.
					convertView.setTag(holder);
			}   	
			
			holder.tag = current;

			if(current != null && holder != null) {
				ChatHandler.ChatMessage message = (ChatHandler.ChatMessage)current;
				Date d = new Date(message.getTimeStamp());
				
				// Sender lookup by source ID; when no participant matches, the name falls back to
				// the moderator string.
				ConferenceParticipant part = pmgr.getParticipant(message.getSourceID());
				
				if(holder.tvName != null) {
					if(part!= null)
						holder.tvName.setText(part.getDisplayName().toString());
					else
						holder.tvName.setText(R.string.moderator);
				}
				// The time label is set to empty text on every bind.
				if(holder.tvTimeStamp != null) 
					holder.tvTimeStamp.setText(""); 
				
				if(holder.tvMessage != null) {
					holder.tvMessage.setText(message.getMessage());
				}			
			}
			return convertView;
		}
		
		
		@Override
		public int getItemViewType(int position) {
			ChatHandler.ChatMessage item = (ChatHandler.ChatMessage)getItem(position);
			// Messages default to UNREAD and only hasBeenRead() switches them to READ, so a row's
			// layout follows the read flag at the moment it is bound.
			int type = UNREAD;
			if(item.hasBeenRead())
				type = READ;
			
			return type;
		}

		@Override
		public int getCount()
		{
			return m_items.size();
		}

		@Override
		public Object getItem(int position)
		{
			// A position past the end yields null instead of an index exception.
			if(position < m_items.size())
				return m_items.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			// IDs are plain positions, so they are not stable when messages are inserted.
			return position;
		}
		
		@Override
	    public int getViewTypeCount() {
	        return 2;
	    }
	}
	
	private final BroadcastReceiver m_onChatUpdateListener = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		        
		    // Only chat_changed triggers a refresh; the list then scrolls to its last row.
		    if (action.equals("com.rendavo.android.mobileassistant.chat_changed")){
		    	m_adapter.notifyDataSetChanged();
		    	m_listView.setSelection(m_adapter.getCount() -1);   	 
		    }
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_chat);
		
		m_chatRoomID = getIntent().getStringExtra(CHAT_ROOMID_EXTRA);

		m_etMessage = (EditText)findViewById(R.id.chat_text);
		m_etMessage.setOnEditorActionListener(m_ChatBoxListener);
		m_btSend = (ImageButton)findViewById(R.id.button_send);
		m_btSend.setOnClickListener(m_onSendListener);
		
		m_listView = (ListView)findViewById(R.id.conversation_list);
		
		m_adapter = new ChatListAdapter(this, m_chatRoomID);
		m_listView.setAdapter(m_adapter);

		m_chatBar = (LinearLayout)findViewById(R.id.chat_bar);
		
		m_isModeratorMode = MeetingControl.getInstance().isModeratorMode();
	}

	private void registerForNotifications() {
		// Unregistering first keeps repeated onResume calls from registering the receiver twice.
		unregisterForNotifications();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.android.mobileassistant.chat_changed");
		filter.addAction("com.rendavo.android.mobileassistant.room_chat_changed");
    	LocalBroadcastManager.getInstance(this).registerReceiver((m_onChatUpdateListener), filter);
	}
	
	private void unregisterForNotifications() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onChatUpdateListener);
	}
	
	@Override
	public void onResume() {	
		super.onResume();
		
		registerForNotifications();
		
		// The bar is only ever hidden here, and the mode is fixed in onCreate, so a screen created
		// outside moderator mode never shows it.
		if(!m_isModeratorMode) {
			m_chatBar.setVisibility(LinearLayout.GONE);
		}
		m_adapter.notifyDataSetChanged();
	}  
	
	@Override
	public void onPause() {
		unregisterForNotifications();
		// Leaving the screen marks the room's messages read, so on return they bind with the read
		// layout.
		MeetingControl.getInstance().getChatManager().markRoomMessagesRead(m_chatRoomID);
		boolean isModeratorMode = m_isModeratorMode;
		super.onPause();
	}
}
