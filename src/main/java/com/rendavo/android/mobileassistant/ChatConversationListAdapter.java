/*
 * Lists the chat rooms that contain the current user and have messages. Each row shows the short
 * member names and the latest message, and rooms whose latest message is unread use a different
 * layout. Tapping a row opens ChatActivity for that room. Row 0 is a status bar row that is
 * inflated with top-rounded corners and then hidden; its text view receives text from a
 * StatusBarAdapter. The room list stays empty until notifyDataSetChanged is called, because only
 * that method queries the rooms.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.communication.ChatHandler;
import com.rendavo.android.mobilemeet.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the chat rooms that have messages, with a hidden status bar row on top.
 */
@Instrumented
public class ChatConversationListAdapter extends BaseAdapter {
	/**
	 * Starts empty and is replaced on each notifyDataSetChanged.
	 */
	private List<ConferenceRoom> m_items = new ArrayList<>();
	private LayoutInflater m_Inflater;
	private Activity m_parentActivity;
	/**
	 * Static, so each new adapter replaces it. The static stopStatusUpdates acts on the adapter
	 * created most recently.
	 */
	private static StatusBarAdapter m_statusAdapter;

	// The text view for status.
	private TextView m_tvStatusBar = null;
	
	public static final int STATUS = 0;
    public static final int READ = 1;
    public static final int UNREAD = 2;
    
    private Comparator<ConferenceRoom> m_comparator = new Comparator<ConferenceRoom>() {
        @Override
        public int compare(ConferenceRoom a, ConferenceRoom b) {
            ChatHandler.ChatMessage msgA = MeetingControl.getInstance().getChatManager().peekLatestMessage(a.getRoomID());
            ChatHandler.ChatMessage msgB = MeetingControl.getInstance().getChatManager().peekLatestMessage(b.getRoomID());
            if(msgA == null && msgB == null)
            	return 0;
            else if ( msgA == null )
            	return -1;
            else if (msgB == null)
            	return 1;
            else
            	return (int) (msgA.getTimeStamp() - msgB.getTimeStamp());
        }
    };
	
	/**
	 * Returns false, so the long click is not consumed.
	 */
	private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
	{		
		@Override
		public boolean onLongClick(View v) {
			return false;
		}
    };
    
    /**
     * Expects the clicked view's tag to be a ViewHolder and reads the room from its tag. A
     * non-null room starts ChatActivity with the room's ID as the extra.
     */
    private View.OnClickListener m_valueClickListener = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();

