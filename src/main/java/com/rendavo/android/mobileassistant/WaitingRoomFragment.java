/*
 * Shows the meeting's waiting room as a grid of participant tiles, with buttons that admit
 * everyone to the main room or disconnect them all, and a tab that returns to the main room and
 * shows its member count. onCreateView inflates the layout, builds a GridAdapter over the
 * waiting-room list (sub-conference -1) and wires the buttons. onResume registers a local
 * broadcast receiver, so participant-change broadcasts reload the grid through updateUI; onPause,
 * onStop and onDestroy unregister it and play the slide-out animation. setButtonHeight places the
 * button container from brand size, density, orientation and the local participant's connection
 * type. GridAdapter picks the grid's column count from its item count and binds each participant
 * to a recycled tile, and tapping a tile opens ParticipantInfoActivity.
 */
package com.rendavo.android.mobileassistant;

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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.MessageControl;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;

public class WaitingRoomFragment extends OptionsMenuFragment
{
	protected GridView m_gridView;
	protected GridAdapter m_gridAdapter;
	/**
	 * Static, so getButtons can return it without an instance; it holds the container from the
	 * most recent onCreateView.
	 */
	protected static LinearLayout m_llButtonContainer;
	protected Button m_btInfo;
	protected Button m_btAddAll;
	protected Button m_btDisconnectAll;
	protected TextView m_tvMeetingCounter;
	protected RelativeLayout m_meetingButton;
	/**
	 * Root of the inflated layout, stays null until onCreateView. switchBackground and every
	 * slide-out animation depend on it.
	 */
	private View view;

	/**
	 * Obtained once from AppClass's instance when the fragment is constructed and used only to
	 * send the go-to-main broadcast.
	 */
	private final LocalBroadcastManager m_localBroadcastMgr = LocalBroadcastManager.getInstance(AppClass.getInstance());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// switchBackground must run after this line, because it looks up the background layout
		// inside view.
		view = inflater.inflate(R.layout.meeting_control_waiting_room , container, false);
		switchBackground();

		m_gridView = (GridView) view.findViewById(R.id.grid_participants);
		// The adapter keeps this same list object, and updateUI reloads it from the waiting room
		// before notifying.
		ArrayList<ConferenceParticipant> l_participants = MeetingControl.getInstance().getParticipantManager().getParticipantListForSubConference(-1);
		// Passing m_gridView as the parent view lets the adapter change its column count and width
		// as the list grows or shrinks.
		m_gridAdapter = new GridAdapter(this, l_participants, m_gridView);
		m_gridView.setAdapter(m_gridAdapter);

		m_llButtonContainer = (LinearLayout) view.findViewById(R.id.conatiner_buttons);
		m_llButtonContainer.setBackground(new ColorDrawable(getResources().getColor(android.R.color.black)));

		m_btInfo = (Button) view.findViewById(R.id.button_meeting_info);
		m_btInfo.setOnClickListener(m_infoClickListener);

		m_btAddAll = (Button) view.findViewById(R.id.button_add_all);
		m_btAddAll.setOnClickListener(m_addAllClickListener);

		m_btDisconnectAll = (Button) view.findViewById(R.id.button_disconnect_all);
		m_btDisconnectAll.setOnClickListener(m_disconnectAllClickListener);

		m_tvMeetingCounter = (TextView)view.findViewById(R.id.meeting_badge_number_text2);

