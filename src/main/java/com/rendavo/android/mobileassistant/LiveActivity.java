package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;

import daldario.common.util.logger.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* basically this class tracks those activities currently in an onStart() state
* and it tracks all instances of Activity derived classes
* by having each activity derive from this class.
* all activity classes must derive from this class 
* to get the m_liveActivityCount variable accurately.
* 
* Activities not derived from this cannot change the m_liveActivityCount
* and cannot be added to the m_existingActivityCollection Set.
* 
* There could be any number of Activities that exist in this set,
* however only one can be displayed on the foreground.
* 
* Its important to note, that an activity can exist and not be running (ie onStart not called),
* so this list can always change shape.
* 
* For an activity to exist in the set, onCreate() must be hit.
* For the activity to be actively running, onResume() must be called.
*/

public abstract class LiveActivity extends AppCompatActivity
{
	private static final String className = LiveActivity.class.getSimpleName();
	private static final String DEBUG_LIVE_TAGS[] = { className, "mm.liveActivity.debug", "mm.debug" };

	private static int		m_liveActivityCount = 0;	//used to determine if the application live or not
	public static Activity	m_currentActivity;			// used to track if in the current activity

	private static long		m_recentStartTimeStamp = 0;	//used to determine if a request was recent

	private static Set<LiveActivity> m_existingActivityCollection = new HashSet<LiveActivity>();

	private static long		m_meetingStartTimeStamp = 0;	//when the user last asked to start or join a meeting

	@Override
	protected void onStart()
	{
		super.onStart();

		// The timestamp is set only when the count goes from zero to one, meaning no LiveActivity
		// was started before. Android starts the next activity before stopping the previous one,
		// so moving between two LiveActivity screens goes 1, 2, 1 and keeps the timestamp.
		if(m_liveActivityCount == 0)
		{
			m_recentStartTimeStamp = System.currentTimeMillis();
		}
		
		m_liveActivityCount++;
		m_currentActivity = this;

		Logger.s_def.log(DEBUG_LIVE_TAGS, "onStart liveCount={0}", Integer.valueOf(m_liveActivityCount));
	}

	@Override
	protected void onStop()
	{
		m_liveActivityCount--;
		// The activity starting next has usually already set itself here in its onStart, so
		// clearing without this check would drop it.
		if(m_currentActivity == this)
		{
			m_currentActivity = null;
		}
		
		Logger.s_def.log(DEBUG_LIVE_TAGS, "onStop liveCount=" + m_liveActivityCount);
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Logger.s_def.log(DEBUG_LIVE_TAGS, "onResume liveCount={0}", Integer.valueOf(m_liveActivityCount));
		checkToEnableGoogleDriveChecking(); // Google Drive
	}
	
	private void checkToEnableGoogleDriveChecking() {
		GoogleDriveAdapter gAdapter = GoogleDriveAdapter.getInstance();
		// The timer starts only when checking is enabled and not already running, so each resume
		// does not start another one.
		if ((gAdapter != null) && gAdapter.getEnabled() && !gAdapter.getCheckForChangesContinue()) {
			Logger.s_def.log(DEBUG_LIVE_TAGS, "resuming google drive checking");
			gAdapter.startCheckForChangesBackgroundTimer(1000, 60000);
		}
	}
	
	//Determine if the app is in the Foreground 
	public static boolean isAppInForegroundAndVisible()
	{
		ActivityManager activityManager = (ActivityManager) AppClass.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		KeyguardManager myKM = (KeyguardManager) AppClass.getInstance().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			
		// The first in the list of RunningTasks is always the foreground task.
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		if(taskInfo.isEmpty())
			return false;
		
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		boolean locked = false;
		
		if(myKM != null)
		{		
			locked = myKM.inKeyguardRestrictedInputMode();
		}
		
		boolean result = componentInfo.getPackageName().equalsIgnoreCase("com.rendavo.android.mobilemeet");
		
		if(myKM != null)
		{			
			// When a KeyguardManager is available, a locked screen counts as not visible.
			result &= locked == false;
		}
		
		return result;
	}

	private void checkToDisableGoogleDriveChecking() {
		GoogleDriveAdapter gAdapter = GoogleDriveAdapter.getInstance();
		// Checking keeps running while another screen of this app is still on top, so switching
		// between its activities does not stop it.
		if (!isAppInForegroundAndVisible()) {
			if ((gAdapter != null) && gAdapter.getEnabled() && gAdapter.getCheckForChangesContinue()) {
				Logger.s_def.log(DEBUG_LIVE_TAGS, "stopping google drive checking");
				gAdapter.stopCheckForChangesTimer();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.s_def.log(DEBUG_LIVE_TAGS, "onPause liveCount={0}", Integer.valueOf(m_liveActivityCount));
		checkToDisableGoogleDriveChecking(); // Google Drive

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Each instance stays in the set from onCreate until onDestroy, whether or not it is
		// started.
		m_existingActivityCollection.add(this);
	}

	@Override
	protected void onDestroy()
	{
		m_existingActivityCollection.remove(this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// result of the Google Drive login request
		if (requestCode == 9990) {
			
			if (resultCode != Activity.RESULT_OK) {
				Logger.s_def.log(DEBUG_LIVE_TAGS, "onActivityResult - disabling google drive");
			} else {
				Logger.s_def.log(DEBUG_LIVE_TAGS, "onActivityResult - enabling google drive");
				GoogleDriveAdapter gAdapter = GoogleDriveAdapter.getInstance();
				if (gAdapter != null) {
					GoogleDriveAdapter.getInstance().startCheckForChangesBackgroundTimer(1000, 60000);					
				}
			}
		}
	}

	/**
	 * This is the number of LiveActivity instances between onStart and onStop. Zero means none is
	 * visible.
	 */
	public static int getLiveActivityCount()
	{
		return m_liveActivityCount;
	}

	public static void finishAllExistingActivities()
	{
		// Walk a snapshot of the set. The onDestroy calls that follow finish() remove entries, and
		// they must not change the set while it is being iterated.
		Object[] liveActivities = m_existingActivityCollection.toArray();
		for(Object activity: liveActivities)
		{
			((LiveActivity)activity).finish();
		}
	}

	public static void finishAllExistingActivitiesExcept(LiveActivity preservedActivity)
	{
		Object[] liveActivities = m_existingActivityCollection.toArray();
		for(Object activity: liveActivities)
		{
			// Activity compares by identity. A null argument never matches, so every activity is
			// finished.
			if(!activity.equals(preservedActivity))
				((LiveActivity)activity).finish();
		}
	}

	public static Activity getCurrentActivity()
	{
		return m_currentActivity;
	}

	public static void trackMeetingStart()
	{
		m_meetingStartTimeStamp = System.currentTimeMillis();
	}

	public static void stopTrackMeetingStart()
	{
		if(m_meetingStartTimeStamp != 0)
		{
			Logger.s_def.log(DEBUG_LIVE_TAGS, "meeting start took {0} ms", Long.valueOf(System.currentTimeMillis() - m_meetingStartTimeStamp));
			m_meetingStartTimeStamp = 0;
		}
	}

	/**
	 * This is when the app last went from no started LiveActivity to one. It is 0 until the first
	 * onStart.
	 */
	public static long getRecentStartTimeStamp()
	{
		return m_recentStartTimeStamp;
	}
}
