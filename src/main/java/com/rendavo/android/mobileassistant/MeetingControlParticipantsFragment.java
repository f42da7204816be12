/*
 * Shows the main-room participants of the current meeting as a grid of tiles and keeps it in step
 * with local broadcasts. onCreateView builds a GridAdapter from the ParticipantManager's main-room
 * list and its error participants. onResume registers a receiver whose actions map to
 * RunnableWithIntent objects, and most of them end in updateUI, which rebuilds the adapter's list
 * and resizes the grid's columns. getView picks one of four tile layouts and draws the name,
 * avatar, status indicators and role label. The fragment also shows recording alerts, offers a
 * context menu for adding participants, and shares the MeetingControl and ParticipantManager
 * singletons through mCtl and pMan.
 */
package com.rendavo.android.mobileassistant;

import java.util.Collections;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantComparatorByAttribute;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.MessageControl;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;

/**
 * Shows the participants of a meeting in a grid
 */
@TargetApi(23)
public class MeetingControlParticipantsFragment extends OptionsMenuFragment
{

    /**
     * Simple class name, used as the first entry of INFO_TAGS.
     */
    private final String className = MeetingControlParticipantsFragment.class.getSimpleName();
    /**
     * Tag set passed to Logger for the info messages in checkMainList, getLocalAndMod and
     * updateMeetingRecordingView.
     */
    private final String[] INFO_TAGS = new String[]
        { className, "mm.start.info", "mm.info" };

    private View view;
    protected GridView m_gridView;
    protected GridAdapter m_gridAdapter;
    /**
     * Taken when the fragment is constructed; onCreateView and onResume fetch both again, and
     * getView replaces pMan on every bind.
     */
    MeetingControl mCtl = MeetingControl.getInstance();
    ParticipantManager pMan = mCtl.getParticipantManager();
    protected RelativeLayout m_statusBar;
    protected StatusBarAdapter m_statusBarAdapter;
    private TextView m_codecType;

    /**
     * Static, so every instance of this fragment shares them; setHeight overwrites all three
     * (s_padding with 0, the others with the action bar height) before any of them is used as
     * padding.
     */
    static int l_padding = 194;
    static int p_padding = 184;
    static int s_padding = 50;

    /**
     * Lets a receiver hand its intent to the runnable: run(Intent) stores it in m_intent and then
     * calls run(); none of the run() bodies shown here read m_intent.
     */
    private abstract class RunnableWithIntent implements Runnable
    {
        Intent m_intent;

        public void run(Intent intent)
        {
            m_intent = intent;

            run();
        }
    };

    private final static Handler m_handler = new Handler();

