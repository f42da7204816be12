/*
 * Shows the messages of one chat room and sends new ones. onCreate reads the room ID from the
 * launching intent, builds a list adapter that loads that room's messages from the chat manager,
 * and wires the send button to MeetingControl. onResume registers local broadcast receivers for
 * chat changes and conference end, starts status updates, redraws the list and closes the screen
 * if no meeting or communication is active. onPause undoes each of these steps and marks the
 * room's messages as read.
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
import android.view.WindowManager;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatActivity extends PassProtectedActivity
{
    /**
     * Intent extra key for the room ID. If the extra is missing, m_chatRoomID stays null and null
     * is passed to every chat manager call below.
     */
    public static final String CHAT_ROOMID_EXTRA = "com.rendavo.android.mobilemeet.chat_roomid_extra";

    private ListView m_listView;
    private ChatListAdapter m_adapter;
    private StatusBarAdapter m_statusAdapter;
    private EditText m_etMessage;
    private ImageButton m_btSend;
    /**
     * Set once in onCreate. The same ID is used for sending, for loading the list and for marking
     * messages read in onPause.
     */
    private String m_chatRoomID = null;

    // The layout.
    private LinearLayout m_parentLayout;

    // The text view for status.
    private TextView m_tvStatusBar;

    /**
     * Reads the box text and sends it to the room through MeetingControl. Empty text sends nothing
     * and leaves the box unchanged.
     */
    private View.OnClickListener m_onSendListener =  new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String message = m_etMessage.getText().toString();

            if(message != null && message.length() > 0)
            {
                // send the chat message to the remote party
                MeetingControl.getInstance().requestSendChatMessage(m_chatRoomID,message);

                // and clear the box after sending
                m_etMessage.setText("");
            }
        }
    };

    /**
     * Returning false leaves the keyboard action unconsumed, so the editor's default handling
     * runs. No message is sent from the keyboard action; only the send button sends.
     */
    private TextView.OnEditorActionListener m_ChatBoxListener =  new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.meeting_control_chat);
        // The screen stays on only while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This must come before the adapter is built, because the adapter loads the room's
        // messages in its constructor.
        m_chatRoomID = getIntent().getStringExtra(ChatActivity.CHAT_ROOMID_EXTRA);
        // setup the message box and the send button
        m_etMessage = (EditText) findViewById(R.id.chat_text);
        m_etMessage.setOnEditorActionListener(m_ChatBoxListener);

        m_btSend = (ImageButton) findViewById(R.id.button_send);
        m_btSend.setOnClickListener(m_onSendListener);

        // setup the listview for chat messages
        m_listView = (ListView) findViewById(R.id.conversation_list);
        // The adapter fetches the room's message list once, here. Later refreshes redraw from the
        // list it already holds.
        m_adapter = new ChatListAdapter(this, m_chatRoomID);
        m_listView.setAdapter(m_adapter);

        // Create the status bar adapter.
        m_statusAdapter = new StatusBarAdapter(m_statusBarListener);
        TextView titleText = (TextView)findViewById(R.id.meeting_control_title_text);
        titleText.setText(R.string.chat);
        // The title comes from the layout's own text view, so the support action bar is hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both receivers are registered before checkIfConferenceEnded. An end that happened while
        // paused is caught by the check, and an end after that is caught by the receiver.
        registerForConferenceEndNotification();

        registerForNotifications();

        m_statusAdapter.start(this);
        // Receivers were unregistered while paused, so this redraw picks up messages that arrived
        // in the meantime.
        m_adapter.notifyDataSetChanged();

        checkIfConferenceEnded();
    }

    @Override
    public void onPause()
    {
        // Receivers are dropped while the screen is hidden, and onResume registers them again.
        unregisterForConferenceEndNotification();

        unregisterForNotifications();

        m_statusAdapter.stop(this);

        // mark all messages as read
        MeetingControl.getInstance().getChatManager().markRoomMessagesRead(m_chatRoomID);

        super.onPause();
    }

    /**
     * Closes the screen when there is no active meeting or communication is not active. The
     * receiver is removed first, so a later end broadcast cannot call finish again.
     */
    private void checkIfConferenceEnded() {
        boolean hasActiveMeeting = MeetingControl.getInstance().hasActiveMeeting();
        boolean communicationActive = MeetingControl.getInstance().isCommunicationActive(null);
        if(!hasActiveMeeting || !communicationActive) {
            unregisterForConferenceEndNotification();
            finish();            
        }
    }

    /**
     * Unregistering first keeps repeated onResume calls from registering the receiver twice.
     * LocalBroadcastManager ignores unregistering a receiver it does not hold.
     */
    private void registerForNotifications() {
        unregisterForNotifications();

        IntentFilter intentFilterDRU = new IntentFilter();
        intentFilterDRU.addAction("com.rendavo.android.mobileassistant.chat_changed");
        intentFilterDRU.addAction("com.rendavo.android.mobileassistant.room_chat_changed");

        // register for the intent broadcast
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(m_onChatUpdateListener, intentFilterDRU);
    }

    private void unregisterForNotifications() {
        // Unregister from any broadcasts
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(m_onChatUpdateListener);
    }

    /**
     * On either chat action, redraws the list and scrolls to the last row. getCount is messages +
     * 1, so count - 1 is the newest message, or the header (row 0) when the room is empty.
     */
    private final BroadcastReceiver m_onChatUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.rendavo.android.mobileassistant.chat_changed")
                    || action.equals("com.rendavo.android.mobileassistant.room_chat_changed")) {
                m_adapter.notifyDataSetChanged();
                m_listView.setSelection(m_adapter.getCount() - 1);
            }
        }
    };

    /**
     * Copies status text into m_tvStatusBar. The update is dropped when either the view or the
     * text is null.
     */
    private final StatusBarAdapter.StatusBarListener m_statusBarListener = new StatusBarAdapter.StatusBarListener() {
        @Override
        public void updateStatusBar(String statusBarText) {
            if (m_tvStatusBar != null && statusBarText != null) {
                m_tvStatusBar.setText(statusBarText);
            }
        }
    };

    /**
     * Lists the messages of one chat room, with a header row on top.
     */
    private static class ChatListAdapter extends BaseAdapter {
        /**
         * Row p > 0 shows the message at index p - 1; row 0 is the header.
         */
        private List<ChatHandler.ChatMessage> m_items;
        private LayoutInflater m_Inflater;
        private Activity m_parentActivity;
        /**
         * View type IDs must lie in 0 .. getViewTypeCount() - 1, which is why there are three
         * values from 0 to 2.
         */
        public static final int HEADER = 0;
        public static final int READ = 1;
        public static final int UNREAD = 2;
        private String m_roomID = null;

        /**
         * A 12-hour clock with an AM/PM marker in the default locale, for example "02:05 PM".
         */
        private SimpleDateFormat m_timeFormat = new SimpleDateFormat("hh:mm a");

        // No action on long click.
        private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        };

        // No action on click.
        private View.OnClickListener m_valueClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        };

        private View.OnClickListener m_actionClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        };

        /**
         * Loads the room's messages right away, so the room ID must be known before the adapter is
         * built.
         */
        public ChatListAdapter(Activity parent, String chatRoomID)
        {
            super();

            // Store the room id.
            m_roomID = chatRoomID;

            // Store parent.
            m_parentActivity = parent;

            // Load the inflater.
            m_Inflater = LayoutInflater.from(m_parentActivity);

            // Load the items.
            m_items = MeetingControl.getInstance().getChatManager().getMessages(m_roomID);
        }

        /**
         * Gets the view for a list position.
         *
         * @param position The list position.
         * @param convertView The retrieved view if it exists for holding.
         * @param parent The parent group.
         * @return The view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParticipantManager partMgr = MeetingControl.getInstance().getParticipantManager();
            // Get the message object.
            Object obj = getItem(position);
            ChatHandler.ChatMessage message;
            ConferenceParticipant participant;
            Date date;

            ViewHolder holder;
            // The row's type picks its layout: the header layout, or the read or unread entry
            // layout.
            int viewType = getItemViewType(position);

            // A recycled view is reused only when its holder has the same type. For example, a
            // read row is never bound into an unread layout. This relies on every view made here
            // carrying a ViewHolder tag.
            if(convertView != null && ((ViewHolder)convertView.getTag()).type == viewType) {
                holder = (ViewHolder)convertView.getTag();
            }
            else {
                // Create a new holder.
                holder = new ViewHolder();
                holder.type = viewType;

                switch(viewType) {
                    case HEADER:
                        convertView = m_Inflater.inflate(R.layout.list_item_chat_header, parent, false);
                        holder.tvName = (TextView)convertView.findViewById(R.id.chat_header_label);
                        break;
                    case READ:
                        convertView = m_Inflater.inflate(R.layout.list_item_chat_entry, parent, false);
                        LinearLayout parentLayout = (LinearLayout) convertView.findViewById(R.id.parent_layout);
                        holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
                        holder.tvTimeStamp = (TextView)convertView.findViewById(R.id.label_time);
                        holder.tvMessage = (TextView) convertView.findViewById(R.id.label_message);

                        // Setup the listeners.
                        parentLayout.setOnClickListener(m_valueClickListener);
                        parentLayout.setOnLongClickListener(m_listenerLong);

                        break;
                    case UNREAD:
                        convertView = m_Inflater.inflate(R.layout.list_item_chat_entry_new, parent, false);
                        parentLayout = (LinearLayout) convertView.findViewById(R.id.parent_layout);

                        holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
                        holder.tvTimeStamp = (TextView)convertView.findViewById(R.id.label_time);
                        holder.tvMessage = (TextView)convertView.findViewById(R.id.label_message);

                        // Setup the listeners.
                        parentLayout.setOnClickListener(m_valueClickListener);
                        parentLayout.setOnLongClickListener(m_listenerLong);
                        break;
                }

                // Store the data.
                convertView.setTag(holder);
            }

            // Just set the value.
            holder.tag = obj;

            // For the header, obj is the placeholder string, not a message. Only the READ and
            // UNREAD branches cast obj to ChatMessage.
            if(obj != null && holder != null) {
                switch(viewType) {
                    case HEADER:
                        if(holder.tvName != null)
                        {
                            // The header reads as the localized prefix, a space, and then the long
                            // member list of the room found by m_roomID. The string comes from
                            // LiveActivity's current activity.
                            String chatString = LiveActivity.getCurrentActivity().getString(R.string.txtChatBetween);
                            chatString += " " + MeetingControl.getInstance().getChatManager().
                                                longFormatChatMembers(partMgr.getRoomById(m_roomID));
                            holder.tvName.setText(chatString);
                        }
                        break;
                    case READ:
                    case UNREAD:
                        // Set the data.
                        message = (ChatHandler.ChatMessage)obj;
                        // The timestamp is read as milliseconds since the epoch, because that is
                        // what Date(long) expects.
                        date = new Date(message.getTimeStamp());
                        // The sender is found by the message's source ID in the participant
                        // manager.
                        participant = partMgr.getParticipant(message.getSourceID());
                        // When the sender is not found, the name view is cleared.
                        if(holder.tvName != null)
                            holder.tvName.setText(participant != null ? participant.getDisplayName().toString() : "");
                        if(holder.tvTimeStamp != null)
                            holder.tvTimeStamp.setText(m_timeFormat.format(date));
                        if(holder.tvMessage != null)
                            holder.tvMessage.setText(message.getMessage());
                        break;
                }
            }

            // Return the view.
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Mark the header.
            if(position == 0)
                return HEADER;
            // Row 0 is always the header. Other rows take READ or UNREAD from the message's read
            // flag, so an unread message uses list_item_chat_entry_new.
            return ((ChatHandler.ChatMessage) getItem(position)).hasBeenRead() ? READ : UNREAD;
        }

        @Override
        public int getViewTypeCount() {
            // Three types: header, read and unread.
            return 3;
        }

        /**
         * For example, 4 messages give 5 rows.
         */
        @Override
        public int getCount() {
            // Add 1 for the header.
            return m_items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The first spot is for the header.
            if(position == 0)
                return "NAME HEADER";
            // Shifts past the header, so row 3 maps to message index 2. An index past the end
            // gives null.
            position--;
            return position < m_items.size() ? m_items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a row's text views and its view type, so getView can tell whether a recycled view
         * fits.
         */
        static class ViewHolder {
            int type;
            Object tag;
            TextView tvName;
            TextView tvMessage;
            TextView tvTimeStamp;
        }
    }

    /**
     * Unregisters first so this receiver is held at most once across resumes.
     */
    private void registerForConferenceEndNotification() {
        unregisterForConferenceEndNotification();

        // Register to listen for Conference changes
        IntentFilter intentFilterDRU = new IntentFilter();
        intentFilterDRU.addAction("com.rendavo.android.mobileassistant.conference_ended");

        // register for the intent broadcast
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(m_conferenceEndListener, intentFilterDRU);
    }

    private void unregisterForConferenceEndNotification() {
        // Unregister from any broadcasts
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(m_conferenceEndListener);
    }

    // Receiver for the conference ending while the chat is open.
    private final BroadcastReceiver m_conferenceEndListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.rendavo.android.mobileassistant.conference_ended")) {
                finish();
            }
        }
    };
}