            // Get the room object
            ConferenceRoom room = (ConferenceRoom)holder.tag;
            if(room != null) {
            	// Open the chat room
            	Intent intent = new Intent(m_parentActivity, ChatActivity.class);
                intent.putExtra(ChatActivity.CHAT_ROOMID_EXTRA, room.getRoomID());
                m_parentActivity.startActivity(intent);
            }
    	}
    };
    
    /**
     * Paints the resource bitmap as a mirrored-tile shader into a new bitmap and sets it as the
     * view's background. Corner radius px is 7dp rounded; at density 2, 7 * 2 + 0.5 = 14.5 gives
     * 14. For a 100x40 bitmap, the plain rectangle covers y 14..40 and the rounded one covers y
     * 0..26. That rounds only the top corners, because the plain rectangle squares off the bottom.
     */
    public void setTopRoundedCorner(int resourceID, int bitmapWidth, int bitmapHeight, View view) {

        DisplayMetrics dm = m_parentActivity.getResources().getDisplayMetrics();

        Bitmap output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(m_parentActivity.getResources(), resourceID);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);

        int px = (int) (7 * (dm.density) + 0.5);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setShader(shader);

        canvas.drawRect(new RectF(0, px, bitmapWidth, bitmapHeight), paint);
        canvas.drawRoundRect(new RectF(0,0,bitmapWidth, bitmapHeight - px), px, px, paint);

        Drawable d = new BitmapDrawable(m_parentActivity.getResources(), output);
        view.setBackground(d);

}


    
    /**
     * The constructor loads no rooms; call notifyDataSetChanged to fill the list.
     */
    public ChatConversationListAdapter(Activity parent) {
        super();

        // Store parent.
        m_parentActivity = parent;

        // Load the inflater.
        m_Inflater = LayoutInflater.from(m_parentActivity);

        // Create the status adapter.
        m_statusAdapter = new StatusBarAdapter(m_statusListener);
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
        // Get the room object.
    	Object obj = getItem(position);
        ConferenceRoom room;
    	com.rendavo.android.mobileassistant.models.communication.ChatHandler.ChatMessage message;
        
        ViewHolder holder;
        int viewType = getItemViewType(position);
        
        // A recycled view is reused only when its holder's type matches. Otherwise the row is
        // inflated again for its type.
        if(convertView != null && ((ViewHolder)convertView.getTag()).type == viewType) {
        	holder = (ViewHolder)convertView.getTag();
        }
        else {
            // Create a new holder.
            holder = new ViewHolder();
            holder.type = viewType;

            switch(viewType) {
                case STATUS:
	                    // Use a different layout as the status bar
	                    convertView = m_Inflater.inflate(R.layout.meeting_control_chat_popover_status_bar_container, parent, false);
	                    View statusBar = convertView.findViewById(R.id.status_bar);
	                    
	                    // Create the bitmap
	                    Bitmap b = BitmapFactoryInstrumentation.decodeResource(m_parentActivity.getResources(), R.drawable.status_bar_background);
	            	    setTopRoundedCorner(R.drawable.status_bar_background, b.getWidth(), b.getHeight(), statusBar);
	                    holder.tvName = (TextView) convertView.findViewById(R.id.status_bar_text);
	                    // The status listener writes into this view. The row is set to GONE, so it
	                    // takes no space in the list.
	                    m_tvStatusBar=holder.tvName;
	                    // hide the status bar
	                    convertView.setVisibility(View.GONE);
	                    break;
                case READ:
                    convertView = m_Inflater.inflate(R.layout.meeting_control_chat_room_item, parent, false);
                    RelativeLayout parentLayout = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
                    holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
                    holder.tvMessage = (TextView)convertView.findViewById(R.id.label_last_message);
                    
                    // Setup the listeners.
                    parentLayout.setOnClickListener(m_valueClickListener);
                    parentLayout.setOnLongClickListener(m_listenerLong);	                    
                    break;
                case UNREAD:
                    convertView = m_Inflater.inflate(R.layout.meeting_control_chat_room_item_new, parent, false);
                    parentLayout = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
                    holder.tvName = (TextView)convertView.findViewById(R.id.label_name);
                    holder.tvMessage = (TextView)convertView.findViewById(R.id.label_last_message);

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

        // The status row's item is null, so it is never bound. Room rows show the member names and
        // the latest message, or blank text when the room has none.
        if(obj != null && holder != null) {            
            switch(viewType) {
                case READ: 
                case UNREAD:
                    // Set the data.
                    room = (ConferenceRoom) obj;
                    message = MeetingControl.getInstance().getChatManager().peekLatestMessage(room.getRoomID());
                    if(holder.tvName != null)   holder.tvName.setText(MeetingControl.getInstance().getChatManager().shortFormatChatMembers(room));
                    if(holder.tvMessage != null) {
                    	if(message != null)
	                    	holder.tvMessage.setText(message.getMessage()); 
                    	else    holder.tvMessage.setText("");
                    }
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
            return STATUS;
        else {
            // UNREAD only when the latest message exists and is unread. A room with no latest
            // message counts as READ.
            ConferenceRoom room = (ConferenceRoom) getItem(position);
			ChatHandler.ChatMessage message = MeetingControl
					.getInstance().getChatManager()
					.peekLatestMessage(room.getRoomID());
			if (message != null && !message.hasBeenRead())
				return UNREAD;
			else
				return READ;
        }
    }

    /**
     * Queries the rooms again before notifying, so each call rebuilds m_items. The rooms are those
     * containing the current user, filtered to those with messages.
     */
    @Override
    public void notifyDataSetChanged() {
        // Get the rooms that contain the current user
        List<ConferenceRoom> rooms = MeetingControl.getInstance().getParticipantManager().getAllRoomsContainingMe();
        // Filter out any rooms that do not have messages
        m_items = MeetingControl.getInstance().getChatManager().filterOnlyRoomsWithMessages(rooms);
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * For example, 2 rooms give 3 rows: the status row plus the two rooms.
     */
    @Override
    public int getCount() {
        // Add 1 for the header.
        return m_items.size() + 1;
    }

    /**
     * Row 0 returns null for the status row. Row p returns the room at index p - 1, or null when
     * past the end.
     */
    @Override
    public Object getItem(int position) {
        // The first spot is for the header.
        if(position == 0)
            return null;
        position--;
        return position < m_items.size() ? m_items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Starts the status adapter held in the shared static field.
     */
    public void startStatusUpdates(Context context) 
    {
        m_statusAdapter.start(context);
    }
    
    public static void stopStatusUpdates(Context context) 
    {
        m_statusAdapter.stop(context);
    }

    /**
     * Copies status text into the hidden row's text view once both the text and the view are
     * non-null.
     */
    private final StatusBarAdapter.StatusBarListener m_statusListener = new StatusBarAdapter.StatusBarListener() {
        @Override
        public void updateStatusBar(String statusText) {
            if (statusText != null && m_tvStatusBar != null) {
            	m_tvStatusBar.setText(statusText);
            }
        }
    };
    
    /**
     * Holds a row's view type, its bound item (read by the click listener) and its text views.
     */
    static class ViewHolder {
        int type;
        Object tag;
        TextView tvName;
        TextView tvMessage;
    }
}