    /**
     * A tap on the background first closes whichever of the chat, keypad and share popovers are
     * open, and more than one can close on the same tap; only when none is open and the device is
     * in landscape does it reset the toolbar height.
     */
    protected View.OnClickListener m_hideClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (TabsMeetingControlActivity.m_sharePopover.isOpened() || TabsMeetingControlActivity.m_chatContainer.isOpened()
                    || TabsMeetingControlActivity.m_keypadContainer.isOpened())
            {
                if (TabsMeetingControlActivity.m_chatContainer.isOpened())
                {
                    TabsMeetingControlActivity.hideChatPopover();
                }

                if (TabsMeetingControlActivity.m_keypadContainer.isOpened())
                {
                    TabsMeetingControlActivity.closePhonePad();
                }

                if (TabsMeetingControlActivity.m_sharePopover.isOpened())
                {
                    TabsMeetingControlActivity.hideSharePopover();
                }
            }
            else
            {
                int orientation = AppClass.getInstance().getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    ScreenSlidePageFragment.setToolbarHeight();
                }
            }

        }
    };

    /**
     * Same logic as m_hideClickListener, but it runs on ACTION_DOWN for the grid itself.
     */
    protected View.OnTouchListener m_hideTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (TabsMeetingControlActivity.m_sharePopover.isOpened() || TabsMeetingControlActivity.m_chatContainer.isOpened()
                        || TabsMeetingControlActivity.m_keypadContainer.isOpened())
                {
                    if (TabsMeetingControlActivity.m_chatContainer.isOpened())
                    {
                        TabsMeetingControlActivity.hideChatPopover();
                    }

                    if (TabsMeetingControlActivity.m_keypadContainer.isOpened())
                    {
                        TabsMeetingControlActivity.closePhonePad();
                    }

                    if (TabsMeetingControlActivity.m_sharePopover.isOpened())
                    {
                        TabsMeetingControlActivity.hideSharePopover();
                    }
                }
                else
                {
                    int orientation = AppClass.getInstance().getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        ScreenSlidePageFragment.setToolbarHeight();
                    }
                }

            }
            // Returning false leaves the event unconsumed, so the grid still scrolls and its tiles
            // still get their clicks.
            return false;
        }
    };

    private boolean m_hasClickedRecordingNotice = false;
    /**
     * True while the recording alert is on screen; updateMeetingRecordingView will not show a
     * second one while it is set, and the alert's OK button clears it.
     */
    private boolean m_recordingNoticeShowing = false;
    /**
     * Re-entry guard for GridAdapter.notifyDataSetChanged; while it is true, a nested call returns
     * without doing anything.
     */
    private boolean m_isUpdating = false;
    private String m_codec = "";
    private boolean m_isHD = false;

    /**
     * Set by onCreateView and cleared by the next onResume, so fillValues runs once for each view
     * that is created rather than on every resume.
     */
    private boolean m_fromCreate = false;
    
    /**
     * Role labels are read once, when the fragment is constructed, from the application context.
     */
    private String m_presenter = AppClass.getContext().getResources().getString(R.string.presenter);
    private String m_moderatorLabel = AppClass.getContext().getResources().getString(R.string.moderator);
    private String m_coModeratorLabel = AppClass.getContext().getResources().getString(R.string.co_moderator);
    private String m_sharing = AppClass.getContext().getResources().getString(R.string.sharing);

    /**
     * Cached by getLocalAndMod for checkMainList; onResume and the conference-ended handler set
     * both to null so the next lookup fetches them fresh.
     */
    private ConferenceParticipant m_local;
    private ConferenceParticipant m_moderator;

    private RunnableWithIntent m_updateModeratorRecordItem = new RunnableWithIntent()
    {
        @Override
        public void run()
        {
            // Forces fromMeeting to false so that updateMeetingRecordingView takes its show-alert
            // branch unless an alert is already on screen.
            mCtl.setFromMeeting(false);
            updateMeetingRecordingView();
        }
    };

    private RunnableWithIntent m_updateParticipants = new RunnableWithIntent()
    {
        @Override
        public void run()
        {
            updateUI();
        }
    };

    private RunnableWithIntent m_raiseHandQueueChanged = new RunnableWithIntent()
    {
        @Override
        public void run()
        {
            updateUI();
        }
    };

    protected RunnableWithIntent m_participantLeft = new RunnableWithIntent()
    {
        @Override
        public void run()
        {
            updateUI();
        }
    };

    protected RunnableWithIntent m_onlineConnectionChanged = new RunnableWithIntent()
    {
        @Override
        public void run()
        {
        }
    };

    // Listens for changes in the text of the status bar.
    private final StatusBarAdapter.StatusBarListener m_statusBarListener = new StatusBarAdapter.StatusBarListener()
    {
        @Override
        public void updateStatusBar(String txt)
        {
            // Only a status bar text that equals the MeetingStopRecording string triggers the
            // alert; null and any other text are ignored.
            if (txt != null)
            {
                if (txt.equals(AppClass.getInstance().getString(R.string.MeetingStopRecording)))
                {
                    showRecordingStoppedAlert();
                }
            }
        }
    };

    protected RunnableWithIntent m_conferenceEnded = new RunnableWithIntent()
    {
        @Override
        public void run()
        {
            // Drops the cached local and moderator participants, which belong to the meeting that
            // just ended.
            m_local = null;
            m_moderator = null;
            updateUI();
        }
    };

    /**
     * Handles only the raised-hand action; any other action leaves run null and the broadcast does
     * nothing.
     */
    private final BroadcastReceiver onParticipantRaiseHandChange = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            RunnableWithIntent run = null;

            String action = intent.getAction();

            switch (action)
            {
                case "notification.participant.raised.hand.change":
                    run = m_raiseHandQueueChanged;
                    break;
            }

            if ((run != null) && (intent != null))
            {
                run.run(intent);
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager in registerForNotifications; it picks a runnable by
     * comparing the action against each known name in turn.
     */
    private final BroadcastReceiver m_onConferenceStateChanged = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            RunnableWithIntent run = null;

            String action = intent.getAction();

            if (action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded"))
            {
                run = m_updateModeratorRecordItem;
            }
            else if (action.equals("com.rendavo.android.mobileassistant.participants_changed"))
            {
                run = m_updateParticipants;
            }
            else if (action.equals("com.rendavo.android.mobileassistant.participant_has_left"))
            {
                run = m_participantLeft;
            }
            else if (action.equals("com.rendavo.android.mobileassistant.online_connection_changed"))
            {
                run = m_onlineConnectionChanged;
            }
            else if (action.equals("com.rendavo.android.mobileassistant.conference_ended"))
            {
                run = m_conferenceEnded;
            }
            else if (action.equals("notification.participant.raised.hand.change"))
            {
                run = m_raiseHandQueueChanged;
            }

            // An action that matches no branch, such as codec_changed, which is in the filter,
            // leaves run null and is ignored.
            if ((run != null) && (intent != null))
            {
                run.run(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Recomputes the padding for the new orientation, then refreshes the grid so setupParentView
     * picks the column count for that orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        setHeight();

        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Called first, before anything is inflated.
        LiveActivity.stopTrackMeetingStart();

        // Fetched again so the view uses the current MeetingControl instance, not the one captured
        // when the fragment was constructed.
        mCtl = MeetingControl.getInstance();
        pMan = mCtl.getParticipantManager();
        view = inflater.inflate(R.layout.meeting_control_participants, container, false);

        final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.meeting_control_participants);
        layout.setOnClickListener(m_hideClickListener);

        // On every layout pass, moves the activity's toolbar so its bottom edge sits on this
        // view's bottom: for example bottom 1800 and toolbar height 150 animate y to 1650.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom)
            {
                Logger.defaultLogger.log("mm.*.debug", "layout change bottom height old --> {0} {1}", bottom,
                        oldBottom);

                RelativeLayout toolBar = TabsMeetingControlActivity.getToolBar();

                ObjectAnimator.ofFloat(toolBar, "y", bottom - toolBar.getHeight()).start();
                Logger.defaultLogger.log("mm.*.debug", "layout change toolbar height --> {0}", toolBar.getHeight());
                Logger.defaultLogger.log("mm.*.debug", "layout change toolbar height y --> {0}", toolBar.getY());

            }
        });

        // Must come after inflation, because switchBackground looks up the root layout through the
        // view field.
        switchBackground();

        m_gridView = (GridView) view.findViewById(R.id.grid_participants);
        // Must be assigned before GridAdapter is built, because the adapter's constructor calls
        // setupParentView, which sets columns on m_gridView.
        m_gridView.setOnTouchListener(m_hideTouchListener);

        // Main-room participants and error participants are passed separately; setupItems later
        // appends the error ones after the sorted main list.
        ArrayList<ConferenceParticipant> participantList = pMan.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX);
        ArrayList<ConferenceParticipant> errorParticipants = pMan.getErrorParticipants();
        ArrayList<ConferenceParticipant> mainList = checkMainList(participantList);

        // At construction m_items is still empty, so setupParentView sees size 0: in portrait that
        // gives 2 columns (0 is at most 4 and is not 1), and in landscape it falls through to 5
        // columns.
        m_gridAdapter = new GridAdapter(this, mainList, errorParticipants, m_gridView);
        m_gridView.setAdapter(m_gridAdapter);

        m_statusBar = (RelativeLayout) view.findViewById(R.id.status_bar);
        // The status bar stays hidden; its adapter is only started and stopped in onResume and
        // onPause, where its listener can raise the recording-stopped alert.
        m_statusBarAdapter = new StatusBarAdapter(m_statusBarListener);
        m_statusBar.setVisibility(View.GONE);

        m_fromCreate = true;

        // Called after m_gridView is assigned, because setHeight sets padding on it.
        setHeight();

        return view;
    }

    /**
     * Pads the grid by the action bar height so tiles are not hidden under the bars. With a height
     * of 120, portrait gives padding (0, 120, 0, 120) and landscape gives (0, 0, 0, 120); any
     * other orientation value leaves the padding as it was.
     */
    private void setHeight()
    {
        if (getResources() != null)
        {
            int toolbarHeight = TabsMeetingControlActivity.getActionBars().getHeight();

            Logger.defaultLogger.log("mm.*.debug", "initial toolbar height --> {0}", toolbarHeight);

            s_padding = 0;
            p_padding = toolbarHeight;
            l_padding = toolbarHeight;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                m_gridView.setPadding(0, 0, 0, l_padding);

            }
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {

                m_gridView.setPadding(s_padding, p_padding, s_padding, p_padding);
            }
        }
    }

    /**
     * Returns a new list holding the given participants. In moderator mode it also makes sure the
     * cached moderator and local participant are present, and it fetches both if either cache is
     * empty. Missing entries are appended to the passed list itself before it is copied, and
     * contains relies on ConferenceParticipant's equals to spot duplicates.
     */
    private ArrayList<ConferenceParticipant> checkMainList(ArrayList<ConferenceParticipant> original)
    {
        ArrayList<ConferenceParticipant> ret = new ArrayList<ConferenceParticipant>();
        // Unboxed in the if statements below.
        Boolean isModerator = mCtl.isModeratorMode();

        if (m_local == null || m_moderator == null)
        {
            if (isModerator == true)
            {
                getLocalAndMod();
            }
        }

        if (m_moderator != null)
        {
            if (!original.contains(m_moderator))
            {
                 if(isModerator)
                    {
                          original.add(m_moderator);
                        Logger.defaultLogger.log(INFO_TAGS, "added moderator to list: {0}", m_moderator.getPID());
                    }
            }
        }

        if (m_local != null)
        {
            if (!original.contains(m_local))
            {
                if(isModerator)
                {
                      original.add(m_local);
                    Logger.defaultLogger.log(INFO_TAGS, "added local to list: {0}", m_local.getPID());
                }
            }
        }

        // The copy is made while holding the passed list's monitor; the adapter later sorts and
        // prepends to its own list, which leaves the caller's list untouched.
        synchronized(original){
        ret.addAll(original);
        return ret;
        } 
    }

    /**
     * Stops the status bar, stops listening for broadcasts, and resets fromMeeting to false, so
     * the next onResume runs the recording check again and shows the alert if the conference is
     * still recording.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        m_statusBarAdapter.stop(this.getActivity());

        unregisterForNotifications();
        mCtl.setFromMeeting(false);
    }

    /**
     * Order: fetch the singletons again, clear the cached participants, apply branding, start the
     * status bar, register the receiver, refresh the grid, run the recording check, set the
     * padding, and on the first resume after onCreateView call fillValues.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        mCtl = MeetingControl.getInstance();
        pMan = mCtl.getParticipantManager();
        m_local = null;
        m_moderator = null;

        switchBackground();

        m_statusBarAdapter.start(getActivity());
        registerForNotifications();
        // Called directly on the adapter instead of through updateUI, so the list is rebuilt even
        // while the grid is not visible.
        m_gridAdapter.notifyDataSetChanged();

        updateMeetingRecordingView();

        setHeight();

        if (m_fromCreate)
        {
            fillValues();
            m_fromCreate = false;
        }
    }

    /**
     * Alternates the shared fromMeeting flag. If the alert is showing, the flag becomes false. If
     * it is not showing and the flag is false, showParticipantAlert runs and the flag becomes
     * true. If it is not showing and the flag is true, the flag becomes false without an alert. So
     * two calls in a row show the alert on the first call only.
     */
    public void updateMeetingRecordingView()
    {
        Boolean fromMeeting = mCtl.getFromMeeting();

        Logger.defaultLogger.log(INFO_TAGS, "Value of getFromMeeting: {0}", fromMeeting);

        if (!m_recordingNoticeShowing)
        {
            if (!fromMeeting)
            {
                showParticipantAlert();
                mCtl.setFromMeeting(true);
            }
            else
            {
                mCtl.setFromMeeting(false);
            }
        }
        else
        {
            mCtl.setFromMeeting(false);
        }
    }

    /**
     * Fetches the leader and local participant from the manager and logs their PIDs, or a
     * placeholder text for each one that is null.
     */
    public void getLocalAndMod()
    {
        m_moderator = pMan.getLeaderParticipant();
        m_local = pMan.getLocalParticipant();

        String mod = m_moderator == null ? "moderator null" : m_moderator.getPID();
        Logger.defaultLogger.log(INFO_TAGS, "getLocalAndMod: {0}", mod);

        String local = m_local == null ? "local null" : m_local.getPID();
        Logger.defaultLogger.log(INFO_TAGS, "getLocalAndMod: {0}", local);
    }

    /**
     * Does nothing unless the conference is recording. The dialog cannot be cancelled, so the user
     * must press OK, which clears m_recordingNoticeShowing and sets m_hasClickedRecordingNotice.
     */
    private void showParticipantAlert()
    {
        if (mCtl.getConference().isRecording())
        {
            m_recordingNoticeShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getActivity().getString(R.string.participantRecordingAlert));
            builder.setCancelable(false);
            builder.setNegativeButton(getActivity().getString(R.string.BTNok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    m_hasClickedRecordingNotice = true;
                    m_recordingNoticeShowing = false;
                }
            });
            builder.show();
        }
    }

    /**
     * Called from the status bar listener; the alert appears only if the conference reports that
     * it is no longer recording.
     */
    private void showRecordingStoppedAlert()
    {
        if (!mCtl.getConference().isRecording())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getActivity().getString(R.string.MeetingStopRecording));
            builder.setCancelable(false);
            builder.setNegativeButton(getActivity().getString(R.string.BTNok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Keeps three lists: m_realItems is the main-room list from the manager, m_errorItems holds
     * error participants, and m_items is what the grid shows, rebuilt by setupItems. In moderator
     * mode position 0 is a blank add-participant placeholder.
     */
    public class GridAdapter extends BaseAdapter
    {
        public static final int ITEM_TYPE_NORMAL = 0;
        public static final int ITEM_TYPE_ACTIVE = 1;
        public static final int ITEM_TYPE_ERROR = 2;
        public static final int ITEM_TYPE_ADD_PARTICIPANT = 3;

        private MeetingControlParticipantsFragment m_parentFragment;
        protected LayoutInflater m_inflater;
        /**
         * Guards the replacement of m_realItems in notifyDataSetChanged and the copy taken from it
         * in setupItems.
         */
        private final Object lockObj = new Object();
        protected View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return false;
            }
        };

        /**
         * Registers the tapped view for a context menu and opens it at once; the fragment's
         * onCreateContextMenu fills in the entries.
         */
        protected View.OnClickListener m_addParticipantClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                m_parentFragment.registerForContextMenu(v);
                m_parentFragment.getActivity().openContextMenu(v);
            }
        };

        protected View.OnClickListener m_valueClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The clicked view's tag must be the ViewHolder; getView sets it on the label and
                // the avatar, and holder.tag holds the participant drawn at the last bind.
                final ViewHolder holder = (ViewHolder) v.getTag();
                final ConferenceParticipant correspondingParticipant = (ConferenceParticipant) holder.tag;
                Intent intent = new Intent(m_parentFragment.getActivity(), ParticipantInfoActivity.class);

                intent.putExtra("com.rendavo.android.mobileassistant.participantid", correspondingParticipant.getPID());

                m_parentFragment.startActivity(intent);
            }
        };

        /**
         * Displayed list: optional placeholder, then sorted main-room participants, then error
         * participants.
         */
        protected ArrayList<ConferenceParticipant> m_items = new ArrayList<ConferenceParticipant>();
        protected ArrayList<ConferenceParticipant> m_realItems = new ArrayList<ConferenceParticipant>();
        protected ArrayList<ConferenceParticipant> m_errorItems = new ArrayList<ConferenceParticipant>();

        public class ViewHolder
        {
            int type;
            TextView tvLabel;
            ImageView ivAvatar;
            Object tag;
            TextView tvTopLabel;
            TextView tvWaitingLabel;
            LinearLayout llIndicatorHolder;
            Drawable defaultAvatar;
            ImageWithTextButton raiseHandIndicator;
            ImageView ivDolby;
        }

        // the widths stay -1 until they are read from the dimension resources
        protected int m_indicatorSize = 30;
        protected int m_gridViewDoubleItemWidth = -1;
        protected int m_gridViewSingleItemWidth = -1;
        protected int m_gridViewTripleItemWidth = -1;
        protected int m_gridViewQuadrupleItemWidth = -1;
        protected int m_gridViewQuintupleItemWidth = -1;

        protected View m_parentView;

        /**
         * getDimension returns pixels as a float and the casts truncate, so for example 45.7
         * becomes 45.
         */
        public GridAdapter(MeetingControlParticipantsFragment parentFragment,
                ArrayList<ConferenceParticipant> realItems, ArrayList<ConferenceParticipant> errorItems,
                final View parentView)
        {
            this.m_parentFragment = parentFragment;
            m_inflater = LayoutInflater.from(m_parentFragment.getActivity());
            m_realItems = realItems;
            m_errorItems = errorItems;
            m_indicatorSize =
                    (int) m_parentFragment.getActivity().getResources().getDimension(R.dimen.indicator_participant);

            m_parentView = parentView;

            m_gridViewSingleItemWidth =
                    (int) m_parentFragment.getActivity().getResources().getDimension(R.dimen.gridview_single_item_width);
            m_gridViewDoubleItemWidth =
                    (int) m_parentFragment.getActivity().getResources().getDimension(R.dimen.gridview_double_item_width);
            m_gridViewTripleItemWidth =
                    (int) m_parentFragment.getActivity().getResources().getDimension(R.dimen.gridview_triple_item_width);
            m_gridViewQuadrupleItemWidth =
                    (int) m_parentFragment.getActivity().getResources()
                            .getDimension(R.dimen.gridview_quadruple_item_width);
            m_gridViewQuintupleItemWidth =
                    (int) m_parentFragment.getActivity().getResources()
                            .getDimension(R.dimen.gridview_quintuple_item_width);

            setupParentView();
        }

        /**
         * Rebuilds m_items. For example, three main-room participants and one error participant in
         * moderator mode give four participant tiles after the placeholder, five items in all: the
         * placeholder, the three in comparator order, then the error one. Error participants are
         * appended unsorted.
         */
        public void setupItems()
        {
            m_items.clear();

            synchronized (lockObj)
            {
                m_items.addAll(m_realItems);
            }

            Collections.sort(m_items, new ParticipantComparatorByAttribute());

            Boolean isModerator = mCtl.isModeratorMode();
            if (isModerator)
            {
                // A blank ConferenceParticipant at index 0; getItemViewType treats position 0 as
                // the add-participant tile whenever moderator mode is on.
                m_items.add(0, new ConferenceParticipant());
            }

            m_items.addAll(m_errorItems);
        }

        /**
         * Fetches the main-room list from the manager again and uses it as is, without the
         * checkMainList step done in onCreateView, then rebuilds m_items and the column layout
         * before the grid is told to redraw.
         */
        @Override
        public void notifyDataSetChanged()
        {
            if (!m_isUpdating)
            {
                // Set before the rebuild so a call that arrives during it returns immediately
                // instead of rebuilding twice.
                m_isUpdating = true;

                synchronized (lockObj)
                {
                    m_realItems = pMan.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX);
                    setupItems();
                    setupParentView();

                    super.notifyDataSetChanged();
                    m_isUpdating = false;
                }

            }

        }

        /**
         * Sets the column count and grid width from the item count, and only when the parent
         * view's class is exactly GridView. Portrait: 1 item gives 1 column, 0 or 2 to 4 give 2, 5
         * or more give 3. Landscape: 1 gives 1, 2 to 4 give 2, 5 or 6 give 3, 7 gives 4, and 0 or
         * 8 or more give 5.
         */
        protected void setupParentView()
        {
            if (m_parentView != null && m_parentView.getClass().equals(GridView.class))
            {
                if (AppClass.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    if (m_items.size() <= 4)
                    {
                        if (m_items.size() == 1)
                        {
                            m_gridView.setNumColumns(1);
                            m_gridView.getLayoutParams().width = m_gridViewSingleItemWidth;
                        }
                        else
                        {
                            m_gridView.setNumColumns(2);
                            m_gridView.getLayoutParams().width = m_gridViewDoubleItemWidth;
                        }
                    }
                    else
                    {
                        m_gridView.setNumColumns(3);
                        m_gridView.getLayoutParams().width = m_gridViewTripleItemWidth;
                    }
                }
                else
                {
                    if (m_items.size() == 1)
                    {
                        m_gridView.setNumColumns(1);
                        m_gridView.getLayoutParams().width = m_gridViewSingleItemWidth;
                    }
                    else if (m_items.size() > 1 && m_items.size() < 5)
                    {
                        m_gridView.setNumColumns(2);
                        m_gridView.getLayoutParams().width = m_gridViewDoubleItemWidth;
                    }
                    else if (m_items.size() > 4 && m_items.size() < 7)
                    {
                        m_gridView.setNumColumns(3);
                        m_gridView.getLayoutParams().width = m_gridViewTripleItemWidth;
                    }
                    else if (m_items.size() > 6 && m_items.size() < 8)
                    {
                        m_gridView.setNumColumns(4);
                        m_gridView.getLayoutParams().width = m_gridViewQuadrupleItemWidth;
                    }
                    else
                    {
                        m_gridView.setNumColumns(5);
                        m_gridView.getLayoutParams().width = m_gridViewQuintupleItemWidth;
                    }
                }
            }
        }

        @Override
        public int getCount()
        {
            // Counts the placeholder and error participants as well, since they are all in
            // m_items.
            return m_items.size();
        }

        @Override
        public Object getItem(int position)
        {
            Object ret = null;

            // Out-of-range positions return null instead of throwing.
            if (position >= 0 && position < m_items.size())
                ret = m_items.get(position);

            return ret;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Position 0 in moderator mode is always the add tile. Otherwise an error participant wins
         * over one who is talking, and a null item counts as normal.
         */
        @Override
        public int getItemViewType(int position)
        {
            int ret = ITEM_TYPE_NORMAL;
            Boolean isModerator = mCtl.isModeratorMode();

            if (position == 0 && isModerator)
            {
                ret = ITEM_TYPE_ADD_PARTICIPANT;
            }
            else
            {
                ConferenceParticipant current = (ConferenceParticipant) getItem(position);

                if (current != null)
                {
                    if (current.isErrorParticipant())
                    {
                        ret = ITEM_TYPE_ERROR;
                    }
                    else if (current.isTalking())
                    {
                        ret = ITEM_TYPE_ACTIVE;
                    }
                    else
                    {
                        ret = ITEM_TYPE_NORMAL;
                    }
                }
            }

            return ret;
        }

        @Override
        public int getViewTypeCount()
        {
            Boolean isModerator = MeetingControl.getInstance().isModeratorMode();
            if (isModerator)
            {
                // Values 0 through 3 are in use, so the grid is told there are four types.
                return ITEM_TYPE_ADD_PARTICIPANT + 1;
            }
            else
            {
                // The grid reads this count only once, when the adapter is attached, so it stays
                // the same even if moderator mode turns on later.
                return ITEM_TYPE_ADD_PARTICIPANT + 1;
            }
        }

        /**
         * Binds one tile: it takes the latest participant data, reuses or inflates a view for the
         * tile type, and then draws the name, avatar, indicators, raised hand and role label. The
         * tiles' click listeners read holder.tag, which is set last.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ConferenceParticipant data = (ConferenceParticipant) getItem(position);
            // Replaces the fragment's shared pMan field with the current manager on every bind.
            pMan = MeetingControl.getInstance().getParticipantManager();
            ConferenceParticipant local = pMan.getLocalParticipant();

            // The viewer's own role, taken from the local participant; both stay false when there
            // is none. They decide whether the raised-hand number and the presenter label are
            // shown.
            boolean isModerator = false;
            boolean isCoModerator = false;

            if (local != null)
            {
                isModerator = local.getIsModerator();
                isCoModerator = local.getIsCoModerator();
            }

            // Swaps in the manager's current object for the same PID so the tile shows fresh
            // state; if the manager has none, the list's object is used.
            if(data!=null){
            ConferenceParticipant temp = pMan.getParticipant(data.getPID());
            if(temp != null)
            {
            data = temp;
            }            
            }
            int type = getItemViewType(position);
            ViewHolder holder;
            int holderType;
            try
            {
                // A null convertView or a missing tag throws here and the catch falls back to
                // ITEM_TYPE_NORMAL.
                holderType =  ((ViewHolder) convertView.getTag()).type;
            }
            catch (Exception e)
            {
                holderType = ITEM_TYPE_NORMAL;
            }

            // A recycled view is reused only when it was built for the same tile type; otherwise
            // the type's own layout is inflated.
            if (convertView != null && ((ViewHolder) convertView.getTag()).type == type)
            {
                holder = (ViewHolder) convertView.getTag();
            }
            else
            {

                switch (type)
                {
                case ITEM_TYPE_ADD_PARTICIPANT:
                    convertView = m_inflater.inflate(R.layout.grid_item_add_participant, parent, false);
                    break;

                case ITEM_TYPE_ACTIVE:
                    convertView = m_inflater.inflate(R.layout.grid_item_active_participant, parent, false);
                    break;

                case ITEM_TYPE_NORMAL:
                    convertView = m_inflater.inflate(R.layout.grid_item_interacting_participant, parent, false);
                    break;

                case ITEM_TYPE_ERROR:
                    convertView = m_inflater.inflate(R.layout.grid_item_error_participant, parent, false);
                    break;
                }

                RelativeLayout parentLayout = (RelativeLayout) convertView.findViewById(R.id.layout_parent);
                // Overridden just below for error and add tiles, so only normal and active tiles
                // open participant info from the parent layout.
                parentLayout.setOnClickListener(m_valueClickListener);

                if (type == ITEM_TYPE_ERROR)
                {
                    // don't let error items be clicked
                    parentLayout.setOnClickListener(null);

                }
                else if (type == ITEM_TYPE_ADD_PARTICIPANT)
                {
                    parentLayout.setOnClickListener(m_addParticipantClickListener);
                }
                else
                {
                    parentLayout.setOnClickListener(m_valueClickListener);
                }

                holder = new ViewHolder();
                holder.type = type;
                holder.ivAvatar = (ImageView) convertView.findViewById(R.id.grid_item_image);
                holder.tvLabel = (TextView) convertView.findViewById(R.id.grid_item_text);
                // Names are kept to three lines; longer ones are cut further down.
                holder.tvLabel.setMaxLines(3);

                holder.tvTopLabel = (TextView) convertView.findViewById(R.id.grid_item_top_text);
                holder.tvWaitingLabel = (TextView) convertView.findViewById(R.id.grid_item_waiting_text);
                holder.llIndicatorHolder = (LinearLayout) convertView.findViewById(R.id.indicator_holder);
                // The label's tag is the holder, so a tap on the name can find the participant.
                holder.tvLabel.setTag(holder);
                holder.ivDolby = (ImageView) convertView.findViewById(R.id.dolby_indicator);
                holder.raiseHandIndicator =
                        (ImageWithTextButton) convertView.findViewById(R.id.raise_hand_indicator);

                // Starts with the role label hidden and the name's bottom margin at 3; the role
                // logic below sets it again on every bind.
                if (holder.tvWaitingLabel != null)
                {
                    holder.tvWaitingLabel.setVisibility(View.GONE);
                    holder.tvWaitingLabel.setText("");
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.tvLabel.getLayoutParams();
                    params.setMargins(3, 0, 3, 3);
                    holder.tvLabel.setLayoutParams(params);
                    holder.tvLabel.requestLayout();
                }

                holder.tvLabel.setOnClickListener(m_valueClickListener);
                holder.ivAvatar.setOnClickListener(m_valueClickListener);

                if (type == ITEM_TYPE_ERROR)
                {
                    holder.tvLabel.setOnClickListener(null);
                    holder.ivAvatar.setOnClickListener(null);

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.tvLabel.getLayoutParams();
                    params.setMargins(3, 0, 3, 3);
                    holder.tvLabel.setLayoutParams(params);
                    holder.tvLabel.requestLayout();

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

                    // Normal and active tiles get full opacity on their avatar background.
                    holder.ivAvatar.getBackground().setAlpha(255);
                }

                if (holder.ivAvatar != null)
                {
                    // The inflated background is kept as the fallback passed to getGenericAvatar.
                    holder.defaultAvatar = holder.ivAvatar.getBackground();
                }
                convertView.setTag(holder);
            }

            // The add tile skips the participant drawing, and a null item skips it too.
            if (data != null && type != ITEM_TYPE_ADD_PARTICIPANT)
            {
                if (holder.tvLabel != null)
                {
                    // set background
                    Drawable colourOverlay = new ColorDrawable();

                    // change the color without changing the original drawable resource
                    colourOverlay.setColorFilter(getResources().getColor(R.color.avatar_dark), PorterDuff.Mode.DST_ATOP);

                    holder.tvLabel.setBackground(colourOverlay);
                }

                // Uses the display name when it is not empty and the formatted phone number
                // otherwise.
                String txt = data.getDisplayName().toString();
                if (!"".equals(txt))
                {
                    holder.tvLabel.setText(txt);

                    // When the name runs past three lines it is cut three characters before the
                    // end of line three and given "...": if line three ends at character 60, the
                    // first 57 characters are kept and the text becomes 60 characters long.
                    if (holder.tvLabel.getLineCount() > 3)
                    {
                        int showing = holder.tvLabel.getLayout().getLineEnd(2);

                        String cut = holder.tvLabel.getText().subSequence(0, showing - 3) + "...";

                        holder.tvLabel.setText(cut);
                    }
                }
                else
                {
                    txt = data.getPhone().toUIString();
                    holder.tvLabel.setText(txt);
                }

                if (holder.ivAvatar != null)
                {
                    holder.ivAvatar.setBackground(data.getGenericAvatar(m_parentFragment.getActivity(), holder.defaultAvatar));
                }

                // Indicators are rebuilt from scratch on every bind, because a recycled view still
                // holds the previous participant's icons.
                holder.llIndicatorHolder.removeAllViews();

                // The Dolby icon appears when the participant is synced, VoIP is active and the
                // audio codec name contains "dvc" in any letter case.
                if (data.isSynced() && data.isVoipActive()
                        && data.getCurrentAudioCodec() != null
                        && data.getCurrentAudioCodec().toLowerCase().contains("dvc"))
                {
                    holder.ivDolby.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (holder.ivDolby != null)
                    {
                        holder.ivDolby.setVisibility(View.GONE);
                    }
                }

                // Audio-only participants get an indicator; once their audio status is JOINED it
                // is swapped for the audio-only icon when VoIP is off or for the VoIP icon when
                // VoIP is on.
                if (data.getIsAudioOnly())
                {
                    ImageView indicator = new ImageView(m_parentFragment.getActivity());
                    indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                    indicator.setBackgroundResource(R.drawable.indicator_audio_only);
                    holder.llIndicatorHolder.addView(indicator);

                    if (MessageControl.client_audio_connection_status_new.JOINED.equals(data.getAudioConnectionStatus()))
                    {
                        if (!data.isVoipActive())
                        {
                            holder.llIndicatorHolder.removeView(indicator);
                            indicator = new ImageView(m_parentFragment.getActivity());
                            indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                            indicator.setBackgroundResource(R.drawable.indicator_audio_only);
                            holder.llIndicatorHolder.addView(indicator);

                            if (holder.ivDolby != null)
                            {
                                holder.ivDolby.setVisibility(View.GONE);
                            }
                        }
                        else if (data.isVoipActive())
                        {
                            holder.llIndicatorHolder.removeView(indicator);
                            indicator = new ImageView(m_parentFragment.getActivity());
                            indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                            indicator.setBackgroundResource(R.drawable.indicator_voip);
                            holder.llIndicatorHolder.addView(indicator);

                            if (data.getCurrentAudioCodec() != null
                                    && data.getCurrentAudioCodec().toLowerCase().contains("dvc"))
                            {
                                holder.ivDolby.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // Web-only participants get their own indicator, and the Dolby icon is hidden.
                if (data.getIsWebOnly())
                {
                    ImageView indicator = new ImageView(m_parentFragment.getActivity());
                    indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                    indicator.setBackgroundResource(R.drawable.indicator_web_only);
                    holder.llIndicatorHolder.addView(indicator);
                    if (holder.ivDolby != null)
                    {
                        holder.ivDolby.setVisibility(View.GONE);
                    }
                }

                // A synced participant with VoIP active loses every indicator added so far, such
                // as audio-only or web-only, so only the mute icon can follow; this step must stay
                // after those blocks and before the mute block.
                if (data.isSynced() && data.isVoipActive())
                {
                    holder.llIndicatorHolder.removeAllViews();

                    if (data.getCurrentAudioCodec() != null && data.getCurrentAudioCodec().toLowerCase().contains("dvc"))
                    {
                        holder.ivDolby.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if (holder.ivDolby != null)
                        {
                            holder.ivDolby.setVisibility(View.GONE);
                        }
                    }
                }

                // The mute icon is added last, so it survives the clear just above.
                if (data.getIsMuted())
                {
                    ImageView indicator = new ImageView(m_parentFragment.getActivity());
                    indicator.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
                    indicator.setBackgroundResource(R.drawable.indicator_mute);
                    holder.llIndicatorHolder.addView(indicator);
                }

                // Shows the raised-hand icon. Orders above 9 show "...", so order 12 shows "..."
                // and order 3 shows "3".
                if (data.hasRaisedHand())
                {
                    Log.d("mm.deug","++++ checking raise hand in grid: "+data.getName()+" true");
                    if (holder.raiseHandIndicator != null)
                    {
                        holder.raiseHandIndicator.setVisibility(View.VISIBLE);
                        holder.raiseHandIndicator.setImageSource(getResources().getDrawable(R.drawable.indicator_raise_hand));
                       
                        String raisedHandOrder = (data.getRaisedHandOrder() > 9) ? "..." : data.getRaisedHandOrder().toString();
       
                        // Only moderators and co-moderators see the queue number, which is pulled
                        // right by a seventh of the avatar width: an avatar 210 pixels wide gives
                        // a right margin of -30.
                        if (isModerator || isCoModerator)
                        {
                          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.raiseHandIndicator.getTextView().getLayoutParams();
                          Log.d("mm.deug","++++ checking raise hand in size: "+holder.ivAvatar.getWidth()/7);
                          params.setMargins(0 , 15, 0-holder.ivAvatar.getWidth()/7, 0);
                          
                            holder.raiseHandIndicator.showTextFront();
                            holder.raiseHandIndicator.setText(raisedHandOrder);
                        }
                        else
                        {
                            holder.raiseHandIndicator.hideText();
                        }
                    }
                }
                else
                {
                    Log.d("mm.deug","++++ checking raise hand in grid: "+data.getName()+" false");
                    if (holder.raiseHandIndicator != null)
                    {
                        holder.raiseHandIndicator.setVisibility(View.GONE);
                        holder.raiseHandIndicator.setText("");
                        holder.raiseHandIndicator.hideText();
                    }
                }

                // Error tiles show the participant's error message on top and drop every status
                // indicator.
                if (data.isErrorParticipant())
                {
                    holder.tvTopLabel.setVisibility(View.VISIBLE);
                    holder.tvTopLabel.setText(data.getErrorMessage(m_parentFragment.getActivity()));
                    holder.llIndicatorHolder.removeAllViews();
                }
                else
                {
                    holder.tvTopLabel.setVisibility(View.GONE);
                }

                // Active (talking) tiles check the Dolby icon again from the codec when VoIP is
                // active.
                if (type == ITEM_TYPE_ACTIVE)
                {
                    if (data.isVoipActive())
                    {
                        if (data.getCurrentAudioCodec() != null && data.getCurrentAudioCodec().toLowerCase().contains("dvc"))
                        {
                            holder.ivDolby.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            if (holder.ivDolby != null)
                            {
                                holder.ivDolby.setVisibility(View.GONE);
                            }
                        }
                    }
                }

               
            }

            float density = AppClass.getInstance().getResources().getDisplayMetrics().density;

            // bottom margin of the name label when the role label is shown, by screen density
            int margin = 41;

            // Density 3.5 gives 62, exactly 3 gives 47, exactly 2.75 gives 44, and anything else,
            // such as 2.0, keeps 41.
            if (density > 3)
            {
                margin = 62;
            }
            else if (density == 3)
            {
            	margin = 47;
            }
            else if (density == 2.75)
            {
            	margin = 44;
            }

            Log.i("mm.debug", "density for margin --> " + density);
            Log.i("mm.debug", "margin --> " + margin);
            
            // Only layouts that have a role label reach this block; the label is cleared and
            // hidden first, and then at most one role is chosen in this order: moderator,
            // presenter, co-moderator.
            if (holder.tvWaitingLabel != null)
            {
                Drawable colourOverlay = new ColorDrawable();

                // change the color without changing the original drawable resource
                colourOverlay.setColorFilter(getResources().getColor(R.color.avatar_dark), PorterDuff.Mode.DST_ATOP);
                
                holder.tvWaitingLabel.setBackground(colourOverlay);

                holder.tvWaitingLabel.setVisibility(View.GONE);
                holder.tvWaitingLabel.setText("");
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.tvLabel.getLayoutParams();
                params.setMargins(3 , 0, 3, 3);
                holder.tvLabel.setLayoutParams(params);
                holder.tvLabel.requestLayout();

                // The moderator label also appears on the viewer's own tile whenever the app is in
                // moderator mode.
                if (data.getIsModerator() || (data.isLocal() && mCtl.isModeratorMode()))
                {
                    holder.tvWaitingLabel.setText(m_moderatorLabel);
                    holder.tvWaitingLabel.setVisibility(View.VISIBLE);
                    params.setMargins(3 , 0, 3, margin);
                    holder.tvLabel.setLayoutParams(params);
                    holder.tvLabel.requestLayout();
                }
                else if (data.getIsPresenter() && !data.getIsCoModerator())
                {
                    if (data.getAppshareStatus() != null && data.getAppshareStatus().equals("active"))
                    {
                        holder.tvWaitingLabel.setText(m_sharing);
                        holder.tvWaitingLabel.setVisibility(View.VISIBLE);
                        params.setMargins(3 , 0, 3, margin);
                        holder.tvLabel.setLayoutParams(params);
                        holder.tvLabel.requestLayout();
                    }
                    else if(isModerator || isCoModerator){
                        if(MeetingControl.getInstance().getConference().getAppshareAcceptance() < 3){
                        holder.tvWaitingLabel.setText(m_presenter);
                        holder.tvWaitingLabel.setVisibility(View.VISIBLE);
                        params.setMargins(3 , 0, 3, margin);
                        holder.tvLabel.setLayoutParams(params);
                        holder.tvLabel.requestLayout();    
                    }
                } 
                    // The name's margin is raised here even if no label text was set; the
                    // empty-text check near the end of getView then puts it back to 3.
                    params.setMargins(3 , 0, 3, margin);
                    holder.tvLabel.setLayoutParams(params);
                    holder.tvLabel.requestLayout();
                }                
                else if (data.getIsPresenter() && !data.getIsCoModerator() && !data.getIsModerator())
                {
                    holder.tvWaitingLabel.setText(m_presenter);
                    holder.tvWaitingLabel.setVisibility(View.VISIBLE);
                    params.setMargins(3 , 0, 3, margin);
                    holder.tvLabel.setLayoutParams(params);
                    holder.tvLabel.requestLayout();
                }
                else if (data.getIsCoModerator())
                {
                    holder.tvWaitingLabel.setText(m_coModeratorLabel);
                    holder.tvWaitingLabel.setVisibility(View.VISIBLE);
                    params.setMargins(3 , 0, 3, margin);
                    holder.tvLabel.setLayoutParams(params);
                    holder.tvLabel.requestLayout();
                }                
                else
                {
                    holder.tvWaitingLabel.setVisibility(View.GONE);
                    params.setMargins(3 , 0, 3, 3);
                    holder.tvLabel.setLayoutParams(params);
                    holder.tvLabel.requestLayout();
                }
            }
            else
            {
                // Layouts without a role label always keep the name's bottom margin at 3.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.tvLabel.getLayoutParams();
                params.setMargins(3, 0, 3, 3);
                holder.tvLabel.setLayoutParams(params);
                holder.tvLabel.requestLayout();
            }

            // Any path that left the role label empty, for example a presenter seen by a plain
            // participant, ends with the label hidden and the margin at 3.
            if (holder.tvWaitingLabel != null && holder.tvWaitingLabel.getText().length() == 0)
            {
                holder.tvWaitingLabel.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.tvLabel.getLayoutParams();
                params.setMargins(3, 0, 3, 3);
                holder.tvLabel.setLayoutParams(params);
                holder.tvLabel.requestLayout();
            }

            // Read by m_valueClickListener to find which participant a tapped tile shows.
            holder.tag = data;

            return convertView;
        }
    }

    /**
     * Sets the current meeting from the fragment's instance id argument, which defaults to -1. A
     * negative id creates a blank Meeting and, if its title is empty, takes the conference
     * profile's name as the title. The grid is refreshed afterwards.
     */
    private void fillValues()
    {

        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        int meetingId = bundle.getInt("com.rendavo.android.mobileassistant.instanceid", -1);

        if (meetingId >= 0)
        {
            Meeting m = new Meeting(meetingId);
            MeetingControl.getInstance().setMeeting(m);
        }
        else
        {
            Meeting m = new Meeting();
            MeetingControl.getInstance().setMeeting(m);
            if (m.getTitle().length() == 0)
            {
                m.setTitle(mCtl.getConferenceProfile().getName().toString()); // set title to name of the conference
            }
        }

        updateUI();
    }

    /**
     * Refreshes only while the grid is visible; broadcasts that arrive while it is hidden change
     * nothing, and onResume refreshes directly anyway.
     */
    private void updateUI()
    {
        if (m_gridView.getVisibility() == View.VISIBLE)
        {
            m_gridAdapter.notifyDataSetChanged();
        }
    }

    // Changes background color for branding
    public void switchBackground()
    {
        // Without a stored validation response the background is left as inflated. Otherwise the
        // conference code chooses a brand color, which is applied to the tile drawable with
        // DST_ATOP.
        ValidationManagerResponse response = ValidationManager.getInstance().getLastValidationResponse();

        if (response != null)
        {
            String confCode = response.getConfCode();

            // Gets a reference to the resources
            Resources res = getResources();
            int color = BrandManager.getInstance().getBackgroundColorForConference(confCode);

            // Get background image and colorize it
            Drawable background = res.getDrawable(R.drawable.homescreen_tile);
            // Needs the view field, so this runs only after onCreateView has inflated it.
            final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.meeting_control_participants);

            background.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
            layout.setBackground(background);
        }
    }

    /**
     * Unregisters first, which does nothing if the receiver is not registered, so resuming twice
     * does not leave the receiver registered twice.
     */
    private void registerForNotifications()
    {
        unregisterForNotifications();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
        filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
        filter.addAction("com.rendavo.android.mobileassistant.participant_has_left");
        filter.addAction("com.rendavo.android.mobileassistant.online_connection_changed");
        filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
        filter.addAction("com.rendavo.android.mobileassistant.codec_changed");
        filter.addAction("notification.participant.raised.hand.change");
        LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(
                m_onConferenceStateChanged, filter);
    }

    private void unregisterForNotifications()
    {
        LocalBroadcastManager.getInstance(
                AppClass.getInstance()).unregisterReceiver(
                        m_onConferenceStateChanged);
    }

    /**
     * Builds the add-participants menu that m_addParticipantClickListener opens; the dial-out
     * entry is visible only in moderator mode and when the conference allows dial-out.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.add_participant_menu, menu);
        menu.setHeaderTitle(R.string.AddParticipants);
        menu.setHeaderIcon(R.drawable.menu_icon_more);
        MenuItem dialOut = menu.findItem(R.id.call_participant_mnu_item);
        if (mCtl.isModeratorMode() && mCtl.getConference().isDialoutEnabled())
        {
            dialOut.setVisible(true);
        }
        else
        {
            dialOut.setVisible(false);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context item selections are passed to each fragment in turn; returning false while this
        // page is not visible lets the visible fragment handle the item.
        if (!getUserVisibleHint())
        {
            return false;
        }
        Intent addContactIntent = new Intent(getActivity(), AddContactsActivity.class);
        switch (item.getItemId())
        {
        case R.id.call_participant_mnu_item:
            {
                // Opens the contact picker in phone mode to dial out to a participant.
                addContactIntent.putExtra(AddContactsActivity.MODE_INTENT_EXTRA, AddContactsActivity.PHONE_MODE);
                startActivity(addContactIntent);
                return true;
            }
        case R.id.quick_invite_mnu_item:
            {
                // Opens the contact picker in mixed mode for a quick invite.
                addContactIntent.putExtra(AddContactsActivity.MODE_INTENT_EXTRA, AddContactsActivity.MIXED_MODE);
                startActivity(addContactIntent);
                return true;
            }

        case R.id.call_operator_mnu_item:
            {
                // Requests operator support and records that the feature was used for the active
                // conference code.
                mCtl.requestCallSupport();
                String confCode = mCtl.getActiveValidation().getConfCode();
                LoggerUtils.logFeatureUsage(confCode, "call support", true);

                return true;
            }

        default:
            return super.onContextItemSelected(item);
        }
    }
}
