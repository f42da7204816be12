/*
 * Shows the people in the current conference's main and waiting rooms as a grid of avatar tiles,
 * with buttons to hang up, to chat with the waiting room and to start or enter the meeting.
 * Participant lists come from the ParticipantManager held by MeetingControl. GridAdapter merges
 * main-room participants ahead of waiting ones, drops local participants, sorts them, and sizes
 * the grid to one, two or three columns. A local broadcast receiver is registered in onResume and
 * removed in onPause or before starting the meeting; on participant changes it calls updateUI,
 * which refreshes the adapter and then the button states. The static m_shouldDisconnect flag ties
 * navigation to teardown: code that opens another screen while keeping the call clears it, and
 * onPause disconnects the local user only when it is still set, then resets it to true.
 */
package com.rendavo.android.mobileassistant;

import java.util.Collections;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantComparatorByAttribute;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Extends TabsFragment, so it lives as one tab and relies on getUserVisibleHint in
 * onContextItemSelected to tell whether it is the tab being shown.
 */
public class MeetingFragment extends TabsFragment {
	/**
	 * Read by onPause, where true means leave the conference when the fragment pauses. It is
	 * static, so it is shared with navigateAfterStartMeeting and with every instance; each path
	 * that opens a screen while staying connected sets it false just before startActivity.
	 */
	static boolean m_shouldDisconnect = true;
	/**
	 * Role and status labels are read from resources once, when the class is first loaded, through
	 * AppClass.getContext(); getView picks among them for the label under each tile.
	 */
	private static String m_waiting = AppClass.getContext().getResources().getString(R.string.waiting);
	private static String m_presenter = AppClass.getContext().getResources().getString(R.string.presenter);
	private static String m_moderator = AppClass.getContext().getResources().getString(R.string.moderator);
	private static String m_coModerator = AppClass.getContext().getResources().getString(R.string.co_moderator);
	private static String m_sharing = AppClass.getContext().getResources().getString(R.string.sharing);

	private Button m_btStartMeeting;

	private GridView m_gridView;
	private GridAdapter m_adapter;
	private TextView m_noPartsLabel;
	private ImageButton m_btHangUp;
	private ImageButton m_btChat;

	private View view;

	/**
	 * All four broadcast actions share this runnable, so each one triggers the same full refresh
	 * through updateUI.
	 */
	private Runnable m_updateParticipants = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	/**
	 * Maps each of the four participant actions registered in registerForNotifications to
	 * m_updateParticipants; an action outside that set leaves action2Execute null and nothing
	 * runs.
	 */
	private final BroadcastReceiver m_onConferenceStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Runnable action2Execute = null;

			if (action.equals("com.rendavo.android.mobileassistant.participants_changed")) {
				action2Execute = m_updateParticipants;
			} else if (action.equals("com.rendavo.android.mobileassistant.participant_has_left")) {
				action2Execute = m_updateParticipants;
			} else if (action.equals("com.rendavo.android.mobileassistant.user_joined_waiting_room")) {
				action2Execute = m_updateParticipants;
			} else if (action.equals("com.rendavo.android.mobileassistant.user_joined_main_room")) {
				action2Execute = m_updateParticipants;
			}

