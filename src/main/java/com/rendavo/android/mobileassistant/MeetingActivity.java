/*
 * Shows the meeting's participants in a grid and offers buttons to start the meeting, hang up or
 * open chat. When the activity resumes, it registers for the local participant broadcasts and
 * refreshes the grid. Each refresh refills the adapter's shared list from the ParticipantManager.
 * GridAdapter then drops local participants, sorts the rest and sets the column count from how
 * many remain. Leaving the screen disconnects the meeting, unless a button in this activity set
 * m_shouldDisconnect to false just before it started another activity.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantComparatorByAttribute;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobilemeet.R;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Vector;

/**
 * Relies on onResume to fill the grid: onCreate only seeds the adapter, and the adapter shows
 * nothing until its first notifyDataSetChanged.
 */
public class MeetingActivity extends OptionsMenuActivity 
{
    static volatile boolean m_hasConnectedTEMP = false;
    private Button m_btStartMeeting;
    private ImageButton m_btHangUp;
    private ImageButton m_btChat;
    
    private GridView m_gridView;
    private GridAdapter m_adapter;
    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting);
        m_gridView = (GridView) findViewById(R.id.grid_participants);
        
        ParticipantManager pMan = MeetingControl.getInstance().getParticipantManager();

        // Copies the manager's list into a new Vector, so the adapter owns the list that updateUI
        // later clears and refills.
        Vector<ConferenceParticipant> waitingRoomList = new Vector<>(pMan.getFullParticipantList());
        
        TextView tv = (TextView)findViewById(R.id.status_bar);
        
        tv.setShadowLayer(0.1f, 0.1f, 1, 0xFFFFFFFF);
        
        // Together with END ellipsizing, a headline longer than the bar stays on one line and is
        // cut with an ellipsis at its end.
        tv.setHorizontallyScrolling(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);

        // The grid itself is passed in as well, so the adapter can change its column count and
        // width whenever the data changes.
        m_adapter = new GridAdapter(this, waitingRoomList, m_gridView);

        m_gridView.setAdapter(m_adapter);

        // register the grid for the context menu
        registerForContextMenu(m_gridView);
                
        m_btStartMeeting = (Button)findViewById(R.id.button_start_meeting_now);
        m_btStartMeeting.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Cleared before navigating, so the onPause caused by the next activity does not
                // disconnect the meeting.
                m_shouldDisconnect = false;
                MeetingActivity.navigateAfterStartMeeting(MeetingActivity.this, false, null);
            }
        });
        
        // The status bar text changes only when the launching intent carries this extra; otherwise
        // the layout's own text stays.
        String headline = getIntent().getStringExtra("com.rendavo.android.mobileassistant.noweb");
        
        if(headline != null)
        {
            tv.setText(headline);
        }

        m_btHangUp = (ImageButton)findViewById(R.id.button_hang_up);
        m_btHangUp.setOnClickListener(m_onHangUpClick);

        m_btChat = (ImageButton)findViewById(R.id.button_chat);
        m_btChat.setOnClickListener(m_onChatClick);        
    }
    
    /**
     * The meeting goes straight to account verification when goStraight is true, when there is no
     * active account, or when that account does not prompt for a reference. Otherwise the
     * billing-reference selection screen is opened first.
     */
    public static void navigateAfterStartMeeting(Context ctx, boolean goStraight, Intent intent)
    {
        RendavoAccount activeAccount = AccountManager.getInstance().getActiveAccount();
        
        if(goStraight || activeAccount == null || !activeAccount.getPromptForReference())
        {        
            if(intent == null)
            {
                intent = new Intent(ctx, AccountVerificationActivity.class);
            }
            else
            {
                // A caller's intent is reused with its target swapped, so any extras it already
                // carries reach AccountVerificationActivity along with the source extra.
                intent.setClass(ctx, AccountVerificationActivity.class);
            }

            // The verification source is sent as the enum's ordinal, so the receiving activity has
            // to map the int back through VerificationSource.
            intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.StartMeeting.ordinal());
            ctx.startActivity(intent);
        }
        else if(!goStraight)
        {
            // the account asks for a billing reference first
            intent = new Intent(ctx, BillingReferenceSelectionActivity.class);
            // A new intent is built here, so any intent the caller passed in is not forwarded to
            // the billing-reference screen.
            intent.putExtra(BillingReferenceSelectionActivity.PROMPT_REFERENCE_EXTRA, BillingReferenceSelectionActivity.PROMPT_REFERENCE_CODE);
            ctx.startActivity(intent);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterForNotifications();

        // A pause while the flag is true (the user left by Home, Back or the system) disconnects
        // the meeting and finishes the activity. A pause that follows an in-app navigation instead
        // skips the disconnect once and re-arms the flag.
        if(m_shouldDisconnect)
        {
            Log.d("onPause", "disconnecting meeting activity");
            disconnect();
            finish();
        }
        else
        {
            m_shouldDisconnect = true;
        }
    }
    @Override
    protected void onNewIntent(Intent intent) 
    {
        // A missing extra reads as -1, so only intents carrying the rename code replace the stored
        // intent; any other new intent is ignored.
        int renameParticipantCMD = intent.getIntExtra(RenameParticipantActivity.RENAME_EXTRA, -1);
        
        if(renameParticipantCMD == RenameParticipantActivity.RENAME_CODE)
        {
            setIntent(intent);
        }                        
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        // Registering before updateUI means a participant change broadcast during the refresh
        // still triggers another refresh.
        registerForNotifications();
        updateUI();
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }

    public static void disconnect()
    {
        // Passing null asks MeetingControl whether any communication is active. Only then is the
        // local side disconnected, so calling this when nothing is connected does nothing.
        if(MeetingControl.getInstance().isCommunicationActive(null))
        {
            MeetingControl.getInstance().disconnectSelf();            
        }
    }

    /**
     * Starts true: any pause counts as leaving the meeting unless a navigation handler cleared the
     * flag first.
     */
    boolean m_shouldDisconnect = true; // calling startActivity means we don't need to disconnect. Otherwise pausing means we DO need to disconnect. 
    
    private void registerForNotifications()
    {
        // Unregistering first means repeated resumes do not leave the receiver registered twice,
        // which would refresh the grid twice per broadcast.
        unregisterForNotifications();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
        filter.addAction("com.rendavo.android.mobileassistant.participant_has_left");
        
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onConferenceStateChanged, filter);
    }

    private void unregisterForNotifications()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onConferenceStateChanged);
    }
        
    private final BroadcastReceiver m_onConferenceStateChanged = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            Runnable event = null;
            // Both actions lead to the same refresh: a join, a change and a departure all rebuild
            // the grid from the current participant list.
            if(action.equals("com.rendavo.android.mobileassistant.participants_changed"))
            {
                event = m_updateParticipants;
            }
            else if(action.equals(("com.rendavo.android.mobileassistant.participant_has_left")))
            {
                event = m_updateParticipants;
            }

            event.run();
        }        
    };    

    /**
     * Runs on the thread that delivers the local broadcast, which for LocalBroadcastManager is the
     * main thread, so updateUI can touch views.
     */
    private Runnable m_updateParticipants = new Runnable() 
    {
        @Override
        public void run() 
        {
            updateUI();
        }
    };
        
    private View.OnClickListener m_onHangUpClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            showDisconnectDialog();
        }
    };

    private View.OnClickListener m_onChatClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            // Chat opens only when the participant manager has a waiting room; its room ID is what
            // MOHChatActivity receives.
            ConferenceRoom room = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
            if(room != null)
            {
                m_shouldDisconnect = false;
                Intent i = new Intent(MeetingActivity.this, MOHChatActivity.class);
                i.putExtra("com.rendavo.android.mobilemeet.chat_roomid_extra", room.getRoomID());
                MeetingActivity.this.startActivity(i);                    
            }
        }
    };
                 
    /**
     * Called for long presses on the grid, which onCreate registered; every item gets the same
     * meeting menu, whatever participant was pressed.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.meeting_menu, menu);
        menu.setHeaderTitle(R.string.meeting);
        menu.setHeaderIcon(R.drawable.menu_icon_more);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Disconnect-all confirmation, the same dialog that showDisconnectDialog builds for
            // the hang-up button.
            case R.id.meeting_mnu_item:
                        AlertDialog deleteAlert = new AlertDialog.Builder(this).create();
                        deleteAlert.setMessage("Do you really want to disconnect all participants?");                    
                        deleteAlert.setButton("Yes", new DialogInterface.OnClickListener() 
                        {
                             public void onClick(DialogInterface dialog, int which) 
                             {
                                 // "Yes" only sends the request to MeetingControl; the grid
                                 // changes later, when the resulting participant broadcasts
                                 // arrive.
                                 MeetingControl.getInstance().requestDisconnectAllWaitingParticipants();
                                 dialog.dismiss();
                             }
                        });

                        deleteAlert.setButton2("No", new DialogInterface.OnClickListener() 
                        {
                             public void onClick(DialogInterface dialog, int which) 
                             {
                                 dialog.dismiss();
                             }
                        });
                        
                        deleteAlert.show();
                        break;        
            default:
                    handled = super.onContextItemSelected(item);
                    break;
        }
        return handled;
    }

    /**
     * Hang-up confirmation: "Yes" asks MeetingControl to disconnect all waiting participants, and
     * "No" just closes the dialog.
     */
    public void showDisconnectDialog()
    {        
        AlertDialog deleteAlert = new AlertDialog.Builder(this).create();
        deleteAlert.setMessage("Do you really want to disconnect all participants?");                    
        deleteAlert.setButton("Yes", new DialogInterface.OnClickListener() 
        {
             public void onClick(DialogInterface dialog, int which) 
             {
                 MeetingControl.getInstance().requestDisconnectAllWaitingParticipants();
                 dialog.dismiss();
             }
        });

        deleteAlert.setButton2("No", new DialogInterface.OnClickListener() 
        {
             public void onClick(DialogInterface dialog, int which) 
             {
                 dialog.dismiss();
             }
        });
        
        deleteAlert.show();

    }
    
    private void updateUI()
    {
        // Clears and refills the adapter's own list in place; the adapter holds this Vector by
        // reference, so replacing it would leave the grid on stale data.
        m_adapter.m_items.clear();
        m_adapter.m_items.addAll(MeetingControl.getInstance().getParticipantManager().getFullParticipantList());
        m_adapter.notifyDataSetChanged();
    }

    public static class GridAdapter extends BaseAdapter 
    {
        /**
         * Returns false, so the long press is reported as not consumed.
         */
        private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() 
        {
            public boolean onLongClick(View v) 
            {
                return false;
            }
        };        

        private View.OnClickListener m_valueClickListener = new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Both the item layout and the label use this listener, so each clicked view must
                // carry a ViewHolder as its tag. getView sets that holder's tag to the bound
                // participant.
                ViewHolder vh = (ViewHolder)v.getTag();
                ConferenceParticipant cp = (ConferenceParticipant)vh.tag;

                // Cleared first so that opening participant details does not disconnect the
                // meeting in MeetingActivity.onPause.
                m_parentActivity.m_shouldDisconnect = false;
                Intent i = new Intent(m_parentActivity, ParticipantInfoActivity.class);
                i.putExtra("com.rendavo.android.mobileassistant.moderatormode", true);
                i.putExtra("com.rendavo.android.mobileassistant.frommusicroom", true);
                i.putExtra("com.rendavo.android.mobileassistant.participantid", cp.getPID());

                m_parentActivity.startActivity(i);                    
            }
        };
        
        // participants shown in the grid (local participants removed)
        private Vector<ConferenceParticipant> m_realItems = new Vector<ConferenceParticipant>();
        /**
         * Unfiltered list shared with MeetingActivity.updateUI. The grid reads only m_realItems,
         * which setupItems rebuilds from this list.
         */
        private Vector<ConferenceParticipant> m_items = new Vector<ConferenceParticipant>();
        
        private LayoutInflater m_inflater;
        MeetingActivity m_parentActivity;
        
        /**
         * The 30 is overwritten in the constructor by the indicator_participant dimension,
         * converted to whole pixels.
         */
        protected int m_indicatorSize = 30;
        
        /**
         * The -1 values are replaced in the constructor; setupParentView assigns one of them to
         * the grid's layout width.
         */
        protected int m_gridViewDoubleItemWidth = -1;
        protected int m_gridViewSingleItemWidth = -1;
        protected int m_gridViewTripleItemWidth = -1;
                
        protected View m_parentView;
     
        /**
         * Rebuilds the displayed list on every data change: it copies m_items, removes each
         * participant whose isLocal is true, then sorts with ParticipantComparatorByAttribute.
         */
        protected void setupItems()
        {
            m_realItems.clear();
            m_realItems.addAll(m_items);
            
            Vector<ConferenceParticipant> deleteItems = new Vector<ConferenceParticipant>();
            for(ConferenceParticipant p : m_realItems)
            {
                if(p.isLocal())
                {
                    deleteItems.add(p);
                }
            }

            // Local participants are collected first and removed afterwards, because removing them
            // while iterating the Vector would throw ConcurrentModificationException.
            m_realItems.removeAll(deleteItems);
            
            // sort them every time we notifyDataSetChanged().
            Collections.sort(m_realItems, new ParticipantComparatorByAttribute());
        }
        
        @Override
        public void notifyDataSetChanged() 
        {
            // The order matters: the filtered list has to exist before the column count is chosen
            // from its size, and before the base class tells the grid to redraw.
            setupItems();          
            setupParentView();
            super.notifyDataSetChanged();
        }
                
        protected void setupParentView()
        {
            // Applies only when the parent is exactly a GridView; a subclass or null parent is
            // left untouched.
            if(m_parentView != null && m_parentView.getClass().equals(GridView.class))
            {
                GridView gridView = (GridView)m_parentView;
                // Column choice by visible count: 1 participant gives one column at the single
                // width; 0, 2, 3 or 4 give two columns at the double width; 5 or more give three
                // columns at the triple width. For example, 6 remote participants lay out as a 3×2
                // grid.
                if(m_realItems.size() <= 4)
                {
                    if(m_realItems.size() == 1)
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
        }
        
        /**
         * The constructor's setupParentView call runs while m_realItems is still empty, so the
         * grid first gets two columns at the double width. getCount is 0 until the first
         * notifyDataSetChanged.
         */
        public GridAdapter(MeetingActivity parentActivity, Vector<ConferenceParticipant> items, View parentView) 
        {
            m_parentActivity = parentActivity;
            m_parentView = parentView;
            m_inflater = LayoutInflater.from(m_parentActivity);
            // Shares the caller's list rather than copying it.
            m_items = items; // shares the caller's list; update it and call notifyDataSetChanged()
            
            m_indicatorSize = (int)parentActivity.getResources().getDimension(R.dimen.indicator_participant);
            
            m_gridViewSingleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_single_item_width);
            m_gridViewDoubleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_double_item_width);
            m_gridViewTripleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_triple_item_width);
            // set the gridview's width.
            setupParentView();
        }

        public int getCount() 
        {
            return m_realItems.size();
        }

        public Object getItem(int position) 
        {
            // Positions outside the filtered list return null, and getView then leaves the
            // recycled cell's previous content in place.
            return (position < 0 || position >= m_realItems.size()) ? null : m_realItems.get(position);
        }

        public long getItemId(int position) 
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ConferenceParticipant o = (ConferenceParticipant)getItem(position);
            ViewHolder holder;
            
            // A recycled cell already has its listeners and holder; only a newly inflated cell
            // sets them up.
            if(convertView != null)
            { 
                holder = (ViewHolder) convertView.getTag();           
            }
            else
            {                
                convertView = m_inflater.inflate(R.layout.grid_item_interacting_participant, parent, false);

                // click listeners on the item's parent layout
                RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.layout_parent);
                rl.setOnClickListener(m_valueClickListener);
                rl.setOnLongClickListener(m_listenerLong);
                
                holder = new ViewHolder();
                
                // MEMBER photo
                holder.ivAvatar = (ImageView)convertView.findViewById(R.id.grid_item_image);
                
                // MEMBER label
                holder.tvLabel = (TextView)convertView.findViewById(R.id.grid_item_text);
                // This value is overwritten a few lines below by the image's background drawable.
                // That background is the fallback later passed to getGenericAvatar.
                holder.defaultAvatar = holder.ivAvatar.getDrawable();
                holder.tvLabel.setMaxLines(3);
                
                // the label carries the holder for the click listener
                holder.tvLabel.setTag(holder);
                holder.tvLabel.setOnClickListener(m_valueClickListener);
                
                // INDICATOR holder (to show audio only, web only, and mute flags)
                holder.llIndicatorHolder = (LinearLayout)convertView.findViewById(R.id.indicator_holder);

                holder.tvTopLabel = (TextView)convertView.findViewById(R.id.grid_item_top_text);
                
                if(holder.ivAvatar != null)
                {
                    holder.defaultAvatar = holder.ivAvatar.getBackground();
                }
                
                // The holder is stored on the cell so a recycled convertView can return it through
                // getTag.
                convertView.setTag(holder);
            }

            if(o != null)
            {
                // A non-empty display name is used as the label; an empty one falls back to the
                // phone number's UI string.
                String nameStr = o.getDisplayName().toString();
                if(!"".equals(nameStr))
                {
                    holder.tvLabel.setText(nameStr);
                    // The label allows at most 3 lines; longer names are cut at the end of the
                    // third line and end in "...".
                    if(holder.tvLabel.getLineCount() > 3)
                    {
                        int lineEndIndex = holder.tvLabel.getLayout().getLineEnd(2);
                        // getLineEnd(2) is the character offset where the third line ends. Three
                        // characters are dropped for the "...", so the text keeps its length: if
                        // the third line ends at 40, characters 0 to 36 are kept and the label is
                        // 40 long.
                        String text = holder.tvLabel.getText().subSequence(0, lineEndIndex - 3) + "...";
                        holder.tvLabel.setText(text);
                    }
                }
                else
                {
                    String phoneString = o.getPhone().toUIString();                
                    holder.tvLabel.setText(phoneString);
                }
                // Sets the avatar on the background, the same layer defaultAvatar was read from,
                // so a participant without a picture shows the layout's default.
                holder.ivAvatar.setBackgroundDrawable(o.getGenericAvatar(m_parentActivity, holder.defaultAvatar));

                // Recycled cells keep their old indicators, so they are cleared before this
                // participant's flags are added again.
                holder.llIndicatorHolder.removeAllViews();              

                if(o.getIsWebOnly())
                {
                    ImageView indicator = new ImageView(m_parentActivity);
                    indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                    indicator.setBackgroundResource(R.drawable.indicator_web_only);
                    holder.llIndicatorHolder.addView(indicator);
                }
                
                if(o.getIsAudioOnly())
                {
                    // An audio-only participant with a valid phone number gets the audio-only
                    // icon; one without a valid number gets the VoIP icon.
                    if(o.getPhone().isValidNumber())
                    {
                        ImageView indicator = new ImageView(m_parentActivity);
                        indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                        indicator.setBackgroundResource(R.drawable.indicator_audio_only);
                        holder.llIndicatorHolder.addView(indicator);                
                    }
                    else
                    {
                        ImageView indicator = new ImageView(m_parentActivity);
                        indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                        indicator.setBackgroundResource(R.drawable.indicator_voip);
                        holder.llIndicatorHolder.addView(indicator);                
                    }
                }

                if(o.getIsMuted())
                {
                    ImageView indicator = new ImageView(m_parentActivity);
                    indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                    indicator.setBackgroundResource(R.drawable.indicator_mute);
                    holder.llIndicatorHolder.addView(indicator);                
                }

                // An error participant shows its error message on the top label, and any
                // indicators added above are removed.
                if(o.isErrorParticipant())
                {
                    holder.tvTopLabel.setVisibility(View.VISIBLE);
                    holder.tvTopLabel.setText(o.getErrorMessage(m_parentActivity));
                    holder.llIndicatorHolder.removeAllViews();
                }
                else
                {
                    // Hidden explicitly, so a recycled cell that last showed an error participant
                    // does not keep its message.
                    holder.tvTopLabel.setVisibility(View.GONE);
                }
            }

            // Set even when o is null; the click listener reads this as the participant for the
            // cell.
            holder.tag = o;
            return convertView;
        }
        
        /**
         * Caches a cell's views and the participant it shows. getView stores it on the cell and on
         * the label, and the click listener reads it back from there.
         */
        public static class ViewHolder 
        {
            Object tag;
            int type;
            Drawable defaultAvatar;
            TextView tvTopLabel;
            TextView tvLabel;
            
            LinearLayout llIndicatorHolder;
            ImageView ivAvatar;
        }

    }
      
}
