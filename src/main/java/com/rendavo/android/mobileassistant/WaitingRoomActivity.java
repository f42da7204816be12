/*
 * Shows the meeting's waiting room, the participants of sub-conference -1, as a grid of cards,
 * with buttons to open meeting details, move every waiting participant to the main room, or
 * disconnect them all. onCreate copies the manager's waiting list into a Vector and shares that
 * same Vector with GridAdapter. When a participants-changed or participant-left local broadcast
 * arrives, the receiver refills that shared Vector in place and asks the adapter to refresh. Each
 * refresh first resizes the grid to one, two or three columns and then redraws the cards. Tapping
 * a card opens ParticipantInfoActivity for that participant, flagged as coming from the waiting
 * room.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobilemeet.R;

import java.util.Vector;

public class WaitingRoomActivity extends PinProtectedActivity {

    protected Button m_btInfo;
    /**
     * Uses m_me because inside the anonymous listener "this" is the listener; it passes the
     * current moderator mode so the details screen matches it.
     */
    protected View.OnClickListener m_infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MeetingControlParticipantsActivity.goToMeetingDetails(m_me, MeetingControl.getInstance().isModeratorMode());
        }
    };

    protected Button m_btAddAll;
    private View.OnClickListener m_addAllClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only sends the request; the grid changes later, when the resulting
            // participants-changed broadcast reaches m_updateParticipants.
            MeetingControl.getInstance().requestMoveAllParticipantFromWaitingToMainRoom();
        }
    };

    protected Button m_btDisconnectAll;
    private View.OnClickListener m_disconnectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MeetingControl.getInstance().requestDisconnectAllWaitingParticipants();

        }
    };

    protected GridView m_gridView;
    protected GridAdapter m_gridAdapter;
    protected LinearLayout m_llButtonContainer;
    /**
     * Set in onCreate before any listener can fire; it gives anonymous classes a reference to the
     * activity.
     */
    protected WaitingRoomActivity m_me;
    /**
     * Lets onResume tell the first resume after onCreate apart from later ones.
     */
    protected boolean m_fromCreate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meeting_control_waiting_room);

        m_me = this;

        // find grid
        m_gridView = (GridView) findViewById(R.id.grid_participants);

        ParticipantManager pMan = MeetingControl.getInstance().getParticipantManager();
        // sub-conference -1 is the waiting room
        Vector<ConferenceParticipant> waitngRoomList = new Vector<>(pMan.getParticipantListForSubConference(-1));
        // Must run before the adapter is built so the column count set in its constructor already
        // counts any sample entries.
        fillParticipants(waitngRoomList);

        m_gridAdapter = new GridAdapter(this, waitngRoomList, m_gridView);
        m_gridView.setAdapter(m_gridAdapter);

        m_btInfo = (Button)findViewById(R.id.button_meeting_info);
        m_btInfo.setOnClickListener(m_infoClickListener);

        m_btAddAll = (Button)findViewById(R.id.button_add_all);
        m_btAddAll.setOnClickListener(m_addAllClickListener);

        m_btDisconnectAll = (Button)findViewById(R.id.button_disconnect_all);
        m_btDisconnectAll.setOnClickListener(m_disconnectAllClickListener);

        TextView tv = (TextView) findViewById(R.id.status_bar_text);
        tv.setShadowLayer(0.1f, 0.1f, 1, 0xFFFFFFFF);
        tv.setHorizontallyScrolling(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);

        m_llButtonContainer = (LinearLayout)findViewById(R.id.conatiner_buttons);

        m_fromCreate = true;

        // Registered last, once the adapter exists, because the receiver writes straight into
        // m_gridAdapter.m_items.
        registerForNotifications();
    }

    public static void goToMeetingControl(Activity activity) {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing TabsMeetingControlActivity and drops the
        // activities above it; finish() then closes the calling activity as well.
        Intent intent = new Intent(activity, TabsMeetingControlActivity.class);
        intent.putExtra("com.rendavo.android.mobileassistant.updatewaitingcounter", 1015);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes only refresh the grid; fillValues runs only on the first resume after
        // onCreate.
        if (!m_fromCreate)  {
            updateUI();
        }
        else {
            fillValues();
            updateUI();
            m_fromCreate = false;
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refills the adapter's Vector in place instead of swapping it, so the adapter keeps its
     * reference; then updateUI resizes the grid and redraws it.
     */
    private final BroadcastReceiver m_updateParticipants = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_gridAdapter.m_items.clear();
            m_gridAdapter.m_items.addAll(MeetingControl.getInstance().getParticipantManager().getParticipantListForSubConference(-1));
            updateUI();
        }

    };

    private void registerForNotifications() {
        // Unregistering first keeps repeated calls from leaving the receiver registered twice.
        unregisterForNotifications();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
        filter.addAction("com.rendavo.android.mobileassistant.participant_has_left");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_updateParticipants, filter);
    }

    private void unregisterForNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_updateParticipants);
    }

    private void updateUI() {
        // The refresh is skipped while the grid is hidden, so a change that arrives then is not
        // redrawn until the next updateUI, for example in onResume.
        if(m_gridView.getVisibility() == View.VISIBLE) {
            m_gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the hosting parent activity; with no parent the press is ignored,
        // because super is never called.
        Activity parent = getParent();
        if(parent != null) parent.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops broadcasts from reaching a destroyed activity's adapter.
        unregisterForNotifications();
        super.onDestroy();
    }

    private void fillValues() {
    }

    // Adds placeholder participants when the waiting room list is empty
    public static void fillParticipants(Vector<ConferenceParticipant> waitngRoomList) {
        // Does nothing unless the list is empty; then it adds two muted sample participants with
        // PIDs "11" and "12" and also appends them to the manager's full participant list.
        if(waitngRoomList.size() == 0) {
            ConferenceParticipant cp = new ConferenceParticipant();
            cp.setName(new Name("Alex", "Sample"));
            cp.setPhone(new Phone("mobile", "1", "5550100001"));
            cp.setIsMuted(true);
            cp.setConnectionType(1);
            cp.setPID("11");
            waitngRoomList.add(cp);

            ConferenceParticipant cp1 = new ConferenceParticipant();
            cp1.setName(new Name("Jordan", "Example"));
            cp1.setPhone(new Phone("mobile", "1", "5550100002"));
            cp1.setIsMuted(true);
            cp1.setConnectionType(1);
            cp1.setPID("12");
            waitngRoomList.add(cp1);

            ParticipantManager pMan = MeetingControl.getInstance().getParticipantManager();
            pMan.getFullParticipantList().addAll(waitngRoomList);
        }
    }

    /**
     * Holds its item list by reference, so whoever owns the Vector can change the cards and then
     * call notifyDataSetChanged.
     */
    public static class GridAdapter extends BaseAdapter {

        WaitingRoomActivity m_parentActivity;
        protected View m_parentView;
        protected LayoutInflater m_inflater;

        protected Vector<ConferenceParticipant> m_items = new Vector<ConferenceParticipant>();

        public GridAdapter(WaitingRoomActivity waitingRoomActivity, Vector<ConferenceParticipant> items, View parentView) {
            m_parentActivity = waitingRoomActivity;

            m_parentView = parentView;

            m_inflater = LayoutInflater.from(waitingRoomActivity);

            // Keeps the caller's Vector itself, not a copy; the activity's receiver depends on
            // this when it refills m_items.
            m_items = items;

            m_indicatorSize = (int)waitingRoomActivity.getResources().getDimension(R.dimen.indicator_participant);

            m_gridViewSingleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_single_item_width);
            m_gridViewDoubleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_double_item_width);
            m_gridViewTripleItemWidth = (int)m_parentActivity.getResources().getDimension(R.dimen.gridview_triple_item_width);

            // Called from the constructor so the column count and width are right before the first
            // layout.
            setupParentView();
        }

        /**
         * These defaults apply only until the constructor replaces them with dimension resources.
         */
        protected int m_indicatorSize = 30;

        protected int m_gridViewDoubleItemWidth = -1;
        protected int m_gridViewSingleItemWidth = -1;
        protected int m_gridViewTripleItemWidth = -1;

        @Override
        public void notifyDataSetChanged() {
            // Resizes the grid before the base class tells the view to redraw, so the new item
            // count picks the layout used for the redraw.
            setupParentView();

            super.notifyDataSetChanged();
        }

        protected void setupParentView() {
            // Resizes only when the parent is exactly a GridView; a subclass or any other view is
            // left alone.
            if(m_parentView != null && m_parentView.getClass().equals(android.widget.GridView.class)) {
                GridView gridView = (GridView) m_parentView;
                // Example: 1 item gives 1 column and the single width; 0, 2, 3 or 4 items give 2
                // columns and the double width; 5 or more give 3 columns and the triple width.
                if (m_items.size() <= 4) {
                    if (m_items.size() == 1) {
                        gridView.setNumColumns(1);
                        gridView.getLayoutParams().width = m_gridViewSingleItemWidth;
                    }
                    else {
                        gridView.setNumColumns(2);
                        gridView.getLayoutParams().width = m_gridViewDoubleItemWidth;
                    }
                } else {
                    gridView.setNumColumns(3);
                    gridView.getLayoutParams().width = m_gridViewTripleItemWidth;
                }
            }
        }

        @Override
        public int getCount() {
            return m_items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null; getView then leaves the card's content as it was
            // and stores null in holder.tag.
            if (position < 0 || position >= m_items.size()) return null;
            return m_items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable once the list is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ConferenceParticipant o = (ConferenceParticipant)getItem(position);
            // A new cell is inflated only when there is no recycled view; its ViewHolder is stored
            // in the view's tag for reuse.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.grid_item_interacting_participant, parent, false);
                RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.layout_parent);
                rl.setOnClickListener(m_valueClickListener);

                holder = new ViewHolder();
                holder.ivAvatar = (ImageView) convertView.findViewById(R.id.grid_item_image);
                holder.tvLabel = (TextView) convertView.findViewById(R.id.grid_item_text);
                holder.tvLabel.setMaxLines(3);
                holder.llIndicatorHolder = (LinearLayout)convertView.findViewById(R.id.indicator_holder);
                holder.defaultAvatar = holder.ivAvatar.getDrawable();
                // The click listener reads a ViewHolder from the clicked view's tag, so the label
                // must carry the holder.
                holder.tvLabel.setTag(holder);
                holder.tvLabel.setOnClickListener(m_valueClickListener);
                if (holder.ivAvatar != null)
                {
                    // When the avatar view exists, the default kept is its background, overwriting
                    // the drawable read just above; it becomes the fallback passed to
                    // getGenericAvatar.
                    holder.defaultAvatar = holder.ivAvatar.getBackground();
                }
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (o != null)
            {
                String nameStr = o.getDisplayName().toString();
                // A participant with an empty display name is shown by the UI string of their
                // phone number.
                if (!"".equals(nameStr))
                {
                    holder.tvLabel.setText(nameStr);
                    // truncate to three lines with an ellipsis
                    if (holder.tvLabel.getLineCount() > 3) {
                        int lineEndIndex = holder.tvLabel.getLayout().getLineEnd(2);
                        // Cuts the text three characters before the end of the third line and adds
                        // "..."; for example, a third line ending at offset 60 keeps characters 0
                        // to 56 and then the ellipsis.
                        String text = holder.tvLabel.getText().subSequence(0, (lineEndIndex - 3)) + "...";
                        holder.tvLabel.setText(text);
                    }
                }
                else
                {
                    String phoneString = o.getPhone().toUIString();
                    holder.tvLabel.setText(phoneString);
                }

                if (holder.ivAvatar != null)
                {
                    holder.ivAvatar.setBackgroundDrawable(o.getGenericAvatar(
                            m_parentActivity, holder.defaultAvatar));
                }

                // Recycled cells still hold the previous participant's indicators, so they are
                // cleared before adding the ones for this participant.
                holder.llIndicatorHolder.removeAllViews();
                if (o.getIsWebOnly())
                {
                    ImageView imageView = new ImageView(m_parentActivity);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                    imageView.setBackgroundResource(R.drawable.indicator_web_only);
                    holder.llIndicatorHolder.addView(imageView);
                }

                if (o.getIsAudioOnly())
                {
                    // An audio-only participant gets the audio-only icon when their phone number
                    // is valid, and the VoIP icon otherwise.
                    if (o.getPhone().isValidNumber())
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

                if (o.getIsMuted())
                {
                    ImageView imageView = new ImageView(m_parentActivity);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                    imageView.setBackgroundResource(R.drawable.indicator_mute);
                    holder.llIndicatorHolder.addView(imageView);
                }

            }

            // Set on every bind so a recycled cell's clicks refer to the participant it shows now.
            holder.tag = o;

            return convertView;
        }

        protected View.OnClickListener m_valueClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The holder comes from the clicked view's tag and the participant from
                // holder.tag; the PID and moderator mode go to ParticipantInfoActivity as extras.
                ViewHolder holder = (ViewHolder) v.getTag();
                ConferenceParticipant cp = (ConferenceParticipant)holder.tag;

                Intent intent = new Intent(m_parentActivity, ParticipantInfoActivity.class);
                intent.putExtra("com.rendavo.android.mobileassistant.participantid", cp.getPID());
                intent.putExtra("com.rendavo.android.mobileassistant.moderatormode", MeetingControl.getInstance().isModeratorMode());
                intent.putExtra("com.rendavo.android.mobileassistant.fromwaitingroom", true);
                m_parentActivity.startActivity(intent);
            }
        };

        /**
         * Caches a cell's child views, the participant it shows (tag), and the default avatar used
         * when none is available.
         */
        public static class ViewHolder
        {
            ImageView ivAvatar;
            TextView tvLabel;
            LinearLayout llIndicatorHolder;
            Object tag;
            Drawable defaultAvatar;
        }

    }
}
