package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

/**
 * Views, menu items and bill reference ids are static so that the static helpers
 * (setButtonSpacing, setUIShareState, goToMeetingDetails) can reach them without an instance; they
 * keep their last values until assigned again.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener
{
	
	public  static MultiDirectionSlidingDrawer m_sharePopover,m_keypadContainer;
	private static long billRefId,billRefId2;
	private static ImageButton m_ibMute2,m_ibMuteAll2,m_ibRecord2,m_ibKeypad2,m_ibBluetooth2, m_ibChat2,m_ibSpeaker2,m_ibLock2,m_ibShare2,m_ibRaiseHand2;
	private static TextView m_muteLabel2, m_muteAllLabel2,m_recordLabel2,m_keypadLabel2,m_lockLabel2, m_speakerLabel2,m_shareLabel2;
	private static MenuItem m_lockMenuItem,
							 m_shareMenuItem,
							 m_recordMenuItem,
							 m_speakerMenuItem,
							 m_muteMenuItem,
							 m_muteAllMenuItem,
							 m_chatMenuItem;
	
	private DrawerLayout mDrawerLayout;
	private ProgressBar  m_progMute2,m_progRecord2,m_progLock2,m_progMuteAll2,m_progSpeaker2;
	private static ProgressBar m_progShare2;



	/**
	 * Highlights the keypad button and label in the accent blue only when the keypad container
	 * exists and its f() returns true. A null container falls through to the plain state: white
	 * label and no tint.
	 */
	public void setKeypadState()
	{
		if(m_keypadContainer != null && m_keypadContainer.f())
		{
			m_keypadLabel2.setTextColor(Color.parseColor( "#227DCD" ));
			m_ibKeypad2.setColorFilter(Color.parseColor( "#227DCD" ));
		}
		else
		{
			m_ibKeypad2.setColorFilter(null);
			m_keypadLabel2.setTextColor(AppClass.getContext().getResources().getColor(R.color.white));
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public static void setButtonSpacing()
	{
		// Margins are passed to setMargins, which takes raw pixels, so each density band below
		// picks its own pixel values.
		int space = 40;
		int yspace = 20;
		
		String size = BrandManager.getInstance().getSize();
		float density = AppClass.getInstance().getResources().getDisplayMetrics().density;
		// && binds tighter than ||, so this matches mdpi at any density, or hdpi only when density
		// is at most 2.
		if("mdpi".equals(size) 
				|| "hdpi".equals(size) && density <= 2)
		{
			yspace = 40;
		}
		
		int orientation = AppClass.getInstance().getResources().getConfiguration().orientation;
		// In landscape, space stays 40. yspace drops to 0 at density 2 or below; otherwise it
		// keeps 40 or 20 from the check above.
		if(orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			boolean inOneColumn = false;
			
			if(density <= 2.0f)
			{
				inOneColumn = true;
			}
			
			if(inOneColumn)
			{
				yspace = 0;
			}
		
		}
		else
		{
			// Portrait always uses yspace 10. Bands: [2, 2.7) gives 63, [2.7, 3) gives 61, (3, 5)
			// gives 75. Everything else gives 55, including below 2, exactly 3, and 5 or more.
			if(density >= 2.7f && density < 3.0f)
			{
				yspace = 10;
				space = 61;
			}else if(density >= 2f && density < 2.7f)
			{
				yspace = 10;
				space = 63;
			}else if(density > 3 && density < 5)
			{
				yspace = 10;
				space = 75;
			}else
			{
				yspace = 10;
				space = 55;
			}
		}
		
		Log.i("app share debug","button spacing density --> "+density);
		Log.i("app share debug","button spacing ySpace --> "+space);
		
		if(m_ibChat2 != null)
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibChat2.getLayoutParams();
			margins.setMargins(space, 12, space, 0);
			m_ibChat2.setLayoutParams(margins);
			m_ibChat2.requestLayout();
		}
				
		if(m_ibSpeaker2 != null)
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibSpeaker2.getLayoutParams();
			margins.setMargins(space, 12, space, 0);
			m_ibSpeaker2.setLayoutParams(margins);
			m_ibSpeaker2.requestLayout();
		}
		
		// The lock button is only respaced while the lock menu item exists and is visible.
		if (m_ibLock2 != null && m_lockMenuItem != null && m_lockMenuItem.isVisible())
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibLock2.getLayoutParams();
			margins.setMargins(space, yspace, space, 0);
			m_ibLock2.setLayoutParams(margins);
			m_ibLock2.requestLayout();
		}
		
		if(m_ibMute2 != null)
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibMute2.getLayoutParams();
			margins.setMargins(0, 12, space, 0);
			m_ibMute2.setLayoutParams(margins);
			m_ibMute2.requestLayout();
		}
		
		if(m_ibRecord2 != null)
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibRecord2.getLayoutParams();
			margins.setMargins(space, 3, space, 0);
			m_ibRecord2.setLayoutParams(margins);
			m_ibRecord2.requestLayout();
		}
		
		if(m_ibKeypad2 != null)
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibKeypad2.getLayoutParams();
			margins.setMargins(space, yspace, space, 0);
			m_ibKeypad2.setLayoutParams(margins);
			m_ibKeypad2.requestLayout();
		}
				
		if(m_ibBluetooth2 != null)
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibBluetooth2.getLayoutParams();
			margins.setMargins(space, yspace, space, 0);
			m_ibBluetooth2.setLayoutParams(margins);
			m_ibBluetooth2.requestLayout();
		}
		
		if(m_ibShare2 != null)
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibShare2.getLayoutParams();
			margins.setMargins(space, 8, space, 0);
			m_ibShare2.setLayoutParams(margins);
			m_ibShare2.requestLayout();
		}
		
		// Outside moderator mode the raise-hand button gets double right spacing, for example 126
		// px when space is 63.
		if(MeetingControl.getInstance().isModeratorMode())
		{
			if(m_ibRaiseHand2 != null)
			{
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibRaiseHand2.getLayoutParams();
				margins.setMargins(space, 8, space, 0);
				m_ibRaiseHand2.setLayoutParams(margins);
				m_ibRaiseHand2.requestLayout();
			}
		}
		else
		{
			if(m_ibRaiseHand2 != null)
			{
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) m_ibRaiseHand2.getLayoutParams();
				margins.setMargins(space, 8, space * 2, 0);
				m_ibRaiseHand2.setLayoutParams(margins);
				m_ibRaiseHand2.requestLayout();
			}
		}
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		// Each handled branch stores the selected item in a static field.
		// setModeratorItemLoadingState later matches items against these fields with equals, so an
		// item it has never seen gets the generic animated icon instead.
		int itemId = item.getItemId();
		if (itemId == R.id.button_record) {
			m_recordMenuItem = item;
			// stop recording alert confirm dlg
			if (MeetingControl.getInstance().getConference().isRecording()) {
				AlertDialog.Builder adbRecording = new AlertDialog.Builder(
						TabsMeetingControlActivity.this);
				adbRecording.setMessage(getString(R.string.moderatorStopRecording));
				adbRecording.setPositiveButton(
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								setModeratorItemLoadingState(m_recordMenuItem);
								MeetingControl.getInstance().stopRecording();
								dialog.dismiss();
							}
						});
				adbRecording.setNegativeButton(
						getString(R.string.txtNo),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				adbRecording.show();
					
			} else {
				setModeratorItemLoadingState(m_recordMenuItem);
				MeetingControl.getInstance().startRecording();
				LoggerUtils.logFeatureUsage(MeetingControl.getInstance()
						.getActiveValidation().getConfCode(),
						"recording started", true);
			}
			return true;
		}
		else if (itemId == R.id.button_mute) {
			m_muteMenuItem = item;
			return true;
		}
		else if (itemId == R.id.button_chat) {
			m_chatMenuItem = item;
			return true;
		} else if (itemId == R.id.button_share) {
			m_shareMenuItem = item;
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each branch hides the item's button, shows its progress bar and resets the label to white.
	 * The matching menu item and its view fields must already be set, or this throws. A null item
	 * does nothing.
	 */
	public void setModeratorItemLoadingState(MenuItem item)
	{
		if(item != null && item.equals(m_recordMenuItem) )
		{
			m_ibRecord2.setVisibility(View.INVISIBLE);
			m_progRecord2.setVisibility(View.VISIBLE);
			
			m_recordLabel2.setTextColor(getResources().getColor(R.color.white));
				
		}
		else if(item != null && item.equals(m_lockMenuItem))
		{
			m_ibLock2.setVisibility(View.INVISIBLE);
			m_progLock2.setVisibility(View.VISIBLE);
			
			m_lockLabel2.setTextColor(getResources().getColor(R.color.white));
		}
		else if(item != null && item.equals(m_muteAllMenuItem) )
		{
			m_ibMuteAll2.setVisibility(View.INVISIBLE);
			m_progMuteAll2.setVisibility(View.VISIBLE);
			
			m_muteAllLabel2.setTextColor(getResources().getColor(R.color.white));
		}
		else if(item != null && item.equals(m_muteMenuItem) )//this should be the normal mute button
		{
			m_ibMute2.setVisibility(View.INVISIBLE);
			m_progMute2.setVisibility(View.VISIBLE);
			
			m_muteLabel2.setTextColor(getResources().getColor(R.color.white));
		}
		else if(item != null && item.equals(m_speakerMenuItem) )
		{
			m_ibSpeaker2.setVisibility(View.INVISIBLE);
			m_progSpeaker2.setVisibility(View.VISIBLE);
			
			m_speakerLabel2.setTextColor(getResources().getColor(R.color.white));
		}
		else if(item != null)
		{
			// Only reached for items that match none of the stored menu items. The animated icon
			// replaces that item's icon.
			item.setIcon( R.drawable.moderator_menu_item_loading_animation);
			//initialize
			AnimationDrawable animation = (AnimationDrawable)item.getIcon();
			  if(!animation.isRunning())
			  {
			    //needed or animation wont play
			    animation.start();
			  }
				
		}
	}
	
	
	public void setModeratorItemLoadingState (final NavItem navItem) 
	{
		if(navItem != null)
		{
			// The loading animation is set as the nav item view's background, so it replaces
			// whatever background the view had.
			@SuppressWarnings("deprecation")
			Drawable drawable = this.getResources().getDrawable(
					R.drawable.moderator_menu_item_loading_animation);
			navItem.getView().setBackground(drawable);
			// initialize
			AnimationDrawable animation = (AnimationDrawable) navItem.getView().getBackground();
			if (!animation.isRunning()) {
				// needed or animation wont play
				animation.start();
			}
		}
	}

	protected void setUIRecordingState(MenuItem item)
	{
		// While recording is switching state, only the loading indicator is shown; the button and
		// label are left alone.
		if(MeetingControl.getInstance().getConference().isRecordingStateChanging())
		{
			setModeratorItemLoadingState(item);
		}
		else
		{
			if ( m_ibRecord2 != null && m_progRecord2 != null && m_recordLabel2 != null && MeetingControl.getInstance().getConference().isRecording() )
			{
				final Animation anim = AnimationUtils.loadAnimation(TabsMeetingControlActivity.this, R.anim.pulse);
				m_ibRecord2.setImageResource(R.drawable.actionbar_record_active_new);
				m_ibRecord2.setAnimation(anim);
				m_ibRecord2.getAnimation().start();
				m_ibRecord2.setVisibility(View.VISIBLE);
				m_progRecord2.setVisibility(View.INVISIBLE);
				m_recordLabel2.setTextColor(getResources().getColor(R.color.default_red));
			}
			else if ( m_ibRecord2 != null && m_progRecord2 != null && m_recordLabel2 != null && !MeetingControl.getInstance().getConference().isRecording() )
			{
				m_ibRecord2.setImageResource(R.drawable.actionbar_record_new);
				// Stops the pulse left over from the recording state so the idle icon does not
				// keep animating.
				if ( m_ibRecord2.getAnimation() != null )
				{
					m_ibRecord2.getAnimation().reset();
					m_ibRecord2.getAnimation().cancel();
				}
				m_ibRecord2.setVisibility(View.VISIBLE);
				m_progRecord2.setVisibility(View.INVISIBLE);
				m_recordLabel2.setTextColor(getResources().getColor(R.color.white));			
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected void setUIMuteAllState(NavItem item)
	{
		if ( MeetingControl.getInstance().getConference().isMuteStateChanging() )
		{
			setModeratorItemLoadingState(item);
		}
		else // the mute/unmute all state.
		{
			// Needs a non-null item here, since its icon is read directly.
			Drawable d = getResources().getDrawable(item.getIcon());
			if(d.getClass().equals(AnimationDrawable.class))
			{
				((AnimationDrawable)d).stop();
			}
			// The button offers the opposite action, so a muted conference shows "unmute all".
			if (MeetingControl.getInstance().getConference().isMuted()) // unmute all
			{

				View v = item.getView();
			
			
				if(v != null)
				{
					v.setBackground(this.getResources().getDrawable(R.drawable.hamburger_unmute_all));
				}
				
				TextView tv = item.getTextView();
				if ( tv != null)
					tv.setText(getString(R.string.BTNunmuteAll));
			}
			else // mute all
			{			

				View v = item.getView();
				if(v != null)
				{
					v.setBackground(this.getResources().getDrawable(R.drawable.hamburger_mute_all));	
				}
			
				TextView tv = item.getTextView();
				if ( tv != null )
					tv.setText(getString(R.string.BTNmuteAll));
				
			}
			mDrawerLayout.f(Gravity.LEFT);

		}
	}
	
	
	protected void setUIMuteAllState(MenuItem item)
	{
		if ( MeetingControl.getInstance().getConference().isMuteStateChanging() )
		{
			setModeratorItemLoadingState(item);
		}
		else // the mute/unmute all state.
		{			
			// Same inversion as the NavItem version: muted shows the unmute icon in accent blue.
			// The drawer items are rebuilt afterwards either way.
			if ( m_ibMuteAll2 != null && m_muteAllLabel2 != null && m_progMuteAll2 != null&& MeetingControl.getInstance().getConference().isMuted() )
			{
					m_ibMuteAll2.setImageResource(R.drawable.hamburger_unmute_all2);	
					m_ibMuteAll2.setColorFilter(Color.parseColor( "#227DCD" ));
					m_muteAllLabel2.setText(getString(R.string.BTNunmuteAll));
					m_muteAllLabel2.setTextColor(Color.parseColor( "#227DCD" ));
					m_progMuteAll2.setVisibility(View.INVISIBLE);

			}
			else if(m_ibMuteAll2 != null && m_muteAllLabel2 != null && m_progMuteAll2 != null && !MeetingControl.getInstance().getConference().isMuted())
			{
				m_ibMuteAll2.setImageResource(R.drawable.hamburger_mute_all_2);
				m_ibMuteAll2.setColorFilter(null);
				m_muteAllLabel2.setText(getString(R.string.BTNmuteAll));
				m_muteAllLabel2.setTextColor(getResources().getColor(R.color.white));
				m_progMuteAll2.setVisibility(View.INVISIBLE);
			}
				
		}
		addDrawerItems();
	}
	
	
	protected void setUILockState(MenuItem item)
	{
		
		// Lock controls are moderator-only; non-moderators return before any view, drawer or item
		// changes.
		if( false == MeetingControl.getInstance().isModeratorMode())
			return;
		if( MeetingControl.getInstance().getConference().isLockStateChanging() )
		{
			setModeratorItemLoadingState(item);
		}
		else
		{			
			// Both branches set the lock button to GONE. Locked or unlocked is shown through the
			// label text and colour.
			if( m_ibLock2 != null && m_progLock2 != null && m_lockLabel2 != null && MeetingControl.getInstance().getConference().isLocked() ) 
			{
				m_ibLock2.setImageResource(R.drawable.hamburger_unlock);
				m_ibLock2.setColorFilter(Color.parseColor( "#227DCD" ));
				m_ibLock2.setVisibility(View.GONE);
				m_progLock2.setVisibility(View.INVISIBLE);
				m_lockLabel2.setText(getString(R.string.BTNunlock));
				m_lockLabel2.setTextColor(Color.parseColor( "#227DCD" ));
			} 
			else if( m_ibLock2 != null && m_progLock2 != null && m_lockLabel2 != null )
			{
				
				m_ibLock2.setImageResource(R.drawable.hamburger_lock);
				m_ibLock2.setColorFilter(null);
				m_ibLock2.setVisibility(View.GONE);
				m_progLock2.setVisibility(View.INVISIBLE);
				m_lockLabel2.setText(getString(R.string.txtLock));
				m_lockLabel2.setTextColor(getResources().getColor(R.color.white));
			}
			
		}
		
		mDrawerLayout.f(Gravity.LEFT);
		addDrawerItems();
	}
	
	protected void setUIShareState(MenuItem item)
	{

		// m_sharePopover and m_ibShare2 are dereferenced without checks, so both must be set
		// whenever the progress bar and label are.
		if(m_progShare2 != null && m_shareLabel2 != null )
		{
			
			if(! m_sharePopover.f() )
			{				
				m_ibShare2.setColorFilter(Color.parseColor( "#227DCD" ));
				m_shareLabel2.setTextColor(Color.parseColor( "#227DCD" ));
			}
			else
			{
				m_ibShare2.setColorFilter(null);
				m_shareLabel2.setTextColor(getResources().getColor(R.color.white));
			}
			
		}
	}
	
	/**
	 * Static so it can be called without an activity instance. The highlight follows whether
	 * ScreenSlidePagerFragment reports an active share fragment.
	 */
	public static void setUIShareState(boolean setShare)
	{
		
		boolean shareFragIsActive = ScreenSlidePagerFragment.hasShareFragment();
		
		if(m_ibShare2 != null && m_shareLabel2 != null)
		{
			if(shareFragIsActive)
			{	
				m_ibShare2.setColorFilter(Color.parseColor( "#227DCD" ));
				m_shareLabel2.setTextColor(Color.parseColor( "#227DCD" ));
			}
			else
			{
				m_ibShare2.setColorFilter(null);
				m_shareLabel2.setTextColor(AppClass.getContext().getResources().getColor(R.color.white));
			}
			
		}
		
	}
	
	
	
	public static void goToMeetingDetails(Activity activity)
	{

		Intent iMeetingDetails = new Intent(activity, MeetingDetailsActivity.class);
		// 1112 marks the launch as coming from an active meeting; the receiving activity reads it
		// under this key.
		iMeetingDetails.putExtra("com.rendavo.android.mobileassistant.fromactivemeeting", 1112);
		iMeetingDetails.putExtra("com.rendavo.android.mobileassistant.billrefid", billRefId);
		iMeetingDetails.putExtra("com.rendavo.android.mobileassistant.billrefid2", billRefId2);
		
		// getMeeting must not return null here, since its event id is read directly.
		Meeting meeting = MeetingControl.getInstance().getMeeting();
		
		// A positive event id means a scheduled instance, so the details screen also gets its
		// instance id. Otherwise setClass redirects to MeetingInfoActivity, replacing the class
		// given to the constructor.
		if(meeting.getEventID() > 0)
		{
			iMeetingDetails.setClass(activity, MeetingDetailsActivity.class); 
			iMeetingDetails.putExtra("com.rendavo.android.mobileassistant.instanceid", meeting.getInstance().getInstanceID());
		}
		else
		{
			iMeetingDetails.setClass(activity, MeetingInfoActivity.class);
		}
		
		// The active meeting is recorded before launch so the started screen can read it.
		UtilityManager.getInstance().setActiveMeeting(MeetingControl.getInstance().getMeeting());
		
		activity.startActivity(iMeetingDetails);
	}
}