			if (action2Execute != null) {
				action2Execute.run();
			}
		}
	};

	/**
	 * The hang-up button asks for confirmation through showDisconnectDialog rather than acting at
	 * once.
	 */
	private android.view.View.OnClickListener m_onHangUpClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showDisconnectDialog();
		}
	};

	private android.view.View.OnClickListener m_onChatClick = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing happens when the manager reports no waiting room, so the chat screen is
			// never opened without a room ID.
			ConferenceRoom room = pMan.getWaitingRoom();
			if (room != null) {
				// Cleared before leaving so the onPause that follows keeps the conference
				// connected while the chat screen is shown.
				m_shouldDisconnect = false;
				LoggerUtils.logFeatureUsage(MeetingControl.getInstance().getActiveValidation().getConfCode(), "chat to waiting room", true);

				Intent chatActivity = new Intent(getActivity(), MOHChatActivity.class);
				chatActivity.putExtra("com.rendavo.android.mobilemeet.chat_roomid_extra", room.getRoomID());
				startActivity(chatActivity);
			}
		}
	};

	/**
	 * Both tags are passed together to Logger with each debug message from this fragment.
	 */
	public final String[] debugTag = new String[]{
			"mm.meeting.debug",
			"mm.debug"};
	/**
	 * Set when the last rebuild found at least one main-room participant; reset to false at the
	 * start of each rebuild in notifyDataSetChanged.
	 */
	private boolean m_hasMainRoom = false;
	/**
	 * Re-entry guard for GridAdapter.notifyDataSetChanged: a call that arrives while a rebuild is
	 * running is dropped, not queued.
	 */
	private boolean m_isUpdating = false;
	/**
	 * Read when the fragment is constructed and fetched again in onCreateView, so the fragment
	 * uses the manager that is current when its view is built.
	 */
	ParticipantManager pMan = MeetingControl.getInstance().getParticipantManager();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.defaultLogger.log(debugTag, "onCreateView");

		view = inflater.inflate(R.layout.meeting, container, false);

		m_gridView = (GridView) view.findViewById(R.id.grid_participants_peek);
		m_noPartsLabel = (TextView) view.findViewById(R.id.empty_room_label);
		m_noPartsLabel.setVisibility(View.GONE);

		// The top area gets a fixed dark color here, and again in onResume after switchBackground.
		int color = Color.parseColor("#222222");
		ColorDrawable cd = new ColorDrawable(color);
		RelativeLayout upper_component = (RelativeLayout) view.findViewById(R.id.upper_component);
		upper_component.setBackground(cd);

		pMan = MeetingControl.getInstance().getParticipantManager();
		ArrayList<ConferenceParticipant> waitingParts = pMan.getParticipantListForSubConference(ParticipantManager.WAITING_ROOM_IDX);
		ArrayList<ConferenceParticipant> mainParts = pMan.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX);
		ArrayList<ConferenceParticipant> mainAndWaitingRooms = new ArrayList<ConferenceParticipant>();

		// Waiting participants are flagged before merging, so getView can tell them apart from
		// main-room ones in the merged list.
		for (ConferenceParticipant conferenceParticipant : waitingParts) {
			conferenceParticipant.setIsWaiting(true);
		}

		// Main-room participants go first, then waiting ones; with an empty main room the list
		// holds only the waiting room and m_hasMainRoom stays false. Example: 2 main and 3 waiting
		// give [m1, m2, w1, w2, w3] before the adapter sorts them.
		if (mainParts.size() > 0) {
			m_hasMainRoom = true;
			mainAndWaitingRooms.addAll(mainParts);
			mainAndWaitingRooms.addAll(waitingParts);
		} else {
			mainAndWaitingRooms.addAll(waitingParts);
		}

		// The adapter keeps this list object as its raw source and clears and refills it on every
		// notifyDataSetChanged.
		m_adapter = new GridAdapter(this, mainAndWaitingRooms, m_gridView);
		m_gridView.setAdapter(m_adapter);
		// Long presses on grid tiles open the menu built in onCreateContextMenu.
		this.registerForContextMenu(m_gridView);

		m_btStartMeeting = (Button) view.findViewById(R.id.button_start_meeting_now);
		// Stops participant updates before navigating. navigateAfterStartMeeting then sets
		// m_shouldDisconnect back to true, so the onPause that follows takes its disconnect
		// branch.
		m_btStartMeeting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_shouldDisconnect = false;
				unregisterForNotifications();
				navigateAfterStartMeeting(getActivity(), false, null);
			}
		});

		this.getArguments().getString("com.rendavo.android.mobileassistant.noweb");
		m_btHangUp = (ImageButton) view.findViewById(R.id.button_hang_up);
		m_btHangUp.setOnClickListener(m_onHangUpClick);

		m_btChat = (ImageButton) view.findViewById(R.id.button_chat);
		m_btChat.setOnClickListener(m_onChatClick);

		return view;
	}

	/**
	 * Opens the next screen after the user starts a meeting, and sets m_shouldDisconnect to true.
	 * A non-private start with an active account that prompts for a reference goes to
	 * BillingReferenceSelectionActivity and ignores intent. Every other case, including no active
	 * account, opens AccountVerificationActivity with the StartMeeting source passed as its
	 * ordinal.
	 */
	public static void navigateAfterStartMeeting(Context context, boolean isPrivate, Intent intent) {
		RendavoAccount account = AccountManager.getInstance().getActiveAccount();
		m_shouldDisconnect = true;

		if (!isPrivate && account != null && account.getPromptForReference()) {
			Intent referenceIntent = new Intent(context, BillingReferenceSelectionActivity.class);
			referenceIntent.putExtra(BillingReferenceSelectionActivity.PROMPT_REFERENCE_EXTRA, BillingReferenceSelectionActivity.PROMPT_REFERENCE_CODE);

			context.startActivity(referenceIntent);
		} else {
			// A caller's intent is retargeted with setClass, so the extras it already carries
			// travel to the verification screen.
			if (intent == null) {
				intent = new Intent(context, AccountVerificationActivity.class);
			} else {
				intent.setClass(context, AccountVerificationActivity.class);
			}
			intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.StartMeeting.ordinal());

			context.startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		Logger.defaultLogger.log(debugTag, "onPause");
		super.onPause();

		// The receiver is removed first, so no updateUI runs against a paused fragment.
		unregisterForNotifications();

		// A cleared flag means this pause comes from moving to a screen that keeps the call; the
		// flag is used up here and reset, so the next pause disconnects again.
		if (m_shouldDisconnect) {
			Logger.defaultLogger.log(debugTag, "disconnecting meeting activity");
			disconnect();
		} else {
			m_shouldDisconnect = true;
		}
	}

	@Override
	public void onResume() {
		Logger.defaultLogger.log(debugTag, "onResume");
		super.onResume();

		// Registering before updateUI means changes that arrive after the refresh are not missed,
		// and updateUI catches up on anything that changed while the fragment was paused.
		registerForNotifications();
		updateUI();
		switchBackground();
		int color = Color.parseColor("#222222");
		ColorDrawable cd = new ColorDrawable(color);
		RelativeLayout upper_component = (RelativeLayout) view.findViewById(R.id.upper_component);
		upper_component.setBackground(cd);
	}

	/**
	 * Tints the homescreen tile drawable with the brand background color from BrandManager, using
	 * PorterDuff DST_ATOP, and sets it as the meeting layout's background; it needs the view built
	 * in onCreateView.
	 */
	public void switchBackground() {
		Resources res = getResources();
		int backgroundColor = BrandManager.getInstance().getBackgroundColor();

		Drawable background = res.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout meetingView = (RelativeLayout) view.findViewById(R.id.meeting);

		background.setColorFilter(backgroundColor, android.graphics.PorterDuff.Mode.DST_ATOP);
		meetingView.setBackground(background);
	}

	/**
	 * Static, so other code can drop the local user without an instance. When
	 * isCommunicationActive(null) returns false, nothing is done.
	 */
	public static void disconnect() {
		if (MeetingControl.getInstance().isCommunicationActive(null)) {
			Logger.defaultLogger.log("mm.meeting.debug", "disconnecting self from peek view");
			MeetingControl.getInstance().disconnectSelf();
		}
	}

	/**
	 * Unregisters first, so repeated onResume calls leave the receiver registered only once. It
	 * listens through LocalBroadcastManager on the application instance for the four participant
	 * actions that m_onConferenceStateChanged handles.
	 */
	private void registerForNotifications() {
		unregisterForNotifications();

		IntentFilter intent_filter = new IntentFilter();
		intent_filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
		intent_filter.addAction("com.rendavo.android.mobileassistant.participant_has_left");
		intent_filter.addAction("com.rendavo.android.mobileassistant.user_joined_waiting_room");
		intent_filter.addAction("com.rendavo.android.mobileassistant.user_joined_main_room");

		LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(m_onConferenceStateChanged, intent_filter);
	}

	private void unregisterForNotifications() {
		LocalBroadcastManager.getInstance(AppClass.getInstance()).unregisterReceiver(m_onConferenceStateChanged);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// set the "more" menu items
		MenuInflater inflater = this.getActivity().getMenuInflater();
		inflater.inflate(R.menu.meeting_menu, menu);

		// set the title and icon
		menu.setHeaderTitle(R.string.Meeting);
		menu.setHeaderIcon(R.drawable.menu_icon_more);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selections are offered to each fragment of the activity; returning false
		// while this tab is not visible lets the selection go on to the fragment the user sees.
		if (!getUserVisibleHint()) {
			return false;
		}

		// Confirming asks MeetingControl to disconnect all waiting participants; declining only
		// dismisses the dialog.
		if (item.getItemId() == R.id.meeting_mnu_item) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.doYouReallyWantToDisconnect);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MeetingControl.getInstance().requestDisconnectAllWaitingParticipants();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.txtNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Gives the same confirmation and action as the context menu item and is used by the hang-up
	 * button; only the negative button label differs, being a literal instead of a resource.
	 */
	public void showDisconnectDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.doYouReallyWantToDisconnect);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MeetingControl.getInstance().requestDisconnectAllWaitingParticipants();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
		return;
	}


	/**
	 * Backs the participant grid. m_realItems holds the merged main-then-waiting list, and m_items
	 * holds the sorted copy without local participants that getCount, getItem and getView read.
	 * notifyDataSetChanged rebuilds both and resizes the grid before the base class redraws.
	 */
	public class GridAdapter extends BaseAdapter {
		MeetingFragment m_parentFragment;
		protected View m_parentView;

		/**
		 * Returns false so the long press is not consumed.
		 */
		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// nothing
				return false;
			}
		};

		/**
		 * Reads the ViewHolder from the clicked view's tag and the participant that getView stored
		 * in vh.tag, then opens ParticipantInfoActivity for that participant's PID. Clearing the
		 * outer m_shouldDisconnect keeps the conference connected through the onPause that
		 * follows.
		 */
		private android.view.View.OnClickListener m_valueClickListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ViewHolder vh = (ViewHolder) view.getTag();
				ConferenceParticipant conferenceParticipant = (ConferenceParticipant) vh.tag;

				m_shouldDisconnect = false;

				Intent myIntent = new Intent(m_parentFragment.getActivity(), ParticipantInfoActivity.class);
				myIntent.putExtra("com.rendavo.android.mobileassistant.frommusicroom", true);
				myIntent.putExtra("com.rendavo.android.mobileassistant.participantid", conferenceParticipant.getPID());
				m_parentFragment.startActivity(myIntent);
			}
		};

		private LayoutInflater m_inflater;
		private ArrayList<ConferenceParticipant> m_realItems = new ArrayList<ConferenceParticipant>();

		private ArrayList<ConferenceParticipant> m_items = new ArrayList<ConferenceParticipant>();

		/**
		 * Indicator icon edge in pixels; the 30 is replaced by the indicator_participant dimension
		 * in the constructor.
		 */
		protected int m_indicatorSize = 30;
		/**
		 * Grid widths for one, two and three columns; each is -1 until the constructor reads it
		 * from dimension resources.
		 */
		protected int m_gridViewDoubleItemWidth = -1;
		protected int m_gridViewSingleItemWidth = -1;
		protected int m_gridViewTripleItemWidth = -1;
		/**
		 * Held while m_realItems is cleared and refilled in notifyDataSetChanged.
		 */
		private Object lockObj = new Object();


		public GridAdapter(MeetingFragment fr, ArrayList<ConferenceParticipant> items, View parentView) {
			m_parentFragment = fr;
			m_parentView = parentView;
			m_inflater = LayoutInflater.from(m_parentFragment.getActivity());

			// Kept by reference, not copied, so later rebuilds refill the caller's list.
			m_realItems = items;

			m_indicatorSize = (int) m_parentFragment.getActivity().getResources().getDimension(R.dimen.indicator_participant);
			m_gridViewSingleItemWidth = (int) m_parentFragment.getActivity().getResources().getDimension(R.dimen.gridview_single_item_width);
			m_gridViewDoubleItemWidth = (int) m_parentFragment.getActivity().getResources().getDimension(R.dimen.gridview_double_item_width);
			m_gridViewTripleItemWidth = (int) m_parentFragment.getActivity().getResources().getDimension(R.dimen.gridview_triple_item_width);

			// Runs before setupItems has filled m_items, so the grid starts with zero items and
			// takes the two-column width until the first notifyDataSetChanged.
			setupParentView();
		}

		/**
		 * Rebuilds m_items from m_realItems in four steps: copy under the raw list's monitor, sort
		 * with ParticipantComparatorByAttribute, drop each participant whose isLocal is true, then
		 * sort again.
		 */
		protected void setupItems() {
			m_items.clear();
			synchronized (m_realItems) {
				m_items.addAll(m_realItems);
			}

			Collections.sort(m_items, new ParticipantComparatorByAttribute());
			// Local participants are collected first and removed afterwards, because removing from
			// m_items inside the for-each loop would throw ConcurrentModificationException.
			Vector<ConferenceParticipant> cpToRemove = new Vector<ConferenceParticipant>();
			for (ConferenceParticipant cp : m_items) {
				if (cp.isLocal()) {
					cpToRemove.add(cp);
				}
			}
			m_items.removeAll(cpToRemove);

			Collections.sort(m_items, new ParticipantComparatorByAttribute());
		}

		@Override
		public void notifyDataSetChanged() {
			if (m_isUpdating != true) {
				m_isUpdating = true;
				synchronized (lockObj) {
					m_realItems.clear();
					m_hasMainRoom = false;
					// Each rebuild flags waiting participants again and puts main-room ones first,
					// as onCreateView does.
					ArrayList<ConferenceParticipant> waitingParts = pMan.getParticipantListForSubConference(ParticipantManager.WAITING_ROOM_IDX);
					for (ConferenceParticipant waitingPart : waitingParts) {
						waitingPart.setIsWaiting(true);
					}
					ArrayList<ConferenceParticipant> mainParts = pMan.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX);
					if (mainParts.size() > 0) {
						m_hasMainRoom = true;
						m_realItems.addAll(mainParts);
						m_realItems.addAll(waitingParts);
					} else {
						m_realItems.addAll(waitingParts);
					}
				}
				setupItems();
				setupParentView();
				super.notifyDataSetChanged();
				m_isUpdating = false;
			}
		}

		/**
		 * Applies only when the parent's class is exactly GridView, not a subclass. The column
		 * count follows the item count: 1 item gives one column at the single width; 0 or 2 to 4
		 * items give two columns at the double width; 5 or more give three columns at the triple
		 * width. For example, 4 tiles fill a 2x2 grid and 5 spill into three columns.
		 */
		protected void setupParentView() {
			if (m_parentView != null && m_parentView.getClass().equals(GridView.class)) {
				GridView gv = (GridView) m_parentView;
				if (m_items.size() <= 4) {
					if (m_items.size() == 1) {
						gv.setNumColumns(1);
						gv.getLayoutParams().width = m_gridViewSingleItemWidth;
					} else {
						gv.setNumColumns(2);
						gv.getLayoutParams().width = m_gridViewDoubleItemWidth;
					}
				} else {
					gv.setNumColumns(3);
					gv.getLayoutParams().width = m_gridViewTripleItemWidth;
				}
			}
		}

		@Override
		public int getCount() {
			return m_items.size();
		}

		/**
		 * Returns null for an index outside m_items rather than throwing.
		 */
		public Object getItem(int i) {
			int index = i;
			if (index >= 0 && index < m_items.size()) {
				return m_items.get(index);
			}

			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// The local participant's moderator and co-moderator flags decide later whether
			// presenters get the presenter label; both stay false when there is no local
			// participant.
			ParticipantManager pmanager = MeetingControl.getInstance().getParticipantManager();
			ConferenceParticipant local_part = pmanager.getLocalParticipant();
			boolean localIsMod = false;
			boolean localIsCoMod = false;
			if (local_part != null) {
				localIsMod = local_part.getIsModerator();
				localIsCoMod = local_part.getIsCoModerator();
			}
			ViewHolder vh;
			ConferenceParticipant conferenceParticipant = (ConferenceParticipant) getItem(i);

			// New views are inflated and wired once; recycled views reuse the ViewHolder in their
			// tag and are rebound below.
			if (view == null) {
				// view needs to be created before all other code
				view = m_inflater.inflate(R.layout.grid_item_interacting_participant, viewGroup, false);
				RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.layout_parent);
				// Both the tile layout and the name label open participant info.
				// m_valueClickListener expects a ViewHolder in the clicked view's tag, which
				// tvLabel gets here and the root view gets further down.
				parentLayout.setOnClickListener(m_valueClickListener);
				parentLayout.setOnLongClickListener(m_listenerLong);

				// create new view with the correct structure and connections
				vh = new ViewHolder();
				vh.ivAvatar = (ImageView) view.findViewById(R.id.grid_item_image);
				vh.tvLabel = (TextView) view.findViewById(R.id.grid_item_text);
				vh.ivDolby = (ImageView) view.findViewById(R.id.dolby_indicator);
				vh.defaultAvatar = vh.ivAvatar.getDrawable();
				vh.tvLabel.setMaxLines(3);
				vh.tvLabel.setTag(vh);

				vh.tvWaitingLabel = (TextView) view.findViewById(R.id.grid_item_waiting_text);
				vh.tvWaitingLabel.setMaxLines(1);

				vh.tvLabel.setOnClickListener(m_valueClickListener);
				vh.llIndicatorHolder = (LinearLayout) view.findViewById(R.id.indicator_holder);
				vh.tvTopLabel = (TextView) view.findViewById(R.id.grid_item_top_text);

				// A bottom margin of 55 is only the starting value; when the waiting label exists,
				// the role block further down resets the margins on each bind.
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) vh.tvLabel.getLayoutParams();
				mlp.setMargins(0, 0, 0, 55);
				vh.tvLabel.setLayoutParams(mlp);
				vh.tvLabel.requestLayout();

				if (vh.tvLabel != null) {
					Drawable d = new ColorDrawable();
					d.setColorFilter(getResources().getColor(R.color.avatar_dark), android.graphics.PorterDuff.Mode.DST_ATOP);

					vh.tvLabel.setBackground(d);
				}

				// The avatar's background replaces the drawable taken above, so the background is
				// what getGenericAvatar receives as the fallback.
				if (vh.ivAvatar != null) {
					vh.defaultAvatar = vh.ivAvatar.getBackground();
				}
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			if (conferenceParticipant != null) {
				// An empty display name falls back to the phone number's UI string.
				String participantText = conferenceParticipant.getDisplayName().toString();

				if (!"".equals(participantText)) {
					vh.tvLabel.setText(participantText);

					// A name longer than three lines is cut at the end of the third line, minus
					// three characters, and given an ellipsis. Example: if the third line ends at
					// character 60, the label becomes the first 57 characters plus "...".
					if (vh.tvLabel.getLineCount() > 3) {
						int endIndex = vh.tvLabel.getLayout().getLineEnd(2);
						CharSequence text = vh.tvLabel.getText().subSequence(0, endIndex - 3) + "...";
						vh.tvLabel.setText(text);
					}
				} else {
					String phoneText = conferenceParticipant.getPhone().toUIString();
					vh.tvLabel.setText(phoneText);
				}

				Drawable avatar = conferenceParticipant.getGenericAvatar(m_parentFragment.getActivity(), vh.defaultAvatar);
				vh.ivAvatar.setBackground(avatar);

				// Indicators are cleared on each bind, because a recycled view still holds the
				// indicators of the participant it showed before.
				vh.llIndicatorHolder.removeAllViews();
				vh.ivDolby.setVisibility(View.GONE);


				// The dolby marker shows for a synced participant whose audio codec name contains
				// "dvc", ignoring case.
				if (conferenceParticipant.isSynced() && conferenceParticipant.getCurrentAudioCodec() != null && conferenceParticipant.getCurrentAudioCodec().toLowerCase().contains("dvc")) {
					vh.ivDolby.setVisibility(View.VISIBLE);
				}

				// Indicators are built in this order. A web-only participant adds its icon and
				// hides the dolby marker. An audio-only participant adds the audio-only icon when
				// its phone number is valid, and otherwise the VoIP icon plus the dolby check.
				// Then mute and error handling follow.
				if (conferenceParticipant.getIsWebOnly()) {
					ImageView imageView = new ImageView(m_parentFragment.getActivity());
					imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
					imageView.setBackgroundResource(R.drawable.indicator_web_only);

					vh.llIndicatorHolder.addView(imageView);
					vh.ivDolby.setVisibility(View.GONE);
				}

				if (conferenceParticipant.getIsAudioOnly()) {
					if (conferenceParticipant.getPhone().isValidNumber()) {
						ImageView imageView = new ImageView(m_parentFragment.getActivity());
						imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
						imageView.setBackgroundResource(R.drawable.indicator_audio_only);

						vh.llIndicatorHolder.addView(imageView);
					} else {
						ImageView imageView = new ImageView(m_parentFragment.getActivity());
						imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
						imageView.setBackgroundResource(R.drawable.indicator_voip);

						vh.llIndicatorHolder.addView(imageView);
						if (conferenceParticipant.getCurrentAudioCodec() != null && conferenceParticipant.getCurrentAudioCodec().toLowerCase().contains("dvc")) {
							vh.ivDolby.setVisibility(View.VISIBLE);
						}
					}

				}

				// Drops every icon added so far; a synced, VoIP-active web-only participant
				// therefore ends up showing only the mute icon, and only if muted.
				if (conferenceParticipant.isSynced() && conferenceParticipant.isVoipActive())
				{
					vh.llIndicatorHolder.removeAllViews();
					if (conferenceParticipant.getCurrentAudioCodec() != null && conferenceParticipant.getCurrentAudioCodec().toLowerCase().contains("dvc")) {
						vh.ivDolby.setVisibility(View.VISIBLE);
					}
				}

				if (conferenceParticipant.getIsMuted()) {
					ImageView imageView = new ImageView(m_parentFragment.getActivity());
					imageView.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
					imageView.setBackgroundResource(R.drawable.indicator_mute);

					vh.llIndicatorHolder.addView(imageView);
				}

				// The error state overrides every indicator, including mute, and is the only case
				// that shows the top label.
				if (conferenceParticipant.isErrorParticipant()) {
					vh.tvTopLabel.setVisibility(View.VISIBLE);
					vh.tvTopLabel.setText(conferenceParticipant.getErrorMessage(m_parentFragment.getActivity()));
					vh.llIndicatorHolder.removeAllViews();
				} else {
					vh.tvTopLabel.setVisibility(View.GONE);
				}
			}

			//waiting part logic
			if (vh.tvWaitingLabel != null) {
				// The lists are fetched again here to decide whether a waiting participant's
				// avatar is dimmed.
				ArrayList<ConferenceParticipant> waitingParts = pmanager.getParticipantListForSubConference(ParticipantManager.WAITING_ROOM_IDX);
				ArrayList<ConferenceParticipant> mainParts = pmanager.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX);

				// Waiting participants get the waiting text, and the role chain below then decides
				// the final text and visibility. The avatar background drops to alpha 85 of 255
				// only when the main room holds more than one participant and the waiting list
				// contains this one; for example, 2 main and 1 waiting dims that tile, but 1 main
				// does not.
				if (conferenceParticipant.getIsWaiting()) {
					vh.tvWaitingLabel.setText(m_waiting);
					if (mainParts.size() > 1 && waitingParts.contains(conferenceParticipant)) {
						vh.ivAvatar.getBackground().setAlpha(85);
					}
				}

				// Bottom margin that lifts the name above a visible role label, chosen by screen
				// density: above 3.0 gives 62, exactly 3.0 gives 47, and anything lower gives 41.
				// For example, 3.5 yields 62 and 2.0 yields 41.
				float density = AppClass.getInstance().getResources().getDisplayMetrics().density;
				Log.i("avatar debug", "density --> " + density);
				int margin;
				if (density > 3.0f) {
					margin = 62;
				} else if (density == 3.0f) {
					margin = 47;
				} else {
					margin = 41;
				}

				Drawable d = new ColorDrawable();
				d.setColorFilter(getResources().getColor(R.color.avatar_dark), android.graphics.PorterDuff.Mode.DST_ATOP);
				vh.tvWaitingLabel.setBackground(d);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) vh.tvLabel.getLayoutParams();
				// Roles are checked in this order: moderator, or the local user while
				// MeetingControl is in moderator mode; then a presenter who is neither
				// co-moderator nor moderator; then co-moderator. Otherwise the label is hidden and
				// the name gets a margin of 3.
				if (conferenceParticipant.getIsModerator() || (conferenceParticipant.isLocal() && MeetingControl.getInstance().isModeratorMode())) {
					vh.tvWaitingLabel.setText(m_moderator);
					vh.tvWaitingLabel.setVisibility(View.VISIBLE);
					mlp.setMargins(3, 0, 3, margin);
					vh.tvLabel.setLayoutParams(mlp);
					vh.tvLabel.requestLayout();
				} else if (conferenceParticipant.getIsPresenter() && !conferenceParticipant.getIsCoModerator() && !conferenceParticipant.getIsModerator()) {
					// A presenter whose appshare status equals "active" shows the sharing label.
					// Otherwise the presenter label appears only to a local moderator or
					// co-moderator while appshare acceptance is below 3; other viewers see an
					// empty but visible label.
					if (conferenceParticipant.getAppshareStatus().equals("active")) {
						vh.tvWaitingLabel.setText(m_sharing);
					} else {
						if ((localIsMod || localIsCoMod) && MeetingControl.getInstance().getConference().getAppshareAcceptance() < 3) {
							vh.tvWaitingLabel.setText(m_presenter);
						} else {
							vh.tvWaitingLabel.setText("");
						}
					}
					vh.tvWaitingLabel.setVisibility(View.VISIBLE);
					mlp.setMargins(3, 0, 3, margin);
					vh.tvLabel.setLayoutParams(mlp);
					vh.tvLabel.requestLayout();
				} else if (conferenceParticipant.getIsCoModerator()) {
					vh.tvWaitingLabel.setText(m_coModerator);
					vh.tvWaitingLabel.setVisibility(View.VISIBLE);
					mlp.setMargins(3, 0, 3, margin);
					vh.tvLabel.setLayoutParams(mlp);
					vh.tvLabel.requestLayout();
				} else {
					vh.tvWaitingLabel.setVisibility(View.GONE);
					mlp.setMargins(3, 0, 3, 3);
					vh.tvLabel.setLayoutParams(mlp);
					vh.tvLabel.requestLayout();
				}
			}

			// Stores the bound participant, so the click listener opens the one currently shown on
			// this tile.
			vh.tag = conferenceParticipant;

			return view;
		}

		/**
		 * Per-tile view references, kept in the tile's tag so recycled views skip findViewById;
		 * tag holds the bound participant.
		 */
		public class ViewHolder {
			ImageView ivAvatar;
			TextView tvLabel;
			ImageView ivDolby;
			Drawable defaultAvatar;
			Object tag;
			int type;
			LinearLayout llIndicatorHolder;
			TextView tvWaitingLabel;
			TextView tvTopLabel;
		}
	}

	/**
	 * Refreshes the adapter, then sets the button and label state from the manager's lists, with
	 * the local participant left out of the main and index 1 lists. With no participants at all,
	 * hang-up and chat are hidden and the empty label shows. With anyone in the index 3 or index 1
	 * list, both buttons are hidden and the main button offers enter meeting. Otherwise both
	 * buttons show and the main button offers start meeting now.
	 */
	private void updateUI() {
		m_adapter.notifyDataSetChanged();

		// Any exception is printed and swallowed, which leaves the adapter refreshed but the
		// buttons possibly still in their earlier state.
		try {
			ArrayList<ConferenceParticipant> mainParticipants = pMan.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX);
			ArrayList<ConferenceParticipant> waitingParticipants = pMan.getParticipantListForSubConference(ParticipantManager.WAITING_ROOM_IDX);
			ArrayList<ConferenceParticipant> synchingParticipants = pMan.getParticipantListForSubConference(3);
			ArrayList<ConferenceParticipant> joinedButNotSyncedParts = pMan.getParticipantListForSubConference(1);
			ConferenceParticipant localParticipant = pMan.getLocalParticipant();

			Logger.defaultLogger.log(debugTag, "main room parts = {0}", mainParticipants.size());
			Logger.defaultLogger.log(debugTag, "waiting room parts = {0}", waitingParticipants.size());

			// remove local participant from collection
			if (localParticipant != null) {
				// Removing the local participant means a main room holding only the local user
				// counts as empty in the check below.
				mainParticipants.remove(localParticipant);
				joinedButNotSyncedParts.remove(localParticipant);

				Logger.defaultLogger.log(debugTag, "main room parts --> local removed = {0}", mainParticipants.size());
			}

			// if no participant, disable hang up and chat btns, and show msg
			if (waitingParticipants.size() == 0 && mainParticipants.size() == 0) {
				m_btHangUp.setVisibility(View.GONE);
				m_btChat.setVisibility(View.GONE);
				m_noPartsLabel.setVisibility(View.VISIBLE);

				m_btStartMeeting.setText(getString(R.string.BTNstartMeetingNow));
			} else {
				// if participants not synced, disable hang up and chat btns
				if ((synchingParticipants != null && synchingParticipants.size() > 0)
						|| (joinedButNotSyncedParts != null && joinedButNotSyncedParts.size() > 0)) {
					m_btHangUp.setVisibility(View.GONE);
					m_btChat.setVisibility(View.GONE);
					m_noPartsLabel.setVisibility(View.GONE);

					m_btStartMeeting.setText(getString(R.string.BTNenterMeeting));
				} else {
					// enable hang up and chat buttons
					m_btHangUp.setVisibility(View.VISIBLE);
					m_btChat.setVisibility(View.VISIBLE);
					m_noPartsLabel.setVisibility(View.GONE);
					m_btStartMeeting.setText(getString(R.string.BTNstartMeetingNow));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