		m_meetingButton = (RelativeLayout)view.findViewById(R.id.meeting_tab_container);
		m_meetingButton.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// This fragment's own receiver also listens for this action, so while it is
				// registered the broadcast runs updateUI here as well.
				Intent i = new Intent("com.rendavo.android.mobileassistant.participants_changed");
				i.putExtra("goToMain", 1);
				m_localBroadcastMgr.sendBroadcast(i);
			}
		});

		// The main-room count is set only here; updateUI never refreshes it.
		int mainRoomParticipants = MeetingControl.getInstance().getParticipantManager().getMainRoom().getMembers().size();
		m_tvMeetingCounter.setText(String.valueOf(mainRoomParticipants));

		//get status bar texts views
		TextView statusBarText 		= (TextView)view.findViewById(R.id.status_bar_text);

		// Plays the slide-in when the view is first shown.
		view.setAnimation(inFromLeftAnimation());
		
		return view;
	}

	public static LinearLayout getButtons()
	{
		return m_llButtonContainer;
	}

	private Animation inFromLeftAnimation() 
	{
		// Only Y changes: the view starts one parent height above its place and moves down to 0
		// over 750 ms, speeding up as it goes.
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT,  0.0f
				);
		inFromLeft.setDuration(750);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	public Animation outToLeftAnimation() 
	{
		// The reverse motion: Y goes from 0 to -1.0 parent heights, so the view slides up and out
		// over 750 ms.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT,  -1.0f
				);
		outtoLeft.setDuration(750);        
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// registerForNotifications unregisters first, so resuming again without a pause in between
		// never leaves the receiver registered twice.
		registerForNotifications();
		setButtonHeight();
		updateUI();
		switchBackground();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterForNotifications();
		view.setAnimation(outToLeftAnimation());
		view.getAnimation().start();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		unregisterForNotifications();
		view.setAnimation(outToLeftAnimation());
		view.getAnimation().start();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterForNotifications();
		view.setAnimation(outToLeftAnimation());
		view.getAnimation().start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// The orientation decides the margin formula in setButtonHeight, so it has to run again
		// after a rotation.
		setButtonHeight();
	}

	public void setButtonHeight()
	{
		// Nothing is changed while there is no local participant, and the container keeps its
		// previous top margin.
		ConferenceParticipant local = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
		int height = 200;
		int v = Build.VERSION.SDK_INT;

		if(local != null)
		{
			ConferenceParticipant.ConnectionType connection = local.getConnectionType();

			String size 	= BrandManager.getInstance().getSize();
			float density 	= AppClass.getInstance().getResources().getDisplayMetrics().density;
			Log.i("mm debug", "size is " + size);
			Log.i("mm debug", "density is " + density);

			// Worked case: size "hdpi" with density 1.5 gives 100. Density 2.0 gives 200 and
			// density 3.0 gives 160. Density 2.625 gives 140 on SDK 25 or later, and on older SDKs
			// it keeps the default of 200.
			if("mdpi".equals(size) || ("hdpi".equals(size) && density < 2))
			{
				height = 100;
			}
			else if( (density <= 2) )
			{
				height = 200;
			}
			else if( density == 3)
			{
				height = 160;
			}
			else if ( v >= 25)
			{
				height = 140;
			}

			// In landscape, audio or combined connections collapse the margin to 0, and other
			// connections halve it, so 200 becomes 100. The value is passed to setMargins, which
			// takes pixels.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if( (connection == ConferenceParticipant.ConnectionType.Audio) || (connection == ConferenceParticipant.ConnectionType.Both) )
				{
					height = 0;
				}
				else
				{
					height /= 2;
				}

				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)m_llButtonContainer.getLayoutParams();				
				p.setMargins(0, height, 0, 0);
				m_llButtonContainer.setLayoutParams(p);
				m_llButtonContainer.requestLayout();
			}
			else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				// In portrait, audio or combined connections take 10 off, so 160 becomes 150.
				// Orientations other than landscape and portrait leave the margin untouched.
				if(connection == ConferenceParticipant.ConnectionType.Audio || connection == ConferenceParticipant.ConnectionType.Both)
				{
					height -= 10;
				}

				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)m_llButtonContainer.getLayoutParams();				
				p.setMargins(0, height, 0, 0);
				m_llButtonContainer.setLayoutParams(p);
				m_llButtonContainer.requestLayout();
			}
		}
	}

	public void switchBackground()
	{
		ValidationManagerResponse response = ValidationManager.getInstance().getLastValidationResponse();
		boolean isInMeeting = MeetingControl.getInstance().hasActiveMeeting();

		// During an active meeting that has a validation response, the tint comes from that
		// conference's code. Otherwise the brand's default background color is used.
		if(response != null && isInMeeting)
		{
			String code = response.getConfCode();
			Resources res = getResources();
			int col = BrandManager.getInstance().getBackgroundColorForConference(code);
			Drawable d = res.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.meeting_control_waiting_room);

			// With DST_ATOP the tile image stays on top of the color, and an opaque color fills
			// only the tile's transparent areas.
			d.setColorFilter(col, PorterDuff.Mode.DST_ATOP);
			rl.setBackground(d);
		}
		else
		{
			Resources res = getResources();
			int col = BrandManager.getInstance().getBackgroundColor();
			Drawable d = res.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.meeting_control_waiting_room);

			d.setColorFilter(col, PorterDuff.Mode.DST_ATOP);
			rl.setBackground(d);
		}
	}

	private void registerForNotifications()
	{
		unregisterForNotifications();

		// Either action triggers the same full reload, because the receiver ignores the intent's
		// contents.
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.rendavo.android.mobileassistant.participants_changed");
		intentFilter.addAction("com.rendavo.android.mobileassistant.participant_has_left");

		LocalBroadcastManager.getInstance(getActivity())
		.registerReceiver(m_updateParticipants, intentFilter);
	}

	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(getActivity())
		.unregisterReceiver(m_updateParticipants);
	}

	private final BroadcastReceiver m_updateParticipants = new BroadcastReceiver() 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Runs on every matching broadcast, including the go-to-main one this fragment sends
			// itself.
			updateUI();
		}
	};

	private void updateUI()
	{
		// A hidden grid is not reloaded. The list is cleared and refilled in place rather than
		// replaced, because the adapter holds this exact list object.
		if (m_gridView.getVisibility() == View.VISIBLE)
		{
			m_gridAdapter.m_items.clear();
			m_gridAdapter.m_items.addAll(MeetingControl.getInstance().getParticipantManager().getParticipantListForSubConference(-1));
			// The adapter's notifyDataSetChanged also updates the column count before the grid
			// redraws.
			m_gridAdapter.notifyDataSetChanged();
		}
		// This runs even when the grid is hidden, since the local participant's connection type
		// may have changed.
		setButtonHeight();
	}

	protected View.OnClickListener m_infoClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{

		}
	};

	private View.OnClickListener m_addAllClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// In a locked conference the user must answer the dialog, which cannot be cancelled.
			// Yes unlocks the conference and then admits everyone; No admits everyone and leaves
			// it locked.
			if(MeetingControl.getInstance().getConference().isLocked())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.meetingDoorLocked));

				builder.setMessage(getString(R.string.meetingDoorLockedDialog))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						MeetingControl.getInstance().unlockConference();
						MeetingControl.getInstance().requestMoveAllParticipantFromWaitingToMainRoom();

						view.setAnimation(outToLeftAnimation());
						view.getAnimation().start();
					}
				})
				.setNegativeButton(R.string.txtNo, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						MeetingControl.getInstance().requestMoveAllParticipantFromWaitingToMainRoom();
						dialog.cancel();

						view.setAnimation(outToLeftAnimation());
						view.getAnimation().start();
					}
				});
				AlertDialog alert = builder.create();

				alert.show();
			}
			else
			{
				// Without a lock, everyone is admitted straight away, and the view slides out just
				// as in both dialog answers.
				MeetingControl.getInstance().requestMoveAllParticipantFromWaitingToMainRoom();

				view.setAnimation(outToLeftAnimation());
				view.getAnimation().start();
			}
		}
	};

	private View.OnClickListener m_disconnectAllClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Asks for every waiting participant to be disconnected and then slides the view out,
			// without asking for confirmation.
			MeetingControl.getInstance().requestDisconnectAllWaitingParticipants();
			view.setAnimation(outToLeftAnimation());
			view.getAnimation().start();
		}
	};
	
	public void onBackPressed()
	{
		// Calls ScreenSlidePagerFragment.selectDot(0) and does nothing else here.
		ScreenSlidePagerFragment.selectDot(0);
	}
	
	/**
	 * Static nested class, so it reaches the fragment only through the m_parentFragment reference
	 * it is given.
	 */
	public static class GridAdapter extends BaseAdapter 
	{
		protected ArrayList<ConferenceParticipant>  m_items;
		protected LayoutInflater          m_inflater;
		WaitingRoomFragment     m_parentFragment;
		protected View          m_parentView;
		/**
		 * The value 30 is replaced in the constructor by the indicator_participant dimension, in
		 * pixels.
		 */
		protected int           m_indicatorSize = 30;
		
		/**
		 * These widths stay -1 until the constructor reads the three gridview width dimensions.
		 */
		protected int           m_gridViewSingleItemWidth = -1;
        protected int           m_gridViewDoubleItemWidth = -1;
        protected int           m_gridViewTripleItemWidth = -1;

		public GridAdapter( WaitingRoomFragment parent, ArrayList<ConferenceParticipant> items, View parentView ) 
		{
			m_items = new ArrayList<ConferenceParticipant>();
			m_parentFragment = parent;
			m_parentView = parentView;
			// Needs the fragment to be attached, since the inflater and every dimension come from
			// getActivity().
			m_inflater = LayoutInflater.from(m_parentFragment.getActivity());
			m_items = items;
			m_indicatorSize = (int)m_parentFragment.getActivity().getResources().getDimension(R.dimen.indicator_participant);
			
			m_gridViewSingleItemWidth = (int)m_parentFragment.getActivity().getResources()
            		.getDimension(R.dimen.gridview_single_item_width);
            m_gridViewDoubleItemWidth = (int)m_parentFragment.getActivity().getResources()
            		.getDimension(R.dimen.gridview_double_item_width);
            m_gridViewTripleItemWidth = (int)m_parentFragment.getActivity().getResources()
            		.getDimension(R.dimen.gridview_triple_item_width);
            
            // Runs once here so the column count already matches the first list before the grid
            // lays out.
            setupParentView();
		}

		@Override
		public void notifyDataSetChanged() 
		{
			// Updates the columns and width first, so the rebind that super triggers uses the new
			// grid shape.
			setupParentView();
			super.notifyDataSetChanged();
		}

		// Adjusts the GridView column count and width to the number of items.
		protected void setupParentView()
		{
			if( m_parentView != null )
			{
				// The check is an exact class match, so a subclass of GridView is left as it is.
				if( m_parentView.getClass().equals( GridView.class ) )
				{
					GridView gridView = (GridView)m_parentView;
					
					// Example column counts: 1 item gives 1 column at single width, 0 or 2 to 4
					// items give 2 columns at double width, and 5 or more give 3 columns at triple
					// width.
					if( m_items.size() <= 4 )
					{
						if( m_items.size() == 1 )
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
		}

		@Override
		public int getCount() 
		{
			return m_items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// Out-of-range positions return null, and getView then leaves the tile's content
			// unchanged.
			if( position >= 0 && position < m_items.size() )
			{
				return m_items.get(position);
			}
			else
			{
				return null;
			}
		}

		@Override
		public long getItemId(int position) 
		{
			// The id is the position itself, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			View view = convertView;
			final ConferenceParticipant item = (ConferenceParticipant)getItem(position);
			
			if (view == null) 
			{
				//must do all work that inflates the view and creates the viewholder as it is called only when NULL
				view = m_inflater.inflate(R.layout.grid_item_interacting_participant, parent, false);
				//attach onclicklistener for children that are clickable for instance a text view
				((RelativeLayout) view.findViewById(R.id.layout_parent)).setOnClickListener(m_valueClickListener);

				holder = new ViewHolder();
				holder.ivAvatar = (ImageView) view.findViewById(R.id.grid_item_image);
				holder.tvLabel = (TextView) view.findViewById(R.id.grid_item_text);
				holder.ivDolby = (ImageView) view.findViewById(R.id.dolby_indicator);
				
				holder.tvLabel.setMaxLines(2);
				
				holder.llIndicatorHolder = (LinearLayout) view.findViewById(R.id.indicator_holder);
				holder.defaultAvatar = holder.ivAvatar.getDrawable();
				
				// The label carries its holder as its tag, so m_valueClickListener can reach the
				// bound participant through holder.tag.
				holder.tvLabel.setTag(holder);
				holder.tvLabel.setOnClickListener(m_valueClickListener);
				
				if(holder.ivAvatar != null)
				{
					holder.defaultAvatar = holder.ivAvatar.getBackground();
				}
				
				Drawable d = new ColorDrawable();
				d.setColorFilter(AppClass.getInstance().getResources().getColor(R.color.avatar_dark), PorterDuff.Mode.DST_ATOP);
				holder.tvLabel.setBackground(d);


				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)holder.tvLabel.getLayoutParams();
				// Margins of 3 px on the left, right and bottom of the label.
				p.setMargins(3, 0, 3, 3);
				holder.tvLabel.setLayoutParams(p);
				holder.tvLabel.requestLayout();

				//set the viewholder to tag
				view.setTag(holder);
			} 
			else 
			{
				//mandatory since the convertview is no longer passed in NULL and is recycled so we take the existing clean view and pass it in
				holder = (ViewHolder) view.getTag();
			}

			//add data to holder to fill views accordingly
			if(item != null)
			{
				String displayName = item.getDisplayName().toString();
				
				if( !"".equals(displayName) ) // If there is a name for the participant, show it
				{
					holder.tvLabel.setText(displayName);
					
					// Before the label has been laid out, getLineCount returns 0 and this branch
					// is skipped. Otherwise the text is cut at the end of the third line minus 3
					// characters and "..." is added: a line end of 60 keeps 57 characters, giving
					// 60 in all.
					if( holder.tvLabel.getLineCount() > 3)
					{
						int i = holder.tvLabel.getLayout().getLineEnd(2);
						displayName = holder.tvLabel.getText().subSequence(0, i - 3) + "...";
						
						holder.tvLabel.setText(displayName);
					}
				}
				else // If there is not a name for the participant, show their phone number
				{
					// With an empty display name, the phone number is shown instead.
					displayName = item.getPhone().toUIString();
					holder.tvLabel.setText(displayName);
				}
				
				if(holder.ivAvatar != null)
				{
					holder.ivAvatar.setBackground(item.getGenericAvatar(m_parentFragment.getActivity(), holder.defaultAvatar));
				}
				
                MessageControl.client_audio_connection_status_new audioConnectionStatus = item.getAudioConnectionStatus();

                // Any status other than JOINED, null included, replaces the avatar with the error
                // image and the name with the Joining text set above.
                if( !MessageControl.client_audio_connection_status_new.JOINED.equals(audioConnectionStatus) )
                {
                	holder.ivAvatar.setBackground(view.getResources().getDrawable(R.drawable.avatar_generic_100px_error));

                	String name = view.getResources().getString(R.string.Joining);
                	holder.tvLabel.setText(name);
                }

				// Remove all indicators
				holder.llIndicatorHolder.removeAllViews();
				// Recycled tiles may still show Dolby from a previous participant, so it is hidden
				// first and shown again only when a condition below matches.
				holder.ivDolby.setVisibility(View.GONE);
				//once synced we can check for dolby and draw one
				if( item.isSynced() && item.getCurrentAudioCodec() != null && item.getCurrentAudioCodec().toLowerCase().contains("dvc"))
				{
					holder.ivDolby.setVisibility(View.VISIBLE);
				}

				// Web-only participants get the web indicator and never show Dolby at this point.
				if(item.getIsWebOnly())
				{
					ImageView iv = new ImageView(m_parentFragment.getActivity());
					iv.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
					iv.setBackgroundResource(R.drawable.indicator_web_only);
					holder.llIndicatorHolder.addView(iv);
					holder.ivDolby.setVisibility(View.GONE);
				}

				if(item.getIsAudioOnly())
				{
					// Audio-only participants with a valid phone number get the audio icon. Others
					// get the VoIP icon, and that icon can show Dolby without being synced.
					if(item.getPhone().isValidNumber())
					{
						ImageView iv = new ImageView(m_parentFragment.getActivity());
						iv.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
						iv.setBackgroundResource(R.drawable.indicator_audio_only);
						holder.llIndicatorHolder.addView(iv);
					}
					else
					{
						ImageView iv = new ImageView(m_parentFragment.getActivity());
						iv.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
						iv.setBackgroundResource(R.drawable.indicator_voip);
						holder.llIndicatorHolder.addView(iv);

						if( item.getCurrentAudioCodec() != null && item.getCurrentAudioCodec().toLowerCase().contains("dvc"))
						{
							holder.ivDolby.setVisibility(View.VISIBLE);
						}
					}
				}

				// Synced participants lose the web, audio and VoIP icons added above. Only the
				// mute icon added after this can remain.
				if( item.isSynced() )
				{
					holder.llIndicatorHolder.removeAllViews();
					if(item.getCurrentAudioCodec() != null && item.getCurrentAudioCodec().toLowerCase().contains("dvc"))
					{
						holder.ivDolby.setVisibility(View.VISIBLE);
					}
				}

				if ( item.getIsMuted() )
				{
					ImageView iv = new ImageView(m_parentFragment.getActivity());
					iv.setLayoutParams(new AbsListView.LayoutParams(m_indicatorSize, m_indicatorSize));
					iv.setBackgroundResource(R.drawable.indicator_mute);
					holder.llIndicatorHolder.addView(iv);
				}
			}

			//set holder tag
			holder.tag = item;
			
			return view;
		}

		protected View.OnClickListener m_valueClickListener = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
				// Reads the holder from the tapped view's tag and opens ParticipantInfoActivity.
				// The intent carries the participant's PID and a flag marking it as coming from
				// the waiting room.
				ViewHolder holder = (ViewHolder)view.getTag();
				ConferenceParticipant item = (ConferenceParticipant)holder.tag;
				
				Intent i = new Intent(m_parentFragment.getActivity(), ParticipantInfoActivity.class);
				i.putExtra("com.rendavo.android.mobileassistant.participantid", item.getPID());
				i.putExtra("com.rendavo.android.mobileassistant.fromwaitingroom", true);

				m_parentFragment.startActivity(i);
			}
		};

		// Holds references to an item's views so they need not be looked up again on each bind.
		public static class ViewHolder
		{
			ImageView 	ivAvatar;
			TextView    tvLabel;
			ImageView   ivDolby;
			LinearLayout llIndicatorHolder;
			/**
			 * The participant most recently bound to this tile.
			 */
			Object      tag;
			/**
			 * The fallback image passed to getGenericAvatar when the avatar is drawn.
			 */
			Drawable	defaultAvatar;
		}
	};
}
