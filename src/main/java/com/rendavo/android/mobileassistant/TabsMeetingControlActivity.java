/*
 * Runs the in-meeting screen. A FragmentTabHost, whose tab strip stays hidden, holds one tab at a
 * time: the meeting pager, the moderator waiting-room list or a participant waiting page. Around
 * it sit a bottom control bar, a left drawer built from NavItems, and sliding chat, keypad and
 * share drawers. Local broadcasts about conference state, VoIP, chat, room membership and
 * conference end, plus connectivity and SCO receivers, feed determine* and setUI* methods that
 * re-read MeetingControl and VoipManager and recolor buttons, badges and the reconnect banner.
 * Views, menu items and m_handler are static, so static helpers and delayed Runnables act on
 * whichever instance assigned them last. Several determine* methods return early until
 * onCreateOptionsMenu has looked up the control-bar views and menu items they check.
 */
package com.rendavo.android.mobileassistant;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ChatManager;
import com.rendavo.android.mobileassistant.models.Conference;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.ChatRoomCreationHandler;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;
import com.rendavo.android.mobilemeet.R;
import daldario.log.Logger;
import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Meeting control screen. The rotation Runnables below are static, so every view they touch has to
 * be held in a static field. Those fields keep pointing at the last views assigned until they are
 * reassigned.
 *
 * Meeting screen with tabs, a left navigation drawer and sliding chat and keypad drawers. Most
 * view fields are static, so every instance of this activity shares them.
 *
 * Meeting control screen. It shows the dialogs for video and application-share requests and reacts
 * to network and SCO audio state. Most UI fields are static, so all instances of this activity
 * share them.
 *
 * Main hub to monitor and control conference features such as the phone pad,
 * chat and sharing.
 *
 * Meeting control screen. Its control bar is built from either a moderator or a participant menu:
 * the menu items' visibility serves as flags, and on-screen buttons, labels and wrappers are wired
 * to the same listeners.
 *
 * Views, menu items and bill reference ids are static so that the static helpers
 * (setButtonSpacing, setUIShareState, goToMeetingDetails) can reach them without an instance; they
 * keep their last values until assigned again.
 *
 * Meeting screen. The views are held in static fields so the static setChatBadge can reach them;
 * they point at whichever instance assigned them last.
 *
 * Views, menu items and the handler are static so the static determineChatState and its delayed
 * runnables can reach them. Their values outlive any single activity instance.
 *
 * Meeting screen that swaps between participants, waiting-room and sub-room tabs and drives the
 * VoIP reconnect banner. It listens for network changes to follow reconnects.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements
		SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener {
	public static final String TAG = "TabsMeetingControlActivity";
	/**
	 * Slot of the pound key in m_padButtons. setupView stores the star button at 10 and pound at
	 * 11, the same slots the pad click listener computes as numPadSize - 2 and numPadSize - 1.
	 */
	public static final int POUND_INDEX = 11;
	public static final int STAR_INDEX = 10;
	/**
	 * An intent passed to onNewIntent whose extra under UPDATE_WAITING_COUNTER_INTENT_EXTRA equals
	 * this value makes handleIntentFromTabs rerun checkConferenceState. That method compares
	 * against the literal 1015 and the literal key string, so these constants and those literals
	 * have to stay identical.
	 */
	public static final int UPDATE_WAITING_COUNTER = 1015;
	public static final String UPDATE_WAITING_COUNTER_INTENT_EXTRA = "com.rendavo.android.mobileassistant.updatewaitingcounter";
	/**
	 * Billing references copied from the launch intent in onCreate, defaulting to -1 when the
	 * extras are missing, and forwarded unchanged by goToMeetingDetails.
	 */
	private static long billRefId;
	private static long billRefId2;
    /**
     * Tag set passed to Logger.defaultLogger.log for the debug messages written here.
     */
    public static final String[] debugTag = {"mm.meeting.debug", "mm.debug"};
	/**
	 * Width of keypad button 0 at the moment setupView runs. A view that has not been laid out yet
	 * reports 0, so the first opening of the pad can store 0.
	 */
	public static int bWidth;
	private static float height;

	/**
	 * True while the "other moderator declined the share" notice is up. The conference-state
	 * receiver skips a new decline notice while it is set, and the notice's OK button clears it.
	 */
	public static boolean m_showing = false;
	public static RelativeLayout m_menuBar;
	/**
	 * Set when the user confirms that another moderator accepted all share requests. From then on
	 * incoming share requests and single-approval notices are not shown, and nothing in this class
	 * sets it back to false.
	 */
	public static boolean m_allSharesAccepted = false;
    /**
     * These static fields are reassigned each time the menu is created. They point at whatever the
     * most recent onCreateOptionsMenu call found.
     * These static members are shared by every instance of the activity, and they keep their
     * values after it is destroyed.
     */
	private static ActionBar m_actionBar;
	/**
	 * Conversation drawer. showChatPopover and hideChatPopover animate it, while onResume closes
	 * it directly without the bookkeeping in hideChatPopover.
	 */
	public static MultiDirectionSlidingDrawer m_chatContainer;
	public static RelativeLayout m_chatTitleBar;
	private static RelativeLayout m_chatWrapper;
	private static RelativeLayout m_keypadWrapper;
	/**
	 * Shared conversation list adapter. The chat receiver, setChatBadge and determineChatState
	 * call notifyDataSetChanged on it, and onContextItemSelected reads the long-pressed room from
	 * it.
	 */
	private static ChatConversationListAdapter m_chatAdapter;
	/**
	 * True only between showChatPopover and hideChatPopover; onBackPressed checks it to decide
	 * whether back closes the chat.
	 */
	private static boolean m_chatActive;
	/**
	 * Control-bar buttons and labels looked up in onCreateOptionsMenu, and only for the features
	 * that branch enables, so any of them may still be null. The menu items below decide which of
	 * them are visible.
	 */
	private static ImageButton m_ibLock2, m_ibRecord2, m_ibMute2, m_ibMuteAll2, m_ibSpeaker2, m_ibRaiseHand2, m_ibShare2, m_ibKeypad2, m_ibChat2, m_ibWait2, m_ibBluetooth2;
	private static TextView m_lockLabel2, m_recordLabel2, m_muteLabel2, m_muteAllLabel2, m_speakerLabel2, m_raiseHandLabel2, m_shareLabel2, m_keypadLabel2, m_chatLabel2, m_bluetoothLabel2, m_statusText2;
	private static RelativeLayout m_rlChatBadgeContainer2;
    private static TextView m_tvChatBadge2;
	private static RelativeLayout m_waitingTab, m_waitingTab2;
	private static ImageButton m_ibBack, m_ibBack2;
	/**
	 * Keypad drawer entry, recreated by addDrawerItems only while VoIP is active. openPhonePad and
	 * closePhonePad touch its view only when it is still in mNavItems.
	 */
	private static NavItem m_phonePadItem;
	/**
	 * Status label inside the custom action-bar view. The status bar listener writes the same text
	 * here and into m_statusText2, the copy shown in landscape.
	 */
	private static TextView m_statusText;
	private static MenuItem m_recordMenuItem, m_lockMenuItem, m_muteMenuItem, m_muteAllMenuItem, m_speakerMenuItem, m_chatMenuItem, m_shareMenuItem, m_raiseHandMenuItem, m_keypadMenuItem, m_bluetoothdMenuItem;
	/**
	 * When true, determineReconnectState slides the reconnect banner in before checking anything
	 * else. A failed VoIP reconnect, a failed Wi-Fi requirement and a lost data connection set it.
	 */
	private boolean m_voipError;
	/**
	 * Fetched in onCreate and again on every sensor event. While it is null, the speaker and
	 * Bluetooth toggles only close the drawer.
	 */
	private AudioManager m_audioManager;
	private Sensor mSensor;
	private SensorManager mSensorManager;
	/**
	 * The hang-up button that owns the context menu. The action-bar and landscape hang-up buttons
	 * forward to it with callOnClick, and onCreateContextMenu recognises it by identity.
	 */
	private ImageButton m_btHangUp, m_ibNewChat, m_shareScreen, m_shareLink;
	private static ImageButton m_btHangUpNew, m_btHangUp2;
	private ImageButton m_waitingButton, m_waitingButton2;
	public Button m_shareButton1;
    public Button m_shareButton2;
	/**
	 * Drawer entries remembered so later code can find them. addDrawerItems creates new NavItem
	 * objects on each rebuild, and NavItem compares by identity, so mNavItems.contains only
	 * succeeds for the entry from the latest rebuild.
	 */
	private NavItem m_lockItem, m_muteAllItem, m_raiseHandItem, m_speakerItem, m_waitingItem, m_bluetoothItem;
	/**
	 * Sliding drawers for the phone pad and the share controls. They are static so closePhonePad
	 * and hideSharePopover can reach them without an instance.
	 */
	public static MultiDirectionSlidingDrawer m_keypadContainer, m_sharePopover;
	/**
	 * Overlay handed to AutoReconnectWrapper in onCreate. While it is shown,
	 * determineReconnectState keeps the manual reconnect banner off screen.
	 */
	public RelativeLayout autoReconnectView;
	/**
	 * Static and shared across instances. The waiting room entry is found by comparing each title
	 * with the WaitingRoom string resource, so a renamed resource stops the badge updates.
     * Static, so the list outlives any one activity instance. It is checked to decide where the
     * mute loading state is shown.
     * Static, so entries added or removed here persist across instances of this activity.
	 */
	static ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();
	/**
	 * Static so the landscape runnable m_rotate2 can change its bottom margin; switchBackground
	 * also gives it the tinted tile background.
	 */
	private static ListView mDrawerList;
	/**
	 * Shared across all instances. A put with a key that is already present replaces the stored
	 * dialog, so one key holds at most one dialog.
	 * Open app-share request dialogs, keyed by requester name (the m_message passed to
	 * ShowAppShareRequested). A second request under the same name replaces the map entry, so only
	 * the newer dialog is tracked.
	 */
	public static HashMap<String, AlertDialog> m_alerts = new HashMap<String, AlertDialog>();
	/**
	 * Replaced by a new DrawerListAdapter on every addDrawerItems call; each one wraps the same
	 * static mNavItems list.
	 */
	private DrawerListAdapter mAdapter;
	/**
	 * Reconnect banner. It rests at y = -300, above the visible area. determineReconnectState
	 * either animates it down to a computed offset or sets it back to -300 without animation.
	 */
	private static LinearLayout m_llReconnectLayout;
	/**
	 * Status strip. The status bar listener animates it down to a top margin and, four seconds
	 * later, back up to y = -100.
	 */
	private LinearLayout m_llStatusLayout;
	/**
	 * Set to true by the reconnect button just before the join activity is restarted.
     * Shared across instances. Set when a VoIP reconnect fails and read and cleared by the
     * sub-room checker.
	 */
	public static boolean m_reconnecting = false;
	private Button m_btReconnectNow;

	/**
	 * Share source label. It and m_shareControls are shown together when the share drawer offers
	 * sources, and hidden while a share is running.
	 */
	public TextView m_shareSliderLabel;
    private LinearLayout m_shareControls;

    /**
     * Started in onResume and stopped in onPause; it passes status strings to m_statusBarListener.
     */
    protected StatusBarAdapter m_statusBarAdapter;

	private DrawerLayout mDrawerLayout;
	/**
	 * Non-null only while a connectivity receiver is registered. unregisterForNetworkNotifications
	 * clears it once unregistering succeeds.
	 */
	private NetworkStateReceiver networkStateReceiver;
	/**
	 * The tracked dialog. ShowVideoRequested, ShowOtherModDeclineShare and ShowShareBlockedAlert
	 * store into it. The other dialog helpers declare a local named alert that hides this field,
	 * and use the field only to dismiss what it holds.
	 */
	AlertDialog alert;
	/**
	 * Hides the status strip after four seconds. Each new waiting-room status cancels it and
	 * starts a fresh one, so the strip stays down while such statuses keep arriving.
	 */
	private CountDownTimer timer;
	/**
	 * Progress spinners that stand in for their buttons while a change requested from the control
	 * bar is pending.
	 */
	private ProgressBar m_progLock2, m_progMute2, m_progMuteAll2, m_progSpeaker2, m_progRecord2;
	private static ProgressBar m_progRaiseHand2, m_progShare2;
	
	/**
	 * Static so getTabHost can hand it to other classes. onCreate sets it up with the
	 * realtabcontent container before any tab is added.
	 */
	private static FragmentTabHost m_tabHost;
	/**
	 * Hidden tab strip. addWaitingRoomTab reads its tab count so it never adds a second
	 * waiting-room tab, and formatTabs styles its tab views.
	 */
	private TabWidget m_tabWidget;
	/**
	 * Waiting-room count badges: the ...2 pair belongs to the portrait hamburger button and the
	 * ...3 pair to the landscape one.
	 */
	private RelativeLayout m_rlWaitingBadgeContainer2;
	private RelativeLayout m_rlWaitingBadgeContainer3;
	private TextView m_tvStatusBar;
	private TextView m_oldStatusBar;
    private TextView m_tvWaitingCounter2;
    private TextView m_tvWaitingCounter3;
    private static final int WAITING_ROOM_TAB_IDX = 1;
	private static final int PARTICIPANTS_TAB_IDX = 0;
    private static final int CHAT_CANCELLED_IDX = 1;
	public static volatile Animation bounce = null;
	/**
	 * Portrait layout pass, posted 50 ms after a rotation to portrait. It moves the toolbar, share
	 * bar and share controls using the screen height and the action-bar height. For example, hp =
	 * 1920, actionHeight = 168 and toolHeight = 150 give barHeight = 420, toolbar y = 1920 - 318 ×
	 * 1.25 = 1522.5, share bar y = 1920 - 546 = 1374, and share controls y = 1920 - 588 minus
	 * their own height.
	 */
	public final static Runnable m_rotate = new Runnable() {
		@Override
		public void run() {
            //check sharebar pad state plus other stuff
            RelativeLayout sharebar = ScreenSlidePagerFragment.getAppShareBar();
            RelativeLayout sharecontrols = ScreenSlidePagerFragment.getAppShareControls();

            // Holds widthPixels, whatever its name, and is only logged.
            float screenHeight = AppClass.getInstance().getResources().getDisplayMetrics().widthPixels;
            float hp = AppClass.getInstance().getResources().getDisplayMetrics().heightPixels;


            int actionHeight = m_actionBar.getHeight();
            int toolHeight = m_toolbar.getHeight();

            Log.i("app share debug", "actionbar height --> " + m_actionBar.getHeight());
            Log.i("app share debug", "toolbar height --> " + m_toolbar.getHeight());

            Log.i("app share debug", "screen height wp --> " + screenHeight);
            Log.i("app share debug", "screen height hp --> " + hp);
            float barHeight = actionHeight * 2.5f;
            float barHeightFinal = (hp - barHeight) * 1.4f;


            Log.i("app share debug", "sharebar height final --> " + barHeightFinal);

            float toolBarHeight = toolHeight + actionHeight;
            Log.i("app share debug", "toolbar height final --> " + (hp - toolBarHeight * 1.3f));

            float sharecontrolheight = hp - 1.4f * barHeight;
            Log.i("app share debug", "share controls height final --> " + (sharecontrolheight - sharecontrols.getHeight()));

            ObjectAnimator toolAnimator = ObjectAnimator.ofFloat(m_toolbar, "y", hp - toolBarHeight * 1.25f);
            toolAnimator.start();

            ObjectAnimator barAnimator = ObjectAnimator.ofFloat(sharebar, "y", hp - barHeight * 1.3f);
            barAnimator.start();

            ObjectAnimator shareAnimator = ObjectAnimator.ofFloat(sharecontrols, "y", (sharecontrolheight - sharecontrols.getHeight()));
            shareAnimator.start();

            // The badge is redrawn after the animations start, so it follows the repositioned bar.
            TabsMeetingControlActivity.setChatBadge();

            // set height of layout last
            if(!m_actionBar.isShowing()){
                // This runs only while the action bar is hidden, after the three animations have
                // started.
                ScreenSlidePageFragment.setToolbarHeight();
            }

		}
	};
	/**
	 * Landscape layout pass, posted 500 ms after a rotation to landscape. It slides the toolbar to
	 * hp - 1.5 × toolHeight and the share bar to hp - 2.5 × toolHeight, and puts the share
	 * controls just above the bar. It gives the drawer list, chat wrapper and keypad wrapper
	 * bottom margins of toolHeight - 8, so they end above the toolbar. For example, hp = 1080 and
	 * toolHeight = 144 give toolbar y = 864, bar y = 720 and bottom margins of 136.
	 */
	public final static Runnable m_rotate2 = new Runnable() {
        //for landscape
        @Override
        public void run() {
            int marginBottom = 8;
            int chatLeftMargin;
            int keypadTopMargin = 0;

            RelativeLayout sharebar  = ScreenSlidePagerFragment.getAppShareBar();
            RelativeLayout sharecontrols = ScreenSlidePagerFragment.getAppShareControls();

            final float screenHeight = AppClass.getInstance().getResources().getDisplayMetrics().widthPixels;
            final float hp = AppClass.getInstance().getResources().getDisplayMetrics().heightPixels;
            float density = AppClass.getInstance().getResources().getDisplayMetrics().density;

            int sdk = Build.VERSION.SDK_INT;



            int toolHeight = m_toolbar.getHeight();

            // On SDK 25 and later the chat drawer gets a 1000 px left margin and the keypad a 150
            // px top margin. Earlier versions use a 1150 px left margin and no top margin.
            if(sdk >= 25){
                //add margin to all
                chatLeftMargin = 1000;
                keypadTopMargin = 150;
            }else{
                chatLeftMargin = 1150;
            }

            Log.i("app share debug", "screen height height wp --> " + screenHeight);
            Log.i("app share debug", "screen height height hp --> " + hp);

            Log.i("app share debug", "toolbar height hp --> " + toolHeight);

            float barHeightFinal = hp - (2.5f * toolHeight);
            Log.i("app share debug", "bar height final --> " + barHeightFinal);

            float toolBarHeight = hp - (toolHeight * 1.5f);



            ObjectAnimator toolAnimator = ObjectAnimator.ofFloat(m_toolbar, "y", toolBarHeight);
            toolAnimator.start();

            ObjectAnimator barAnimator = ObjectAnimator.ofFloat(sharebar, "y", barHeightFinal);
            barAnimator.start();

            ObjectAnimator shareControlsAnimator = ObjectAnimator.ofFloat(sharecontrols, "y", (barHeightFinal - sharecontrols.getHeight()) );
            shareControlsAnimator.start();

            //placeholder to keep things in the right place
            ViewGroup.MarginLayoutParams paddingBottom = (ViewGroup.MarginLayoutParams)TabsMeetingControlActivity.mDrawerList.getLayoutParams();
            paddingBottom.setMargins(0,0,0, toolHeight - marginBottom);
            TabsMeetingControlActivity.mDrawerList.setLayoutParams(paddingBottom);
            TabsMeetingControlActivity.mDrawerList.requestLayout();

            //add margin to chat to keep it appearing in landscape
            RelativeLayout.LayoutParams chatLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);


            chatLayoutParams.setMargins(chatLeftMargin,0,0,toolHeight - marginBottom);
            TabsMeetingControlActivity.m_chatWrapper.setLayoutParams(chatLayoutParams);
            TabsMeetingControlActivity.m_chatWrapper.setPadding(20,0,20,20);


            //add margin to keypad to keep it appearing in landscape mode
            int keypadLeftMargin = (int) (screenHeight - density * 345);

            // The keypad's left margin leaves 345 dp from the right edge. For example, widthPixels
            // 2340 at density 2.625 gives 2340 - 905.625, which the int cast truncates to 1434.
            final RelativeLayout.LayoutParams keypadLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            keypadLayoutParams.setMargins(keypadLeftMargin,keypadTopMargin,0,toolHeight - marginBottom);
            TabsMeetingControlActivity.m_keypadWrapper.setLayoutParams(keypadLayoutParams);
            TabsMeetingControlActivity.m_keypadWrapper.setPadding(20,0,20,20);

            TabsMeetingControlActivity.setChatBadge();

            //On rotation make sure toolbar is correctly positioned
            m_handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    // Two seconds later, if the toolbar's y is still inside the screen height, the
                    // toolbar and button heights are set again and the badge is redrawn.
                    if(m_toolbar.getY() < hp){
                        ScreenSlidePageFragment.setToolbarHeight();
                        ScreenSlidePageFragment.setButtonHeight();
                    }
                    TabsMeetingControlActivity.setChatBadge();
                }
            }, 2000);

		}
	};

	public static RelativeLayout m_toolbar;

	private Menu m_menu;

	private static int m_screenWidth;

	private static boolean m_showChat = true;

	private Intent m_intent;

	/**
	 * Static and created when the class is initialised, so it is bound to the looper of the thread
	 * that first loads this class.
     * This is static and made with the no-argument constructor. It posts to the looper of the
     * thread that first loaded the class and is shared by every instance.
	 * Created when the class is initialised, so it posts to the looper of the thread that first
	 * loads this class.
     * Created with no Looper argument, so it posts to the looper of the thread that first loads
     * this class. It is shared by every instance.
	 * Shared by every instance. Runnables posted here can run after this activity is gone, and
	 * onPause removes only m_subRoomChecker.
	 */
	private static final Handler m_handler = new Handler();

    private static final LocalBroadcastManager m_localBroadcastMgr = LocalBroadcastManager.getInstance(AppClass.getInstance());
	public Button m_changeSource;
	public Button m_cancelShare;
	private static boolean s_returnToMeetingControlFlag;

	private ListView m_chatListView;

	/**
	 * Registered in onStart with the actions VoipManager adds to the filter and removed in onStop,
	 * so it only runs while the screen is visible.
	 */
	public final BroadcastReceiver m_onVoipStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {

			String action = intent.getAction();

			// only a media timeout triggers re-registration and the reconnect check
			if (!action.equals("rendavoVoipCallConnectedNotification")
					&& !action.equals("rendavoVoipCallDisconnectedNotification")
					&& !action.equals("rendavoVoipCallEndedNotification")
					&& !action.equals("rendavoVoipCredentialsNeededNotification")
					&& !action.equals("rendavoVoipCallStateChangedNotification")
					&& !action.equals("rendavoVoipCallConnectingNotification")
					&& !action.equals("rendavoVoipCallCallingNotification")
					&& !action.equals("rendavoVoipCallRegStateChangedNotification")
					&& !action.equals("rendavoVoipCallMuteStateChangedNotification")
					&& !action.equals("rendavoVoipCallSpeakerMuteStateChangedNotification")
					&& !action.equals("rendavoVoipCallErrorDidOccureNotification")
					&& action.equals("rendaVoVoipCallMediaTimeout")) {

				// Registering first means later connectivity changes also reach onNetworkAvailable
				// and onNetworkUnavailable. checkVoipReconnectState then judges the network as it
				// is now.
				registerForNetworkNotifications();

				checkVoipReconnectState();

				if (action
						.equals("com.rendavo.android.voipclient.callback_on_bt_change")) {
					determineBluetoothAvailable();
				}
			}
		}
	};

	private final BroadcastReceiver m_onParticipantRaiseHandChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action
					.equals("notification.participant.raised.hand.change")) {


				determineRaiseHandState();

			}
		}
	};
    private boolean hasAtlas = false;

    // Runnable with intent parameter
    private abstract class RunnableWithIntent implements Runnable {
        Intent m_intent;

        /**
         * Lets a receiver hand its intent to the Runnable: run(Intent) stores it in this class's
         * own m_intent, which hides the activity field of the same name, and then calls run().
         */
        public void run(Intent intent) {
            m_intent = intent;
            run();
        }
    }

    //
    // Various listeners and in-conference receivers
    //

    // Conference state change receiver
    private final BroadcastReceiver m_onConferenceStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered by registerForNotifications in onCreate and onResume, and removed in
            // onPause. Each action goes to one branch of the chain below. After the chain, any
            // intent carrying the local participant's id and a mute property reruns
            // determineMuteState.
            String action = intent.getAction();

            if (action.equals("com.rendavo.android.voipclient.callback_on_bt_change")) {

                Logger.defaultLogger.log(debugTag, "ConfigureAudioRouting BT Changed");
                determineBluetoothAvailable();

                // After 2000 ms the route follows the headset profile state (connected gives
                // Bluetooth on, speaker off) and availability is checked again. The first check
                // above runs before that settles.
                m_handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                       Logger.defaultLogger.log(debugTag, "ConfigureAudioRouting BT Changed -- Checking State");
                       boolean headsetConnected = mBluetoothAdapter != null
                               && mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
                       VoipManager.getInstance().setIsBluetoothDeviceConnected(headsetConnected);
                       VoipManager.getInstance().setBluetoothState(headsetConnected);
                       if (headsetConnected) {
                           VoipManager.getInstance().setSpeakerPhoneState(false);
                       }
                       determineBluetoothAvailable();
                    }
                }, 2000);

            } else if (action.equals("com.rendavo.android.mobileassistant.participants_changed")) {

                Logger.defaultLogger.log(debugTag, "paricipants changed: {0}", intent.getAction());
                // Order matters here: tabs and waiting badges first, then the reconnect banner,
                // then the room-to-tab check, and finally the mute and raise-hand colors for what
                // may be a new tab.
                checkConferenceState();

                determineReconnectState();

                determineActiveUserGroup();

                determineMuteAvailable();
                determineMuteState();
                determineRaiseHandState();

            } else if (action.equals("session.request_client_answer")) {
                // Request id 3 is video and 4 is application sharing. A missing extra gives -1,
                // and ids without a branch, or participants the manager does not know, are
                // ignored.
                String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
                int request_id = intent.getIntExtra("com.rendavo.android.mobileassistant.request_id_extra", -1);
                if (participantId != null) {
                    ConferenceParticipant p = MeetingControl.getInstance().getParticipantManager().getParticipant(participantId);
                    if (p != null) {
                        // 3: video request, 4: application sharing request
                        if (request_id == 3) {
                            // While one video-request dialog is showing, a further request goes to
                            // CommunicationManager as pending instead of opening another dialog on
                            // top.
                            if (alert != null && alert.isShowing()) {
                                CommunicationManager.getInstance().addPendingParticipant(p);
                            } else {
                                ShowVideoRequested(p.getName().toString(), participantId);
                            }
                        } else if (request_id == 4) {
                            if (!m_allSharesAccepted)
                                ShowAppShareRequested(p.getName().toString(), participantId);
                        }
                    }
                }

            } else if (action.equals("session.request_client_answer.result")) {
                // The answer to an earlier request. A participantId of "all" means every share was
                // approved at once; otherwise the flags below say what happened to that
                // participant.
                String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
                String moderId = intent.getStringExtra("com.rendavo.android.mobileassistant.moderator_id_extra");

                if (participantId != null) {
                    if (!participantId.equals("all")) {
                        ConferenceParticipant p = MeetingControl.getInstance().getParticipantManager().getParticipant(participantId);
                        boolean videoAllowed = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_video_approved", false);
                        boolean appAllowed = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_room", false);
                        // Result code: 1 approved, 0 declined. The default -1, used when the extra
                        // is missing, matches neither, so no approval or decline notice appears.
                        int approvalResult = intent.getIntExtra("com.rendavo.android.mobileassistant.user_feature_request_result", -1);

                        boolean appSharingTimeout = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_timeout", false);
                        boolean videoTimeout = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_video_request_timeout", false);

                        boolean appSharingCancel = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_cancel", false);
                        boolean videoCancel = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_added_to_video_cancel", false);

                        // The flags are checked in this order and only the first true one acts:
                        // share approval, video approval, video timeout, share timeout, share
                        // cancel, video cancel.
                        if (appAllowed) {
                            if (moderId != null) {
                                ConferenceParticipant mp = MeetingControl.getInstance().getParticipantManager().getParticipant(moderId);
                                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
                                // True when the acting moderator is a member of the co-moderator
                                // room; it only selects the CoMod variant of the message strings.
                                boolean isModerator = MeetingControl.getInstance().getParticipantManager().getCoModeratorRoom().getMembers().contains(mp);
                                // Notices appear only when the acting moderator is not the local
                                // user.
                                if (!mp.getPID().equals(myp.getPID())) {
                                    if (approvalResult == 1) {
                                        if (!m_allSharesAccepted)
                                            ShowOtherModApprovedShare((mp.getDisplayName()).toString(), p.getName().toString(), isModerator);
                                    } else if (approvalResult == 0 && !m_showing) {
                                        ShowOtherModDeclineShare((mp.getDisplayName()).toString(), p.getName().toString(), isModerator);
                                    }
                                }
                            }
                        } else if (videoAllowed) {

                            if (moderId != null) {
                                ConferenceParticipant mp = MeetingControl.getInstance().getParticipantManager().getParticipant(moderId);
                                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
                                boolean isModerator = MeetingControl.getInstance().getParticipantManager().getCoModeratorRoom().getMembers().contains(mp);
                                if (!mp.getPID().equals(myp.getPID())) {

                                    // Video approval notices reach only moderators and
                                    // co-moderators.
                                    if (myp.getIsCoModerator() || myp.getIsModerator()) {

                                        if (approvalResult == 1) {
                                            ShowOtherModAcceptVideo((mp.getDisplayName()).toString(), (p.getDisplayName()).toString(), isModerator);
                                        } else if (approvalResult == 0) {
                                            ShowOtherModDeclineVideo((mp.getDisplayName()).toString(), (p.getDisplayName()).toString(), isModerator);
                                        }
                                    }
                                }

                            }

                        } else if (videoTimeout) {
                            // A timeout only dismisses the pending request dialog; no message is
                            // shown.
                            ShowVideoAlertTimeout((p.getDisplayName()).toString(), participantId);

                        } else if (appSharingTimeout && p.getDisplayName() != null) {
                            ShowSharingAlertTimeout((p.getDisplayName()).toString(), participantId);

                        } else if (appSharingCancel && p.getDisplayName() != null) {
                            ShowSharingAlertCancel((p.getDisplayName()).toString(), participantId);

                        } else if (videoCancel) {
                            ShowVideoAlertCancel((p.getDisplayName()).toString(), participantId);

                        }
                    } else if (moderId != null) {
                        // Shown to the other moderators when one of them approved all share
                        // requests.
                        ConferenceParticipant mp = MeetingControl.getInstance().getParticipantManager().getParticipant(moderId);
                        ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

                        boolean isModerator = MeetingControl.getInstance().getParticipantManager().getCoModeratorRoom().getMembers().contains(mp);
                        if (!mp.getPID().equals(myp.getPID())) {
                            ShowOtherModApprovedAllShares((mp.getDisplayName()).toString(), isModerator);
                        }
                    }
                }

            } else if (action.equals("com.rendavo.android.mobileassistant.user_audio_dropped")) {
                Logger.defaultLogger.log(debugTag, "audio dropped setting intent: {0}", intent.getAction());
                // Keeping the intent lets determineReconnectState see the user_audio_dropped
                // action and slide the reconnect banner in.
                m_intent = intent;
                determineReconnectState();
                determineMuteAvailable();
            } else if (action.equals("com.rendavo.android.mobileassistant.user_audio_rejoined")) {
                Logger.defaultLogger.log(debugTag, "audio rejoined: {0}", intent.getAction());
                // Clearing m_intent lets determineReconnectState fall through to the participant's
                // live state instead of the old dropped-audio intent.
                m_intent = null;
                checkConferenceState();
                determineReconnectState();
                determineMuteAvailable();
            } else if (action.equals("permission.audio.moh.mute.disabled")) {
                // Shows or hides the mute action view according to isMohMuteDisabled.
                showOrHideMuteButton();
            } else if (action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded") || action.equals("com.rendavo.android.mobileassistant.recording_state_change_failed")) {
                // Success and failure are handled alike: the item is redrawn from the conference's
                // current recording state either way.
                m_updateModeratorRecordItem.run(intent);
            } else if (action.equals("com.rendavo.android.mobileassistant.mute_state_change_succeeded") || action.equals("com.rendavo.android.mobileassistant.mute_state_change_failed")) {
                Logger.defaultLogger.log(debugTag, "audio mute change: {0}", intent.getAction());
                m_updateModeratorMuteItem.run(intent);
            } else if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_succeeded")) {
                m_updateModeratorLockItem.run(intent);
            } else if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_failed")) {
                m_updateModeratorLockItem.run(intent);
            } else if (action.equals("com.rendavo.android.mobileassistant.atlas_restart")) {
                // Clears VoipManager's waiting-for-reconnect flag, then takes the same reconnect
                // path as a network change. That path checks the conference state and the Wi-Fi
                // rule first.
                hasAtlas = true;
                VoipManager.getInstance().setIsWaitingForReconnect(false);
                startVoipReconnect();
            } else if (action.equals("com.rendavo.android.mobileassistant.user_joined_comod_room")) {
                String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");

                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

                if (myp != null && participantId != null) {
                    // The promotion notice appears only when the broadcast names the local
                    // participant and that participant is already flagged as co-moderator.
                    if (myp.getIsCoModerator() && myp.getPID().equals(participantId)) {
                        ShowPromoteToCoModMsg();
                    }
                }
            } else if (action.equals("com.rendavo.android.mobileassistant.user_removed_from_comod_room")) {
                String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");

                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

                if (myp != null && participantId != null) {
                    // Likewise, the demotion notice needs the local participant to be named and no
                    // longer flagged as co-moderator.
                    if (!myp.getIsCoModerator() && myp.getPID().equals(participantId)) {
                        ShowDemoteFromCoModMsg();
                    }
                }
            }
            // Runs for every action, including those handled above. A property change to the local
            // participant's audio mute or music-on-hold mute redraws the mute button.
            String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
            ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
            if (myp != null && participantId != null) {
                if (participantId.equals(myp.getPID())) {
                    String propertyName = intent.getStringExtra("com.rendavo.android.mobileassistant.property_name");
                    if (propertyName != null) {
                        if (propertyName.equals("client.audio.mute") || propertyName.equals("client.mute.moh")) {
                            determineMuteState();
                        }
                    }
                }

            }
        }
    };

    // Update the moderator record item
    private RunnableWithIntent m_updateModeratorRecordItem = new RunnableWithIntent() {
        // Does nothing until onCreateOptionsMenu has stored the record menu item.
        public void run() {
            if (m_recordMenuItem != null) {
                setUIRecordingState(m_recordMenuItem);
            }
        }
    };

    // Update the moderator mute item
    private RunnableWithIntent m_updateModeratorMuteItem = new RunnableWithIntent() {
        public void run() {
            // The control-bar mute-all button wins while its menu item is visible. Otherwise the
            // drawer entry is updated, provided it is still in the list.
            if (m_muteAllMenuItem != null && m_muteAllMenuItem.isVisible()) {
                setUIMuteAllState(m_muteAllMenuItem);
            } else if (mNavItems.contains(m_muteAllItem)) {
                setUIMuteAllState(m_muteAllItem);
            }
        }
    };

    // Update the moderator lock item
    private RunnableWithIntent m_updateModeratorLockItem = new RunnableWithIntent() {
        public void run() {
            // The menu item may be null for participants; setUILockState returns at once outside
            // moderator mode.
            setUILockState(m_lockMenuItem);
        }
    };

    // Main listener for end of conference
    private final BroadcastReceiver m_conferenceEndListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.rendavo.android.mobileassistant.conference_ended")) {
                // Unregistering before the popup means a repeated conference_ended broadcast
                // cannot open a second popup.
                unregisterForConferenceEndNotification();

                String trcReason = intent.getStringExtra("com.rendavo.android.mobileassistant.disconnect_reason");

                // A missing reason becomes "none", which showConferenceEndPopup maps to the plain
                // disconnected message. Any other value picks the moderator-ended message.
                if (trcReason != null) {
                    showConferenceEndPopup(trcReason);

                } else {
                    showConferenceEndPopup("none");
                }

            }
        }
    };

    /**
     * Last SCO state seen by ScoReceiver, -1 when the extra is missing; it is only logged.
     */
    int scoState = 0;

    // Bluetooth SCO audio state receiver, updates the bluetooth button
    private final BroadcastReceiver ScoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
            Logger.defaultLogger.log(debugTag, "ConfigureAudioRouting Audio SCO state: {0}", getScoAudioStateString(scoState));
            // The drawer is rebuilt before recoloring, so the Bluetooth entry's view may still be
            // null until the list redraws, which the null checks below cover.
            addDrawerItems();

            // The plain icon is used only when VoipManager's Bluetooth state and AudioManager's
            // SCO flag are both off. Either one on gives the active icon. The icon goes on the
            // drawer entry if it is listed, otherwise on the control-bar button.
            if (!VoipManager.getInstance().getBluetoothState() && !m_audioManager.isBluetoothScoOn()) {
                if (mNavItems.contains(m_bluetoothItem)) {
                    View view = m_bluetoothItem.getView();
                    if (view != null) {
                        view.setBackground(getResources().getDrawable(R.drawable.action_bar_icon_bluetooth));
                    }
                } else if (m_ibBluetooth2 != null && m_bluetoothLabel2 != null) {
                    m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth);
                    m_bluetoothLabel2.setTextColor(getResources().getColor(R.color.white));
                }
            } else if (mNavItems.contains(m_bluetoothItem)) {
                View view = m_bluetoothItem.getView();
                if (view != null) {
                    view.setBackground(getResources().getDrawable(R.drawable.action_bar_icon_bluetooth_active));
                }
            } else if (m_ibBluetooth2 != null && m_bluetoothLabel2 != null) {
                m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
                m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));
            }
        }
    };

    // Chat change receiver
    private final BroadcastReceiver m_chatListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three chat actions refresh the conversation list; only chat_changed also redraws
            // the chat button and unread badge.
            String action = intent.getAction();
            if (action.equals("com.rendavo.android.mobileassistant.room_chat_changed")) {
                m_chatAdapter.notifyDataSetChanged();
            } else if (action.equals("com.rendavo.android.mobileassistant.chat_notification_changed")) {
                m_chatAdapter.notifyDataSetChanged();
            } else if (action.equals("com.rendavo.android.mobileassistant.chat_changed")) {
                m_chatAdapter.notifyDataSetChanged();
                determineChatState();
            }
        }
    };

    // Room membership change receiver
    private final BroadcastReceiver m_userRoomListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String newParticipantId = intent.getStringExtra("newParticipant");

            // A pending reconnect takes precedence over the action: any room broadcast then moves
            // straight to the main-room tab and clears the flag.
            if (m_reconnecting) {
                m_reconnecting = false;
                enterMainRoomTab();
            } else if (action.equals("com.rendavo.android.mobileassistant.user_joined_main_room")) {
                ConferenceParticipant leader = MeetingControl.getInstance().getParticipantManager().getLeaderParticipant();
                // Joining the main room leaves the waiting tab only when the new member is the
                // synced leader.
                if (leader != null && leader.isSynced() && leader.getPID().equals(newParticipantId)) {
                    leaveParticipantWaitingRoomTab();
                }
            } else if (action.equals("com.rendavo.android.mobileassistant.user_joined_waiting_room")) {
                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
                ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
                boolean musicOnHoldEnabled = MeetingControl.getInstance().getConference().isMusicOnHoldEnabled();
                // The waiting tab is entered only if the local participant really is in the
                // waiting room. Reason 2 selects music on hold and 1 the plain waiting page.
                if (waitingRoom != null && waitingRoom.hasMember(myp)) {
                    // 2: music on hold tab, 1: waiting tab
                    enterParticipantWaitingRoomTab(musicOnHoldEnabled ? 2 : 1);
                }
            } else if (action.equals("com.rendavo.android.mobileassistant.user_joined_sub_room")) {
                // The sub-room tab keeps polling with m_subRoomChecker until the participant shows
                // up in the main or waiting room.
                enterSubConferenceRoomTab();
            }
        }
    };

    // Hang up button opens the context menu
    private View.OnClickListener m_onHangUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Registering the view just before opening the menu routes it to onCreateContextMenu,
            // which builds the end-meeting or disconnect choices for m_btHangUp.
            registerForContextMenu(view);
            openContextMenu(view);
        }
    };
	
	private OnClickListener m_onWaitingRoomClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Toggles the left drawer. Opening it first closes the chat and keypad drawers, so
			// only one overlay is up at a time.
			if(!TabsMeetingControlActivity.this.mDrawerLayout.isDrawerOpen(Gravity.LEFT))
			{
				TabsMeetingControlActivity.this.mDrawerLayout.openDrawer(Gravity.LEFT);
				
				if(m_chatContainer.isOpened())
				{
					hideChatPopover();
				}
				if(m_keypadContainer.isOpened())
				{
					closePhonePad();
				}
				
				// see if we need to show the badge in the waiting room tab;
				int waiting_user_count = MeetingControl.getInstance().getParticipantManager().getWaitingRoom().getMembers().size();
				boolean modMode = MeetingControl.getInstance().isModeratorMode();
				
				// Moderators with people waiting get the count on the Waiting Room drawer entry
				// and on both hamburger badges; for example, 3 waiting shows "3" in all of them.
				// In every other case the drawer badge is hidden and cleared.
				if(waiting_user_count > 0 && modMode)
				{
					ListIterator<NavItem> iterator = mNavItems.listIterator();
					
					while(iterator.hasNext()) 
					{
						NavItem temp = iterator.next(); 
						
						if(temp.getTitle().equals(getString(R.string.WaitingRoom))) 
						{
							temp.getBadgeContainer().setVisibility(View.VISIBLE);
							temp.getCounter().setText("" + waiting_user_count);
						}
					}
					
					if(m_tvWaitingCounter2 != null)
					{
						m_tvWaitingCounter2.setText("" + waiting_user_count);
						m_rlWaitingBadgeContainer2.setVisibility(View.VISIBLE);
					}
					if(m_tvWaitingCounter3 != null)
					{
						m_tvWaitingCounter3.setText("" + waiting_user_count);
						m_rlWaitingBadgeContainer3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide the new participant notification banner in the waiting room nav item
					
					ListIterator<NavItem> iterator = mNavItems.listIterator();
					
					while(iterator.hasNext()) 
					{
						NavItem temp = iterator.next(); 
						
						// The badge container is only set once DrawerListAdapter has bound the
						// row, hence the null check.
						if(temp.getTitle().equals(getString(R.string.WaitingRoom)) && temp.getBadgeContainer() != null) 
						{
							temp.getBadgeContainer().setVisibility(View.INVISIBLE);
							temp.getCounter().setText("");
						}
					}
				}
			}
			else
			{
				TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
		}
	};
	
	private OnClickListener m_onWaitingRoomMenuClickListener = new OnClickListener()
	{
	  @Override
	  public void onClick(View v) 
	  {
	    // Closes the drawer, makes sure the waiting tab exists and switches to it. Both back
	    // buttons appear so the user can return, and all waiting badges are cleared while the list
	    // is in view.
	    TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
	
	    // addWaitingRoomTab adds nothing for non-moderators or when a second tab already exists.
	    addWaitingRoomTab();
	    m_tabHost.setCurrentTab(1);
	    m_ibBack.setVisibility(View.VISIBLE);
	    m_rlWaitingBadgeContainer2.setVisibility(View.INVISIBLE);
	    m_ibBack2.setVisibility(View.VISIBLE);
	    m_rlWaitingBadgeContainer3.setVisibility(View.INVISIBLE);
	
	    ListIterator<NavItem> iterator = mNavItems.listIterator();
	    
	    while(iterator.hasNext()) 
	    {
	      NavItem temp = iterator.next();
	      
	      if(temp.getTitle().equals(getString(R.string.WaitingRoom))) 
	      {
	        temp.getBadgeContainer().setVisibility(View.INVISIBLE);
	        temp.getCounter().setText("");
	      }
	    }
	  }
	};
	
	private OnClickListener m_onMeetingRoomClick = new OnClickListener()
	{
	@Override
	  public void onClick(View v)
	  {
	    // Returns to the meeting tab, hides both back buttons, then redraws the waiting badges
	    // from the current count.
	    TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
	    m_tabHost.setCurrentTab(0);
	    
	    m_ibBack.setVisibility(View.GONE);
	    m_ibBack2.setVisibility(View.GONE);
	  
	    int waiting_user_count = MeetingControl.getInstance().getParticipantManager().getWaitingRoom().getMembers().size();
	    boolean modMode = MeetingControl.getInstance().isModeratorMode();
	    
			if(waiting_user_count > 0 && modMode)
			{
				ListIterator<NavItem> iterator = mNavItems.listIterator();
				
				while(iterator.hasNext()) 
				{
					NavItem temp = iterator.next(); 
					
					if(temp.getTitle().equals(getString(R.string.WaitingRoom))) 
					{
						temp.getBadgeContainer().setVisibility(View.VISIBLE);
						temp.getCounter().setText("" + waiting_user_count);
					}
				}
				
				if(m_tvWaitingCounter2 != null)
				{
					m_tvWaitingCounter2.setText("" + waiting_user_count);
					m_rlWaitingBadgeContainer2.setVisibility(View.VISIBLE);
				}
				if(m_tvWaitingCounter3 != null)
				{
					m_tvWaitingCounter3.setText("" + waiting_user_count);
					m_rlWaitingBadgeContainer3.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// With nobody waiting, landscape hides the action bar again, leaving the landscape
				// toolbar as the only bar.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					m_actionBar.hide();
				}
				
				// hide the new participant notification banner in the waiting room nav item
				ListIterator<NavItem> iterator = mNavItems.listIterator();
					
				while(iterator.hasNext()) 
				{
					NavItem temp = iterator.next(); 
					
					if(temp.getTitle().equals(getString(R.string.WaitingRoom)) && temp.getBadgeContainer() != null) 
					{
						temp.getBadgeContainer().setVisibility(View.INVISIBLE);
						temp.getCounter().setText("");
					}
				}
			}
	  }
	};
	
	private OnClickListener m_onReconnectNowClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clearing m_intent stops determineReconnectState from reacting to an old
			// audio-dropped broadcast.
			m_intent = null;
			
			// The flag makes the next room broadcast, sub-room check or tab check jump straight to
			// the main-room tab.
			m_reconnecting = true;
			
			Intent reconnectIntent = MeetingControl.getInstance().getLastIntentForMeeting();

	        // Falls back to an empty intent when no earlier meeting intent was stored, so the join
	        // screen starts with only the extras added below.
	        if(reconnectIntent == null) 
	        {
	          reconnectIntent = new Intent();
	        }
	        
	        // The verification source travels as the ordinal of
	        // AccountVerificationActivity.VerificationSource.Reconnect, so the receiver reads it
	        // as an int.
	        reconnectIntent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.Reconnect.ordinal());
	        reconnectIntent.setClass(TabsMeetingControlActivity.this, StartJoinMeetingActivity.class);

	        startActivity(reconnectIntent);
		}
	};
	
	private OnClickListener m_onMuteToggle = new OnClickListener()
	{
	@Override
		public void onClick(View v)
		{
			// Mute toggle for the local participant, shared by the control-bar button, its label
			// and its wrapper.
			ConferenceParticipant userParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
			ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
			Boolean mohState = MeetingControl.getInstance().getConference().isMusicOnHoldEnabled();
			String moderatorId = MeetingControl.getInstance().getParticipantManager().getModeratorID();
			String conference_code = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			
			String mohEnabled = "MOH enabled --> " + mohState;
			String waitingState = "in Waiting Room --> " + waitingRoom.hasMember(userParticipant);
			String mod_ID = "moderator Id --> " + moderatorId;
			
			Log.i("mute debug", mohEnabled);
			Log.i("mute debug", waitingState);
			Log.i("mute debug", mod_ID);
			
			// With no local participant, or one without an audio connection, nothing is sent and
			// no spinner is shown.
			if(userParticipant != null)
			{
				if(!userParticipant.hasAudioConnection())
				{
					return;
				}
				
				// The spinner started here is ended by determineMuteState, which runs when the
				// property-change broadcast for client.audio.mute or client.mute.moh arrives for
				// the local participant.
				TabsMeetingControlActivity.this.setModeratorItemLoadingState(TabsMeetingControlActivity.m_muteMenuItem);
				
				if(!userParticipant.getIsMuted())
				{
					// With music on hold enabled, the MOH mute and unmute calls replace the plain
					// ones. Whether to mute or unmute follows the participant's current getIsMuted
					// value.
					if(mohState)
					{
						MeetingControl.getInstance().muteMohParticipant(userParticipant.getPID());
						
						LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "participant mute moh : on", userParticipant.getPID().toString());
					}
					else
					{
						MeetingControl.getInstance().muteParticipant(userParticipant.getPID());
						
						LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "participant mute : on", userParticipant.getPID().toString());
					}
				}
				else 
				{
					if(mohState)
					{
						MeetingControl.getInstance().unmuteMohParticipant(userParticipant.getPID());
						
						LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "participant mute moh : off", userParticipant.getPID().toString());
					}
					else
					{
						MeetingControl.getInstance().unmuteParticipant(userParticipant.getPID());
						
						LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "participant mute : off", userParticipant.getPID().toString());
					}
				}
			}
		}
	};
	
	private OnClickListener m_onSpeakerToggle = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Returns before anything else when the local participant has no audio connection; the
			// drawer is not closed in that case.
			if(!MeetingControl.getInstance().getParticipantManager().getLocalParticipant().hasAudioConnection())
				return;
			
			String conference_code = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			
			if(m_audioManager != null)
			{
				// During a VoIP call the speaker is switched through VoipManager; otherwise
				// AudioManager is switched directly. In both cases the decision reads
				// AudioManager's speakerphone flag.
				if(!m_audioManager.isSpeakerphoneOn()) 
				{
					if(VoipManager.getInstance().isVoIPActive())
					{
						VoipManager.getInstance().setSpeakerPhoneState(true);
					}
					else
					{
						m_audioManager.setSpeakerphoneOn(true);
					}
					
					LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "speakerphone : on");
					
					// Turning the speaker on during a VoIP call also turns VoipManager's Bluetooth
					// routing off and resets the drawer's Bluetooth icon. The speaker state is
					// then set again after that change.
					if(VoipManager.getInstance().isVoIPActive())
					{
				        if(VoipManager.getInstance().getBluetoothState())
				        {
				        	VoipManager.getInstance().setBluetoothState(false);
									
				        	if(m_bluetoothItem != null)
									{
										View bluetoothView = m_bluetoothItem.getView();
										if(bluetoothView != null)
										{
											bluetoothView.setBackground(getResources().getDrawable(R.drawable.action_bar_icon_bluetooth)); 
										}
									}
				        }
			        	VoipManager.getInstance().setSpeakerPhoneState(true);
					}
				}
				else 
				{
					LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "speakerphone : off");
					
					if(VoipManager.getInstance().isVoIPActive())
					{
						VoipManager.getInstance().setSpeakerPhoneState(false);
					}
					else
					{
						m_audioManager.setSpeakerphoneOn(false);
					}
				}
				
				// The spinner shows only once the menu exists; the delayed check below hides it
				// either way.
				if(m_speakerMenuItem != null)
				{
					TabsMeetingControlActivity.this.setModeratorItemLoadingState(m_speakerMenuItem);
				}
				
				// make icon blue if we have successfully set speaker on
				m_handler.postDelayed(new Runnable()
				{
					// Two seconds after the tap, the icon is drawn from the live state. If
					// VoipManager or AudioManager reports the speaker on, the button gets the blue
					// highlight; otherwise it gets the plain handset icon. In both cases the
					// spinner is hidden and the button and label are shown again.
					public void run()
					{
						// check speaker state at runtime -- depends on VoIP call or Legacy call
						if(!VoipManager.getInstance().getSpeakerPhoneState() && !m_audioManager.isSpeakerphoneOn())
						{
							if(mNavItems.contains(m_speakerItem))
							{
								m_speakerItem.getView().setBackground(TabsMeetingControlActivity.this.getResources().getDrawable(R.drawable.hamburger_handset));
							}
							// Showing the button and label while hiding the
							// progress bar ends the loading state.
							m_ibSpeaker2.setVisibility(View.VISIBLE);
							m_speakerLabel2.setVisibility(View.VISIBLE);
							m_progSpeaker2.setVisibility(View.INVISIBLE);
							
							m_ibSpeaker2.setColorFilter(null);
							m_speakerLabel2.setTextColor(getResources().getColor(R.color.white));
						}
						else
						{
							if(mNavItems.contains(m_speakerItem))
							{
								m_speakerItem.getView().setBackground(TabsMeetingControlActivity.this.getResources().getDrawable(R.drawable.hamburger_handset_active));
							}
							m_ibSpeaker2.setVisibility(View.VISIBLE);
							m_speakerLabel2.setVisibility(View.VISIBLE);
							m_progSpeaker2.setVisibility(View.INVISIBLE);
							m_ibSpeaker2.setColorFilter(Color.parseColor("#227DCD"));
							m_speakerLabel2.setTextColor(Color.parseColor("#227DCD"));
						}
					}
				}, 2000);
			}
			
			// The drawer closes in every case except the missing-audio return above.
			TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	};

	
	private OnClickListener m_onBluetoothToggle = new OnClickListener()
	{
	@Override
		public void onClick(View v)
		{
			String conference_code = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			
			if(m_audioManager != null)
			{
				// Bluetooth routing changes through VoipManager only during a VoIP call. Outside
				// one, only the usage log and the icon or SCO-listener step below run.
				if(VoipManager.getInstance().getBluetoothState())
				{
					LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "bluetooth : off");
					
					if(VoipManager.getInstance().isVoIPActive())
					{
						 VoipManager.getInstance().setBluetoothState(false);
					}
				}
				else
				{
					LoggerUtils.logFeatureUsage(conference_code == null ? "none" : conference_code, "bluetooth : on");
					
					if(VoipManager.getInstance().isVoIPActive())
					{
						// Turning Bluetooth on first turns the speaker off and resets the speaker
						// icons, so the two routes are never highlighted together.
						if(m_audioManager.isSpeakerphoneOn())
						{
							// turn off speakerphone !!!
							VoipManager.getInstance().setSpeakerPhoneState(false);
							
							if(mNavItems.contains(m_speakerItem))
							{
								m_speakerItem.getView().setBackground(TabsMeetingControlActivity.this.getResources().getDrawable(R.drawable.hamburger_handset));
							}
							m_ibSpeaker2.setImageResource(R.drawable.hamburger_handset);
							m_speakerLabel2.setTextColor(getResources().getColor(R.color.white));
						}
						
						VoipManager.getInstance().setBluetoothState(true);
					}
				}
				
				// Below SDK 14 with SCO already on, the icon is set at once. Otherwise the SCO
				// listener is registered afresh, and ScoReceiver repaints the icon when the SCO
				// state broadcast arrives.
				if(Build.VERSION.SDK_INT < 14 && m_audioManager.isBluetoothScoOn())
				{
					if(mNavItems.contains(m_bluetoothItem))
					{
						m_bluetoothItem.getView().setBackground(TabsMeetingControlActivity.this.getResources().getDrawable(R.drawable.action_bar_icon_bluetooth_active));
					}
					m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
					m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));
				}
				else
				{
					registerScoListener();
				}
			}
			
			TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	};
	
	private final ChatRoomCreationHandler.IChatRoomCreationListener m_roomlistener = new ChatRoomCreationHandler.IChatRoomCreationListener()
	{
		@Override
		public void onRoomCreatedSuccess(final String roomID)
		{
			// The callbacks may arrive off the UI thread, so both switch to it before touching
			// views; on success ChatActivity opens for the room id.
			TabsMeetingControlActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Intent chatIntent = new Intent(TabsMeetingControlActivity.this, ChatActivity.class);
					chatIntent.putExtra("com.rendavo.android.mobilemeet.chat_roomid_extra", roomID);
					startActivity(chatIntent);
					// Re-enables the chat button that m_onChatToggle disabled while the room was
					// being created.
					m_ibChat2.setEnabled(true);
				}
			});
		}

		@Override
		public void onRoomCreatedFailed()
		{
			Logger.defaultLogger.log(debugTag, "IChatRoomCreationListener-onRoomCreatedFailed");
			
			TabsMeetingControlActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A failure also re-enables the button, then shows a dismissible error.
					m_ibChat2.setEnabled(true);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(TabsMeetingControlActivity.this);
					builder.setMessage(R.string.ErrorCreateChat).setCancelable(true)
						.setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
					builder.create().show();
				}
			});
		}
	};
	
	private ChatRoomCreationHandler m_roomhandler = null;

	/*
	 * Toggle the phone keypad
	 */
	private OnClickListener m_onKeypadToggle = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Toggles on the keypad drawer's own open state, then closes the navigation drawer in
			// both cases.
			if(m_keypadContainer.isOpened())
			{
				closePhonePad();
			}
			else
			{
				openPhonePad();
			} 

			TabsMeetingControlActivity.this.mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	};
	
	private OnTouchListener m_onKeypadSwipe = new OnTouchListener()
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returning true consumes the touch, so a touch that reaches the keypad drawer itself
			// only closes it.
			closePhonePad();
			
			return true;
		}
	};
	
	/*
	 * Toggle the chat popup, or open a private chat with the moderators while waiting
	 */
	private OnClickListener m_onChatToggle = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A waiting participant does not get the chat popover. The button instead opens a
			// private chat with the moderators: the moderator room's member ids plus the
			// participant's own id.
			if(!MeetingControl.getInstance().isModeratorMode() && MeetingControl.getInstance().isUserParticipantWaiting())
			{
				List<String> participantIds = null;
				
				ConferenceParticipant participant =  MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
				ConferenceRoom modChatRoom = MeetingControl.getInstance().getParticipantManager().getModeratorRoom();
				
				if(modChatRoom != null)
				{
					try
					{
						// A NullPointerException from getAllMemberIds is treated like a failed
						// room creation.
						participantIds = modChatRoom.getAllMemberIds();
					}
					catch(NullPointerException npe)
					{
						Logger.defaultLogger.logThrown(npe);
						m_roomlistener.onRoomCreatedFailed();
						return;
					}
				}
				
				// No local participant, no chat permission, no moderator room or an empty member
				// list each end in the failure dialog.
				if(participant == null || !participant.canChat() || participantIds == null || participantIds.isEmpty())
				{
					m_roomlistener.onRoomCreatedFailed();
					return;
				}
				
				List<String> fullParticipantIds = new ArrayList<String>();
				fullParticipantIds.addAll(participantIds);
				fullParticipantIds.add(participant.getPID());
				
				// A room whose members match the list is reused instead of requesting a new one.
				ConferenceRoom newRoom = MeetingControl.getInstance().getParticipantManager().getChatRoomMatching(fullParticipantIds);
				if(newRoom != null)
				{
					m_roomlistener.onRoomCreatedSuccess(newRoom.getRoomID());
					return;
				}
				
				// The handler stays in a field while the request runs; its listener re-enables the
				// chat button on either outcome.
				m_roomhandler = new ChatRoomCreationHandler(m_roomlistener);
				
				MeetingControl.getInstance().requestCreateChatRoom("private chat room", fullParticipantIds, m_roomhandler);
				
				m_ibChat2.setEnabled(false);
			}
			else
			{
				// Everyone else toggles the chat drawer.
				if( m_chatContainer.isOpened() )
				{
					hideChatPopover();
				}
				else
				{
					showChatPopover();
				}
			}
		}
	};
    
    private View.OnTouchListener m_onChatSwipe = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            hideChatPopover();
            return true;
        }
    };
    
    private View.OnClickListener m_newChatOnClick = new View.OnClickListener() {
        public void onClick(View view) {
            // Opens the screen for choosing chat partners; the chat drawer stays as it is.
            Intent openNewChat = new Intent(TabsMeetingControlActivity.this, ChatSelectionActivity.class);
            startActivity(openNewChat);
        }
    };
    
    protected View.OnClickListener m_onRecordListener = new View.OnClickListener() {
        public void onClick(View view) {
            // A known local participant without an audio connection cannot change recording. With
            // no local participant, the check is skipped.
            ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
            if (localParticipant!=null) {
                if (!localParticipant.hasAudioConnection()) {
                    return;
                }
            }
            // Stopping needs confirmation: Yes shows the spinner and stops recording, No only
            // closes the dialog. Starting needs none. The outcome arrives through the
            // recording_state_change broadcasts, which redraw the button.
            if (MeetingControl.getInstance().getConference().isRecording()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabsMeetingControlActivity.this);
                builder.setMessage(TabsMeetingControlActivity.this.getResources().getString(R.string.moderatorStopRecording));
                builder.setPositiveButton(TabsMeetingControlActivity.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setModeratorItemLoadingState(m_recordMenuItem);
                        MeetingControl.getInstance().stopRecording();
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(TabsMeetingControlActivity.this.getResources().getString(R.string.txtNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
            else {
                setModeratorItemLoadingState(m_recordMenuItem);
                MeetingControl.getInstance().startRecording();
                LoggerUtils.logFeatureUsage(MeetingControl.getInstance().getActiveValidation().getConfCode(), "recording started", true);
            }
        }
    };

    /**
     * Index 0 to 9 holds the digit keys, 10 star and 11 pound; setupView fills the array each time
     * the pad opens.
     */
    private Button[] m_padButtons = new Button[12];

    private View.OnClickListener m_phonePadClickListener = new View.OnClickListener() {
        public void onClick(View view)
        {
            // Finds the tapped view's index and maps 11 to "#", 10 to "*", and 0 to 9 to that
            // digit. For example, the button at index 7 sends DTMF "7". A view not in the array
            // leaves the string empty, and nothing is sent.
            final int numPadSize = 12;
            String number = "";
            for (int i = 0; i < m_padButtons.length; i++)
            {
                if (m_padButtons[i] == view)
                {
                    if (i == numPadSize - 1)
                    {
                        number = "#";
                    }
                    else if (i == numPadSize - 2)
                    {
                        number = "*";
                    }
                    else if (i <= numPadSize - 3 && i >= 0)
                    {
                        number = Integer.toString(i);
                    }
                    break;
                }

            }
            if (number.length() > 0)
            {
                Logger.defaultLogger.log(debugTag, "voip dtmf = {0}", number);
                VoipManager.getInstance().sendDtmf(number);
            }
        }
    };

    private View.OnClickListener m_onShareClick = new View.OnClickListener() {
        public void onClick(View view) {
            // Opening goes through showSharePopover, which may show a dialog instead of the
            // drawer. setUIShareState then colors the button by whether a share fragment exists,
            // not by the drawer.
            if (m_sharePopover.isOpened()) {
                hideSharePopover();
            } else {
                showSharePopover();
                setUIShareState(true);
            }
        }
    };

	private View.OnTouchListener m_onShareSwipe = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideSharePopover();
			// Returning false leaves the touch unconsumed, so the view's own touch handling still
			// runs after the drawer starts closing.
			return false;
		}
	};
    
    private View.OnClickListener m_shareLinkClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Each source button adds a share fragment of its type to the pager, then closes the
            // drawer.
            ScreenSlidePagerFragment.addShareFragment(ScreenSharePageFragment.share_types.SHARE_LINK_ACTION);
            hideSharePopover();
        }
    };
    
    private View.OnClickListener m_shareScreenClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ScreenSlidePagerFragment.addShareFragment(ScreenSharePageFragment.share_types.SHARE_SCREEN_ACTION);
            hideSharePopover();
        }
    };
    
    private View.OnClickListener m_shareFilesClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ScreenSlidePagerFragment.addShareFragment(ScreenSharePageFragment.share_types.SHARE_FILES_ACTION);
            hideSharePopover();
        }
    };

    private View.OnClickListener m_pauseShareClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Any exception from pausing is ignored, so the drawer still closes.
            try {
                ScreenSlidePagerFragment.pauseMyShare();
            } catch (Exception e) {
                // do nothing
            }
            hideSharePopover();
        }
    };

    private View.OnClickListener m_backToMyShareClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ScreenSlidePagerFragment.goToMyShare();
            hideSharePopover();
        }
    };

    private View.OnClickListener m_changeeShareSourceClickListener = new View.OnClickListener() {
        public void onClick(View view) {
           // Switches the drawer back to the source picker before jumping to the user's own share
           // page.
           formatUpdateSourceContainer();
            ScreenSlidePagerFragment.goToMyShare();
        }
    };

    private View.OnClickListener m_stopShareClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Stops the session, removes the pause overlay, and resets the drawer to the source
            // picker before closing it.
            ScreenSlidePagerFragment.stopMySession();
            ScreenSlidePagerFragment.hidePauseOverlay();
            formatUpdateSourceContainer();
            hideSharePopover();
        }
    };

    private View.OnClickListener m_cancelShareClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            hideSharePopover();
        }
    };

    /**
     * Most recent intent passed to onNewIntent. handleIntentFromTabs reads it, while getIntent()
     * keeps returning the launch intent.
     */
    private Intent m_lastIntentFromTabs = new Intent();



    /**
     * Null on devices without Bluetooth; checkConnectedDevices and the delayed headset check test
     * for that.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private boolean m_statusShowing = false; // whether the status bar is currently shown

    private final StatusBarAdapter.StatusBarListener m_statusBarListener = new StatusBarAdapter.StatusBarListener() {
        public void updateStatusBar(String status) {
            // Updates are ignored until the status bar view exists, and null text is ignored.
            if (m_tvStatusBar != null && status != null) {
                float marginTop = 0;
                int orientation = getResources().getConfiguration().orientation;
                // The strip drops below the action bar only in portrait while the bar is showing;
                // otherwise it goes to y = 0.
                if (orientation == Configuration.ORIENTATION_PORTRAIT && m_actionBar.isShowing() ) {
                    marginTop = m_llStatusLayout.getHeight();
                }
                int waitingCount = 0;
                boolean isModeratorMode = false;
                MeetingControl meetingCtrl = MeetingControl.getInstance();
                if(meetingCtrl != null) {
                    ParticipantManager partMgr = meetingCtrl.getParticipantManager();
                    isModeratorMode = meetingCtrl.isModeratorMode();
                    ConferenceParticipant localParticipant = null;
                    if(partMgr != null){
                        localParticipant = partMgr.getLocalParticipant();
                        ConferenceRoom waitingRoom =partMgr.getWaitingRoom();
                        // The waiting count is only taken in moderator mode; otherwise it stays 0
                        // and the status text is shown as given.
                        if(isModeratorMode && waitingRoom != null && waitingRoom.getMembers() != null) {
                            waitingCount = waitingRoom.getMembers().size();
                        }
                    }
                    if (localParticipant != null) {
                        ConferenceParticipant.ConnectionType connType = localParticipant.getConnectionType();
                        if (connType != ConferenceParticipant.ConnectionType.Audio && connType != ConferenceParticipant.ConnectionType.Both) {
                            marginTop += 0f;
                        }
                    }
                }

                // Special case for waiting room also we are moderator, shows multiple participants joined waiting room when number of users is > 3
                if (isModeratorMode
                        && status.contains(AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_JOINED_WAITING_ROOM))){
                    // More than three people waiting replaces the per-person text with one
                    // summary. For example, with 5 waiting and the strip already down, only the
                    // text changes and the hide timer restarts.
                    if (waitingCount > 3) {
                        m_tvStatusBar.setText(getString(R.string.MULTIPLE_PARTICIPANT_JOINED_WAITING_ROOM));
                    } else {
                        m_tvStatusBar.setText(status);
                    }
                    // The slide-in is skipped only when more than three are waiting and the strip
                    // is still showing.
                    if(waitingCount >3 && m_statusShowing){ // if we have more than three participants joined to the waiting room,
                                                          //we dont need to animate the status bar again while it is still showing
                    }else {
                        ObjectAnimator.ofFloat(m_llStatusLayout, "y", marginTop).start();
                        m_statusShowing = true;
                    }

                    if(timer != null)
                        timer.cancel();

                    // Runs 4000 ms with 1000 ms ticks that do nothing. At the end the strip slides
                    // to y = -100 and m_statusShowing goes false.
                    timer = new CountDownTimer(4000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            ObjectAnimator.ofFloat(m_llStatusLayout, "y", -100).start();
                            m_statusShowing = false;
                        }
                     }.start();

                } else {
                    //update meeting control page labels
                    ParticipantManager pc = meetingCtrl.getParticipantManager();
                    // All other statuses go to the two status labels, and only while the local
                    // participant is known and not in the waiting room. The strip is not animated
                    // for them.
                    ConferenceParticipant localParticipant = pc != null ? pc.getLocalParticipant() : null;
                    ConferenceRoom waitingRoom = pc != null ? pc.getWaitingRoom() : null;
                    if (pc != null && localParticipant != null && waitingRoom != null && waitingRoom.hasMember(localParticipant) == false) {
                        m_statusText.setText(status);
                        m_statusText2.setText(status);
                    }
                }

            }
        }
    };

    private View.OnClickListener m_onHomeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Setting the flag before leaving lets code that calls getReturnToMeetingControlFlag
            // see that the meeting is still running; this activity is not finished here.
            setReturnToMeetingControlFlag(true);
            Intent intent = new Intent(AppClass.getContext(), TabsActivity.class);
            startActivity(intent);
            mDrawerLayout.closeDrawer(Gravity.LEFT); // close the drawer as it was open while clicking ont eh Home icon on the action bar
        }
    };

    protected View.OnClickListener m_onMuteListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The spinner goes on the drawer entry when it is listed, otherwise on the control-bar
            // item.
            if (mNavItems.contains(m_muteAllItem))
                setModeratorItemLoadingState(m_muteAllItem);
            else if (m_muteAllMenuItem != null)
                setModeratorItemLoadingState(m_muteAllMenuItem);

            // Mute-all flips the conference's current state. The outcome arrives through the
            // mute_state_change broadcasts, which run m_updateModeratorMuteItem.
            if (MeetingControl.getInstance().getConference().isMuted()) {
                MeetingControl.getInstance().unmuteConference();
            } else {
                MeetingControl.getInstance().muteConference();
            }
        }
    };

    private View.OnClickListener m_onLockListener = new View.OnClickListener() {
        public void onClick(View view) {
            Conference conference = MeetingControl.getInstance().getConference();
            // Lock flips the conference's current state. The lock_state_change broadcasts later
            // redraw the button through m_updateModeratorLockItem.
            setModeratorItemLoadingState(m_lockMenuItem);
            if (conference.isLocked()) {
                LoggerUtils.logFeatureUsage(MeetingControl.getInstance().getConferenceProfile().getConferenceCode(),
                        "conference locked value: off");
                MeetingControl.getInstance().unlockConference();
            } else {
                LoggerUtils.logFeatureUsage(MeetingControl.getInstance().getConferenceProfile().getConferenceCode(),
                        "conference locked value: on");
                MeetingControl.getInstance().lockConference();
            }
        }
    };

    private View.OnClickListener m_onRaiseHandListener = new View.OnClickListener() {
        public void onClick(View view) {
            MeetingControl.getInstance().getConference();
            // The raise-hand menu item matches none of the special cases in
            // setModeratorItemLoadingState, so it gets the animated loading icon. The request is
            // sent for the local participant, and determineRaiseHandState redraws the button on
            // the next participants change.
            setModeratorItemLoadingState(m_raiseHandMenuItem);
            MeetingControl.getInstance().raiseHandForParticipant(MeetingControl.getInstance().getParticipantManager().getLocalParticipant().getPID());
        }
    };

    protected View.OnClickListener m_infoClickListener= new View.OnClickListener() {
        public void onClick(View view) {
            // Opens meeting details and closes the drawer behind it.
            TabsMeetingControlActivity.goToMeetingDetails(TabsMeetingControlActivity.this);
            mDrawerLayout.closeDrawer(Gravity.LEFT); // close the drawer as it was open while clicking on the Moderator Menu
        }
    };


    private final Runnable m_subRoomChecker = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the rooms after the sub-room tab is entered. A pending reconnect goes to the
            // main tab, main-room membership leaves the waiting tab, and waiting-room membership
            // enters the waiting page. Anything else schedules another check two seconds later.
            // For example, a participant between rooms at 1 s and 3 s but in the main room at 5 s
            // is moved on the third check.
            ConferenceParticipant localParticipant =
                    MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
            ConferenceRoom mainRoom = MeetingControl.getInstance().getParticipantManager().getMainRoom();
            ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
            Logger.defaultLogger.log(debugTag, "Sub Room Checker : userParticipantID="
                    + ((localParticipant != null) ? localParticipant.getPID() : "null")
                    + " mainRoomID=" + ((mainRoom != null) ? mainRoom.getRoomID() : "null")
                    + " waitingRoomID=" + ((waitingRoom != null) ? waitingRoom.getRoomID() : "null"));
            if (m_reconnecting)
            {
                m_reconnecting = false;
                enterMainRoomTab();
            }
            else if (mainRoom != null && mainRoom.hasMember(localParticipant))
            {
                leaveParticipantWaitingRoomTab();
            }
            else if (waitingRoom != null && waitingRoom.hasMember(localParticipant))
            {
                enterParticipantWaitingRoomTab(MeetingControl.getInstance().getConference().isMusicOnHoldEnabled() ? 2 : 1);
            }
            else
            {
                // Polling continues until one of the cases above matches; onPause removes the
                // pending check.
                m_handler.postDelayed(m_subRoomChecker, 2000);
            }
        }
    };

    /**
     * Created in onCreate around autoReconnectView, so it is non-null from then on.
     */
    private AutoReconnectWrapper m_voipAutoReconnect = null;
    /**
     * Keeps ShowVoipBlocked from stacking dialogs; the dialog's OK button clears it.
     */
    private boolean showingAlert = false;

    private AutoReconnectWrapper.AutoReconnectListener m_autoReconnectListener = new AutoReconnectWrapper.AutoReconnectListener() {
        public void reconnectDidFinishWithSuccess() {
            // Both outcomes wait 5000 ms before updating the screen.
            m_handler.postDelayed(new Runnable() {
                public void run() {
                    // Network changes are no longer watched once the reconnect has finished.
                    unregisterForNetworkNotifications();
                    m_voipAutoReconnect.hide();
                    // Landscape restores the toolbar and portrait the action bar, undoing what
                    // checkVoipReconnectState hid.
                    if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        m_toolbar.setVisibility(View.VISIBLE);
                    } else {
                        m_actionBar.show();
                    }
                    // Success clears the reconnect and error flags, so the banner goes away and no
                    // tab switch is forced.
                    m_reconnecting = false;
                    m_voipError = false;
                    VoipManager.getInstance().setIsWaitingForReconnect(false);
                    determineReconnectState();
                    determineActiveUserGroup();
                    // Broadcasting participants_changed and notification.appshare makes this
                    // screen's own receiver and other listeners refresh for the restored audio.
                    Intent participantsChanged = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                    m_localBroadcastMgr.sendBroadcast(participantsChanged);
                    Intent appShare = new Intent("notification.appshare");
                    m_localBroadcastMgr.sendBroadcast(appShare);
                }
            }, 5000);
        }

        public void reconnectDidFailWithError(final String error) {
            m_handler.postDelayed(new Runnable() {
                public void run() {
                    unregisterForNetworkNotifications();
                    m_voipAutoReconnect.hide();
                    if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        m_toolbar.setVisibility(View.VISIBLE);
                    } else {
                        m_actionBar.show();
                    }
                    // Failure sets both flags, so the banner shows and the next room or tab check
                    // moves to the main tab.
                    m_reconnecting = true;
                    m_voipError = true;
                    VoipManager.getInstance().setIsWaitingForReconnect(false);
                    determineReconnectState();
                    determineActiveUserGroup();
                    Intent participantsChanged = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                    m_localBroadcastMgr.sendBroadcast(participantsChanged);
                    // The wrapper's error text appears in a dialog that only OK can close.
                    AlertDialog.Builder builder = new AlertDialog.Builder(TabsMeetingControlActivity.this);
                    builder.setMessage(error)
                            .setTitle(getString(R.string.voipReconnect))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // OK cancels the wrapper, restores the bar for the current
                                    // orientation, and refreshes the banner, tab and participants
                                    // again.
                                    m_voipAutoReconnect.cancel();
                                    if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        m_toolbar.setVisibility(View.VISIBLE);
                                    } else {
                                        m_actionBar.show();
                                    }
                                    determineReconnectState();
                                    determineActiveUserGroup();
                                    Intent changed = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                                    m_localBroadcastMgr.sendBroadcast(changed);
                                    dialogInterface.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }, 5000);
        }
    };

    /**
     * Both connectivity callbacks run the same check, which reads the current network state rather
     * than which callback fired.
     */
    public void onNetworkAvailable() {
        Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "onNetworkAvailable");
        checkVoipReconnectState();
    }

    public void onNetworkUnavailable() {
        Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "onNetworkUnavailable");
        checkVoipReconnectState();
    }

    /**
     * Informational dialogs for the local user's promotion and demotion; OK only closes them.
     */
    private void ShowPromoteToCoModMsg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.promoteToCoModAlertMessage))
		.setTitle(getString(R.string.BTNpromoteToLeader))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.tapOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void ShowDemoteFromCoModMsg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.demoteCoModAlertMessage))
		.setTitle(getString(R.string.BTNdemoteFromLeader))
		.setCancelable(false)
		.setNegativeButton(getString(R.string.BTNok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// public but not static
	public void checkVoipReconnectState() {
		// Decides from the current connectivity between starting a reconnect and marking a VoIP
		// error. It acts only once the reconnect wrapper exists.
		ConnectivityManager connManager = (ConnectivityManager) AppClass
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (m_voipAutoReconnect != null) {

			NetworkInfo info = connManager.getActiveNetworkInfo();

			// Wi-Fi is checked before mobile data. If either is connected, the reconnect overlay
			// shows, the bar for the current orientation hides, and a reconnect starts.
			if (mWifi.isConnected()) {

				Logger.defaultLogger.log(debugTag, "checkVoipReconnectState --> Wifi Connected");

				m_voipAutoReconnect.show();
				// In landscape the toolbar is hidden; otherwise m_actionBar.hide() runs instead.
				if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					m_toolbar.setVisibility(View.GONE);
				}else
					m_actionBar.hide();
				VoipManager.getInstance().setIsWaitingForReconnect(false);

				startVoipReconnect();
				m_voipError = false;
			} else if (mMobile.isConnected()) {
				Logger.defaultLogger.log(debugTag, "checkVoipReconnectState --> Mobile Data Connected");

				m_voipAutoReconnect.show();
				if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					m_toolbar.setVisibility(View.GONE);
				}else
					m_actionBar.hide();
				VoipManager.getInstance().setIsWaitingForReconnect(false);

				startVoipReconnect();
				m_voipError = false;
			} else if (info == null || !info.isConnected()) {
				// Only with no active network at all is the error flag set. A connected network of
				// another type leaves m_voipError unchanged.
				Logger.defaultLogger.log(debugTag, "checkVoipReconnectState --> No Data Connection");
				m_voipError = true;
			}

			// The banner is recomputed after every branch.
			determineReconnectState();
		}
	}

	/**
	 * Dismisses the tracked video request dialog if it is still showing; no message follows.
	 */
	private void ShowVideoAlertTimeout(String m_message, String theID) {
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}

	private void ShowSharingAlertTimeout(String name, String theID) {

		// Share request dialogs are keyed by the requester's display name, so a timeout removes
		// exactly the dialog opened for that name.
		if (m_alerts.containsKey(name)) {
			m_alerts.get(name).dismiss();
			m_alerts.remove(name);
		}

	}

	/**
	 * Dismisses the tracked video request and shows an untracked notice in its place.
	 */
	private void ShowVideoAlertCancel(String m_message, String theID) {
		String message = getString(R.string.ParticipantCancelledVideoeRequest);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGVideo))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void ShowSharingAlertCancel(String m_message, String theID) {
		String message = getString(
				R.string.ParticipantCancelledAppShareRequest, m_message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGApplicationSharing))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});

		// The pending request dialog for the same name closes before the cancellation notice
		// appears.
		if (m_alerts.containsKey(m_message)) {
			m_alerts.get(m_message).dismiss();
			m_alerts.remove(m_message);
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Asks a moderator whether to allow a participant's video. Enable, on the negative-button
	 * slot, answers 1; Disable, on the positive slot, answers 0.
	 */
	private void ShowVideoRequested(String m_message, final String theID) {

		// The conference code is read once here and captured for the usage logs of both buttons.
		final String code = MeetingControl.getInstance().getActiveValidation()
				.getConfCode();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ParticipantRequestsVideoRole, m_message))
				.setTitle(getString(R.string.DLGVideo))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNEnable),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								MeetingControl.getInstance()
										.respondToClientVideoRequest(
												theID,
												1);

								LoggerUtils.logPromotionUsage(code,
										"AcceptRequestForVideo", theID);
								dialog.dismiss();
							}
						});

		builder.setPositiveButton(getString(R.string.disable),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						MeetingControl.getInstance()
								.respondToClientVideoRequest(
										theID,
										0);

						LoggerUtils.logPromotionUsage(code,
								"DeclineRequestForVideo", theID);
						dialog.dismiss();
					}
				});

		// Stored in the field, so another request arriving while it shows is queued, and timeout,
		// cancel or other-moderator answers can dismiss it.
		alert = builder.create();
		alert.show();

	}

	/**
	 * Shows one dialog per share request with three choices: allow this requester, allow everyone,
	 * or decline. Open dialogs are kept in m_alerts by requester name.
	 */
	private void ShowAppShareRequested(final String m_message, final String theID) {

		final String code = MeetingControl.getInstance().getActiveValidation()
				.getConfCode();

		int approved = MeetingControl.getInstance().getConference()
				.getAppshareAcceptance();
		int onDemand = MeetingControl.getInstance().getConference()
				.getAppshareOnDemand();
		String message = new String();

		Logger.defaultLogger.log(debugTag, "ShowAppShareRequested: onDemand --> {0}", onDemand);
		Logger.defaultLogger.log(debugTag, "ShowAppShareRequested: approved --> {0}", approved);

		// On-demand mode 2 with acceptance 0 or below picks PresenterRequestAppshare. Every other
		// case uses PresenterRequestAppshareNoWarning; for example, onDemand = 1, or onDemand = 2
		// with approved = 1.
		if (onDemand == 2) {
			if (approved > 0) {
				message = getString(R.string.PresenterRequestAppshareNoWarning,
						m_message);
			} else {
				message = getString(R.string.PresenterRequestAppshare,
						m_message);
			}
		} else {
			message = getString(R.string.PresenterRequestAppshareNoWarning,
					m_message);
		}

		Logger.defaultLogger.log(debugTag, "ShowAppShareRequested: message --> {0}", message);


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The buttons come from an inflated layout rather than the builder's own buttons, so each
		// handler closes the dialog itself through m_alerts.
		View appShareButtons = getLayoutInflater().inflate(
				R.layout.appsharebuttons, null);
		Button btn1 = (Button) appShareButtons.findViewById(R.id.share_button_1);
		Button btn2 = (Button) appShareButtons.findViewById(R.id.share_button_2);
		Button btn3 = (Button) appShareButtons.findViewById(R.id.share_button_3);
		TextView text1 = (TextView) appShareButtons
				.findViewById(R.id.share_text_1);
		text1.setText(message);
		final String name = m_message;

		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Allows this requester (1) and closes this requester's dialog.
				MeetingControl.getInstance().respondToClientAppShareRequest(theID,
						1);

				LoggerUtils.logPromotionUsage(code,
						"AcceptRequestToAppShare", theID);

				if (!m_alerts.isEmpty()) {
					m_alerts.get(name).dismiss();
					m_alerts.remove(name);
				}

			}
		});

		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Allows every requester through the id "all", closes this dialog, then closes
				// every other open request dialog, removing each entry through the key-set
				// iterator.
				MeetingControl.getInstance().respondToClientAppShareRequest(
						"all", 1);

				LoggerUtils.logPromotionUsage(code,
						"AcceptRequestToAppShare", "all");
				if (!m_alerts.isEmpty()) {
					m_alerts.get(name).dismiss();
					m_alerts.remove(name);
				}

				Set<String> keys = m_alerts.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					m_alerts.get(key).dismiss();
					it.remove();
				}
			}
		});

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Declines this requester (0) and closes its dialog.
				MeetingControl.getInstance().respondToClientAppShareRequest(
						theID, 0);

				LoggerUtils.logPromotionUsage(code,
						"DeclineRequestToAppShare", theID);
				if (!m_alerts.isEmpty()) {
					m_alerts.get(name).dismiss();
					m_alerts.remove(name);
				}

			}
		});

		builder.setView(appShareButtons);
		builder.setTitle(getString(R.string.DLGApplicationSharing));
		builder.setCancelable(false);

		AlertDialog alert = builder.create();
		alert.show();
		// The dialog is stored only after show(); the button handlers above look it up later, when
		// clicked.
		m_alerts.put(m_message, alert);

	}

	/**
	 * Tells a moderator that another moderator or co-moderator approved a participant's video. The
	 * tracked request dialog is dismissed because the request has been answered.
	 */
	private void ShowOtherModAcceptVideo(String m_message, String m_mess, boolean coModerator) {
		String message;
		if (coModerator)
		{
			message = getString(
					R.string.OtherModeratorAuthorizedVideoCoMod, m_message,
					m_mess);
		}else
			message = getString(
					R.string.OtherModeratorAuthorizedVideo, m_message,
					m_mess);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGVideo))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The same for a declined video request.
	 */
	private void ShowOtherModDeclineVideo(String m_message, String m_mess, boolean coModerator) {
		String message;
		if (coModerator){
			message = getString(
					R.string.OtherModeratorDeclinedVideoCoMod, m_message,
					m_mess);
		} else{
			message = getString(
					R.string.OtherModeratorDeclinedVideo, m_message,
					m_mess);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGVideo))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});

		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Tells a moderator that another one approved every share request.
	 */
	private void ShowOtherModApprovedAllShares(String moderatorName, boolean coModerator) {
		String message;
		if(coModerator){
			message = getString(
					R.string.OtherModeratorAuthorizedAppshareStartAllCoMod, moderatorName);
		} else{
			message = getString(
					R.string.OtherModeratorAuthorizedAppshareStartAll, moderatorName);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGApplicationSharing))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// OK sets the all-accepted flag, which suppresses later share
								// requests. It then closes every open request dialog and empties
								// the map.
								m_allSharesAccepted = true;
								dialog.dismiss();

								if (!m_alerts.isEmpty()) {
									Set<String> keys = m_alerts.keySet();
									Iterator<String> it = keys.iterator();

									while (it.hasNext()) {
										String key = it.next();
										m_alerts.get(key).dismiss();
									}
									m_alerts.clear();
								}
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Notice that a moderator or co-moderator approved a share. When the approved name equals the
	 * local participant's name, the text addresses the user directly and OK opens the share
	 * drawer.
	 */
	private void ShowOtherModApprovedShare(String moderatorName, final String m_message, boolean coModerator) {
		String message;
		final ConferenceParticipant local = MeetingControl.getInstance()
				.getParticipantManager().getLocalParticipant();
		// Participants are matched by display-name string, not by id, so two participants with the
		// same name are treated alike.
		if (m_message.equals(local.getName().toString())) {
			if (coModerator){
				message = getString(
						R.string.ParticipantAcceptsPromotionToPresenterRoleCoMod, moderatorName);
			} else{
				message = getString(
						R.string.ParticipantAcceptsPromotionToPresenterRole, moderatorName);
			}
		} else {
			if(coModerator){
				message = getString(R.string.OtherModeratorAuthorizedAppshareStartCoMod,
						moderatorName, m_message);
			}else{
				message = getString(R.string.OtherModeratorAuthorizedAppshareStart,
						moderatorName, m_message);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGApplicationSharing))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (m_message.equals(local.getName().toString()))
									showSharePopover();
								dialog.dismiss();
							}
						});

		// Any pending request dialog for the approved name closes first.
		if (m_alerts.containsKey(m_message)) {
			m_alerts.get(m_message).dismiss();
			m_alerts.remove(m_message);
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Notice that a moderator or co-moderator declined a share request, using the same name
	 * matching as the approval notice.
	 */
	private void ShowOtherModDeclineShare(String moderatorName, String m_message,boolean coModerator) {
		String message = "";
		if (m_message.equals(MeetingControl.getInstance()
				.getParticipantManager().getLocalParticipant().getName()
				.toString())) {
			if(coModerator){
				message = getString(R.string.ParticipantDeclinesPromotionToPresenterRoleCoMod, moderatorName);
			} else{
				message = getString(R.string.ParticipantDeclinesPromotionToPresenterRole, moderatorName);
			}
			
		} else {
			if(coModerator){
				message = getString(R.string.OtherModeratorDeclinedAppshareStartCoMod,
						moderatorName, m_message);
			}else{
				message = getString(R.string.OtherModeratorDeclinedAppshareStart,
						moderatorName, m_message);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGApplicationSharing))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
								m_showing = false;
							}
						});

		// Stored in the field alert, first dismissing whatever tracked dialog is there, a pending
		// video request included.
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}

		if (m_alerts.containsKey(m_message)) {
			m_alerts.get(m_message).dismiss();
			m_alerts.remove(m_message);
		}

		alert = builder.create();
		alert.show();

		// Marks the decline notice as showing; the receiver opens no other decline notice until OK
		// clears this.
		m_showing = true;

	}

	/**
	 * Offered to users without share rights. Request, on the negative slot, asks for the local
	 * participant to become presenter; Cancel only closes.
	 */
	private void ShowRequestStartShare() {

		String message = getString(R.string.noShareRights);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.share))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								MeetingControl mc = MeetingControl
										.getInstance();
								ConferenceParticipant local = mc
										.getParticipantManager()
										.getLocalParticipant();
								// request the local participant to be presenter
								if (local != null)
									mc.requestLocalToPresenter(local.getPID());
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.BTNCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * OK formats the share container and accepts the local participant's own share (1 for its
	 * PID). It then runs m_sharePopover.animateOpen(), installs the swipe listener and marks the UI as
	 * sharing.
	 */
	private void ShowApplicationShareChargesAlert() {
		String message = getString(R.string.ApplicationShareChargesAlertModerator);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.share))
				.setCancelable(false)

				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								formatShareContainer();

								MeetingControl mc = MeetingControl
										.getInstance();
								ConferenceParticipant local = mc
										.getParticipantManager()
										.getLocalParticipant();

								mc.respondToClientAppShareRequest(
										local.getPID(),
										1);

								m_sharePopover.animateOpen();
								m_sharePopover
										.setOnTouchListener(m_onShareSwipe);
								setUIShareState(true);

								dialog.dismiss();

							}
						})
				.setPositiveButton(getString(R.string.BTNCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Warns that sharing is blocked on cellular data. It reuses the app-share button layout and
	 * hides the third button.
	 */
	private void ShowShareBlockedAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View appShareButtons = getLayoutInflater().inflate(
				R.layout.appsharebuttons, null);
		final Button btn1 = (Button) appShareButtons
				.findViewById(R.id.share_button_1);
		final Button btn2 = (Button) appShareButtons
				.findViewById(R.id.share_button_2);
		final Button btn3 = (Button) appShareButtons
				.findViewById(R.id.share_button_3);
		final TextView text1 = (TextView) appShareButtons
				.findViewById(R.id.share_text_1);
		text1.setText(getString(R.string.cellularShareDisabledAlert));
		btn2.setText(getString(R.string.cellularDataRequired));
		btn1.setText(getString(R.string.BTNCancel));

		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cellular data is allowed for this conference before showSharePopover runs, so
				// its blocked-alert check passes this time.
				MeetingControl.getInstance().getConference()
						.setIsCellularDataAllowed(true);
				showSharePopover();
				// The handlers read the field alert at click time, which by then holds the dialog
				// assigned below.
				alert.dismiss();
			}
		});

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		btn3.setVisibility(View.GONE);

		builder.setView(appShareButtons);
		builder.setTitle(getString(R.string.DLGApplicationSharing));
		builder.setCancelable(false);

		alert = builder.create();
		alert.show();

	}

	/**
	 * Unregistering first, and ignoring the IllegalArgumentException thrown when nothing is
	 * registered, keeps repeated Bluetooth taps from registering ScoReceiver twice. It is
	 * registered on the application context, so it outlives this activity until
	 * unregisterScoListener runs.
	 */
	public void registerScoListener() {
		try {
			unregisterScoListener();
		} catch (IllegalArgumentException e) {
			// not registered yet
		}
		IntentFilter scoFilter = new IntentFilter(
				AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		getApplication().registerReceiver(ScoReceiver, scoFilter);
	}

	/**
	 * Throws IllegalArgumentException when the receiver is not registered; both callers catch it.
	 */
	public void unregisterScoListener() {
		getApplication().unregisterReceiver(ScoReceiver);
	}

	/**
	 * Log text for an SCO state. Unknown values keep the number; for example, -1 gives "unknown
	 * (-1)".
	 */
	private String getScoAudioStateString(int state) {
		switch (state) {
		case AudioManager.SCO_AUDIO_STATE_CONNECTED:
			return "SCO_AUDIO_STATE_CONNECTED";
		case AudioManager.SCO_AUDIO_STATE_CONNECTING:
			return "SCO_AUDIO_STATE_CONNECTING";
		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
			return "SCO_AUDIO_STATE_DISCONNECTED";
		default:
			return "unknown (" + state + ")";
		}
	}

	private void showConferenceEndPopup(String reason) {

		// Moderators go home at once; participants first see a notice and must confirm it.
		if (!MeetingControl.getInstance().isModeratorMode()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Only the value "none" selects the plain disconnected text; any real reason shows the
			// moderator-ended text.
			if (!reason.equals("none")) {
				builder.setMessage(AppClass.getInstance().getString(
						R.string.STATUS_MODERATOR_ENDED_MEETINIG_GENERIC));
			} else {
				builder.setMessage(getString(R.string.DisconnectedFromMeeting));
			}

			builder.setCancelable(false).setNegativeButton(
					getString(R.string.BTNok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
							// OK disconnects the local user before going home.
							disconnectSelf();
							goToHomeScreen(true);

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {

			goToHomeScreen(true);

		}
	}

	/**
	 * Puts the twelve keypad buttons into m_padButtons in the order the click listener expects and
	 * attaches that listener; openPhonePad reruns it on every opening.
	 */
	private void setupView() {
		m_padButtons[0] = (Button) findViewById(R.id.keypad_button_0);
		m_padButtons[1] = (Button) findViewById(R.id.keypad_button_1);
		m_padButtons[2] = (Button) findViewById(R.id.keypad_button_2);
		m_padButtons[3] = (Button) findViewById(R.id.keypad_button_3);
		m_padButtons[4] = (Button) findViewById(R.id.keypad_button_4);
		m_padButtons[5] = (Button) findViewById(R.id.keypad_button_5);
		m_padButtons[6] = (Button) findViewById(R.id.keypad_button_6);
		m_padButtons[7] = (Button) findViewById(R.id.keypad_button_7);
		m_padButtons[8] = (Button) findViewById(R.id.keypad_button_8);
		m_padButtons[9] = (Button) findViewById(R.id.keypad_button_9);
		m_padButtons[10] = (Button) findViewById(R.id.keypad_button_star);
		m_padButtons[11] = (Button) findViewById(R.id.keypad_button_pound);
        // Read before the pad opens, so on the first run the buttons may not be laid out yet.
        bWidth = m_padButtons[0].getWidth();

		for (int i = 0; i < m_padButtons.length; i++) {
			m_padButtons[i].setOnClickListener(m_phonePadClickListener);
		}

	}

	/**
	 * Opens the keypad drawer, first closing chat, and highlights the control-bar button, its
	 * label and the drawer entry.
	 */
	private void openPhonePad() {
		if (m_chatContainer.isOpened())
			hideChatPopover();

		if (m_ibKeypad2 != null)
			m_ibKeypad2.setColorFilter(Color.parseColor("#227DCD"));
		if (m_keypadLabel2 != null)
			m_keypadLabel2.setTextColor(Color.parseColor("#227DCD"));

		// The drawer entry is tinted only while it is in the current list, and its view must
		// already have been bound by the adapter.
		if (mNavItems.contains(m_phonePadItem)) {
			m_phonePadItem.getView().getBackground()
					.setColorFilter(Color.parseColor("#227DCD"), PorterDuff.Mode.DST_ATOP);
		}

		setupView();
		m_keypadContainer.animateOpen();
		m_keypadContainer.setOnTouchListener(m_onKeypadSwipe);
	}

	/**
	 * Resets the keypad highlights and closes the keypad drawer; static, so it can be called
	 * without an instance.
	 */
	public static void closePhonePad() {

		if (m_ibKeypad2 != null)
			m_ibKeypad2.setColorFilter(null);
		if (m_keypadLabel2 != null)
			m_keypadLabel2.setTextColor(AppClass.getContext().getResources()
					.getColor(R.color.white));

		// The drawer entry's icon and background tint are reset only when that entry is in the
		// current list.
		if (mNavItems.contains(m_phonePadItem)) {
			m_phonePadItem.setIcon(R.drawable.hamburger_keypad);
		}

		if (mNavItems.contains(m_phonePadItem)) {
			View v = m_phonePadItem.getView();
			if (v != null) {
				v.getBackground().setColorFilter(null);
			}
		}

		m_keypadContainer.animateClose();
		m_keypadContainer.setOnTouchListener(null);
	}

	/**
	 * Opens the conversation drawer after closing the keypad and the navigation drawer. It starts
	 * the adapter's status updates, which hideChatPopover stops.
	 */
	public void showChatPopover() {
		if (m_keypadContainer.isOpened())
			closePhonePad();
		mDrawerLayout.closeDrawer(Gravity.LEFT);

		m_chatActive = true;

		m_chatContainer.animateOpen();

		m_chatAdapter.notifyDataSetChanged();

		m_chatAdapter.startStatusUpdates(this);
		m_ibChat2.setColorFilter(Color.parseColor("#227DCD"));
		m_chatLabel2.setTextColor(Color.parseColor("#227DCD"));

		// Registering the conversation list enables the long-press menu handled by
		// onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(m_chatContainer.findViewById(R.id.conversation_list));
		// While the drawer is open, the title bar toggles it and a touch closes it;
		// hideChatPopover removes both listeners.
		m_chatTitleBar.setOnClickListener(m_onChatToggle);
		m_chatTitleBar.setOnTouchListener(m_onChatSwipe);

		// The usage log is skipped without an active validation, and any exception it throws is
		// only logged.
		if (MeetingControl.getInstance().getActiveValidation() != null) {
			try {
				LoggerUtils
						.logFeatureUsage(
								MeetingControl.getInstance()
										.getActiveValidation().getConfCode(),
								"chat to main conference", true);
			} catch (Exception e) {
				Logger.defaultLogger.logThrown(e);
			}
		}
	}

	/**
	 * Closes the chat drawer, marks all messages read, and recomputes the chat button and badge.
	 */
	public static void hideChatPopover() {

		m_chatActive = false;
		// When the session has no chat permission, m_showChat goes false before determineChatState
		// runs. That method calls hideChatPopover only while m_showChat is true, so this keeps the
		// two from calling each other again.
		if (MeetingControl.getInstance().getChatManager()
				.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None) {
			m_showChat = false;
		}
		// Messages are marked read before determineChatState counts unread ones, so the badge
		// clears on close.
		resetChatReadState();
		determineChatState();
		m_chatTitleBar.setOnClickListener(null);
		m_chatTitleBar.setOnTouchListener(null);
		m_chatContainer.animateClose();
		ChatConversationListAdapter.stopStatusUpdates(AppClass.getContext());

		if (m_ibChat2 != null) {
			m_ibChat2.setColorFilter(null);
			m_chatLabel2.setTextColor(AppClass.getContext().getResources()
					.getColor(R.color.white));
		}
	}

	/**
	 * Decides whether the share drawer may open, checking in order. Without cellular allowance and
	 * without Wi-Fi connected or connecting, it shows the blocked alert. In on-demand mode 1 with
	 * presenter, approval or acceptance 3, it opens the drawer. In mode 2, an unapproved moderator
	 * or co-moderator gets the charges alert. Neither presenter nor approved, with acceptance
	 * other than 3, gets the request-rights dialog. Otherwise the drawer opens. For example, an
	 * unapproved moderator on Wi-Fi in mode 2 gets the charges alert.
	 */
	public void showSharePopover() {
		MeetingControl mcontrol = MeetingControl.getInstance();
		boolean canShare = mcontrol.getConference()
				.getIsCellularDataAllowed();
		int appshareAcceptance = mcontrol.getConference()
				.getAppshareAcceptance();
		int onDemand = mcontrol.getConference().getAppshareOnDemand();

		ConnectivityManager cm = (ConnectivityManager) AppClass
				.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		ConferenceParticipant lp = mcontrol.getParticipantManager()
				.getLocalParticipant();
		// An unknown local participant counts as neither approved nor presenter.
		boolean isApproved;
		boolean isPresenter;
		if (lp != null) {
			isApproved = lp.getIsApprovedForShare();
			isPresenter = lp.getIsPresenter();
		} else {

			isApproved = false;
			isPresenter = false;
		}

		Logger.defaultLogger.log(debugTag, "appshare acceptance allApproved "
				+ appshareAcceptance);
		Logger.defaultLogger.log(debugTag, "appshare acceptance isPresenter "
				+ isPresenter);
		Logger.defaultLogger.log(debugTag,
				"appshare acceptance isSharingApproved " + isApproved);
		Logger.defaultLogger.log(debugTag, "appshare acceptance onDemand "
				+ onDemand);
		Logger.defaultLogger.log(debugTag, "appshare acceptance canShare "
				+ canShare);
		Logger.defaultLogger.log(debugTag, "appshare acceptance wifi " + wifi);
		Logger.defaultLogger.log(debugTag, "appshare acceptance mobile "
				+ mobile);
		if (!canShare && !wifi.isConnectedOrConnecting()) {
			Logger.defaultLogger.log(debugTag,
					"appshare acceptance showing blocked alert");
			// code to alert the user that share is block due to cellular
			// network is off
			ShowShareBlockedAlert();
		} else if (onDemand == 1
				&& (isPresenter || isApproved || appshareAcceptance == 3)) {
			formatShareContainer();
			m_sharePopover.animateOpen();
			m_sharePopover.setOnTouchListener(m_onShareSwipe);
			setUIShareState(true);
		} else if (onDemand == 2 && !isApproved
				&& (lp.getIsModerator() || lp.getIsCoModerator())) {
			// Warn saying that it will invoke charges
			Logger.defaultLogger
					.log(debugTag,
							"appshare acceptance showing on demand alert");
			ShowApplicationShareChargesAlert();
		} else if (!isPresenter && !isApproved && appshareAcceptance != 3) {
			Logger.defaultLogger
					.log(debugTag,
							"appshare acceptance showing request share rights alert");
			ShowRequestStartShare();
		} else {
			formatShareContainer();
			m_sharePopover.animateOpen();
			m_sharePopover.setOnTouchListener(m_onShareSwipe);
			setUIShareState(true);
		}
	}

	/**
	 * Source-picker layout: the source controls and label shown, the four action buttons hidden.
	 */
	public void formatUpdateSourceContainer() {
		m_shareControls.setVisibility(View.VISIBLE);
		m_shareSliderLabel.setVisibility(View.VISIBLE);

		m_shareButton1.setVisibility(View.GONE);
		m_shareButton2.setVisibility(View.GONE);
		m_changeSource.setVisibility(View.GONE);
		m_cancelShare.setVisibility(View.GONE);

	}

	/**
	 * Lays out the share drawer from the local participant's share status. Status "active" shows
	 * pause or resume, stop, change source and cancel; anything else shows the source picker.
	 */
	public void formatShareContainer() {

		boolean isMyShareActive = false;
		boolean isMyShareShowing = false;
		ConferenceParticipant lp = MeetingControl.getInstance().getParticipantManager()
				.getLocalParticipant();

		boolean isSharingActive = false;
		// If reading the share state throws, the picker layout is applied here and again below,
		// since isSharingActive stays false.
		try {
			isMyShareActive = ScreenSlidePagerFragment.isMyShareActive();
			isMyShareShowing = ScreenSlidePagerFragment.isMyShareShowing();
			if (lp != null && lp.getAppshareStatus() != null) {

				String status = lp.getAppshareStatus();
				isSharingActive = "active".equals(status);
			}

		} catch (Exception e) {
			// share state unknown, use the default layout
			formatUpdateSourceContainer();
		}

		if (isSharingActive) {

			m_shareButton1.setTextColor(getColor(R.color.white));
			m_shareButton2.setTextColor(getColor(R.color.white));
			m_changeSource.setTextColor(getColor(R.color.white));
			m_cancelShare.setTextColor(getColor(R.color.white));

			m_shareButton1.setAllCaps(false);
			m_shareButton2.setAllCaps(false);
			m_changeSource.setAllCaps(false);
			m_cancelShare.setAllCaps(false);

			m_shareControls.setVisibility(View.GONE);
			m_shareSliderLabel.setVisibility(View.GONE);

			m_shareButton1.setVisibility(View.VISIBLE);
			m_shareButton2.setVisibility(View.VISIBLE);
			m_changeSource.setVisibility(View.VISIBLE);
			m_cancelShare.setVisibility(View.VISIBLE);

			// Button one pauses an active share or resumes a paused one; both labels use the same
			// listener.
			if (isMyShareActive) {
				m_shareButton1.setText(R.string.pauseShare);
				m_shareButton1.setOnClickListener(m_pauseShareClickListener);
			} else {
				m_shareButton1.setText(R.string.resumeShare);
				m_shareButton1.setOnClickListener(m_pauseShareClickListener);
			}
			// When the user's own share is not on screen, button one becomes "back to my share"
			// and button two stop-my-share, overriding the pause or resume label set above.
			if (isMyShareShowing) {
				m_shareButton2.setText(R.string.stopShare);
			} else {
				m_shareButton1.setText(R.string.backToMyShare);
				m_shareButton1.setOnClickListener(m_backToMyShareClickListener);
				m_shareButton2.setText(R.string.stopMyShare);
			}
		} else {

			m_shareControls.setVisibility(View.VISIBLE);
			m_shareSliderLabel.setVisibility(View.VISIBLE);

			m_shareButton1.setVisibility(View.GONE);
			m_shareButton2.setVisibility(View.GONE);
			m_changeSource.setVisibility(View.GONE);
			m_cancelShare.setVisibility(View.GONE);
		}

	}

	/**
	 * Closes the share drawer and also shows the action bar.
	 */
	public static void hideSharePopover() {

		m_sharePopover.animateClose();
		m_sharePopover.setOnTouchListener(null);

		m_actionBar.show();
	}

	/**
	 * Static accessors so fragments can reach the toolbar, the action bar and the reconnect
	 * banner.
	 */
	public static RelativeLayout getToolBar() {
		return m_toolbar;
	}

	public static ActionBar getActionBars() {
		return m_actionBar;
	}

	public static LinearLayout getReconnectBar() {
		return m_llReconnectLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the whole screen in one pass: tab host and first tab, sensor and audio, drawer,
		// action bar, chat, keypad and share drawers, reconnect banner and waiting badges. It then
		// registers receivers, picks the starting tab, and sets up Bluetooth, the banner and
		// button spacing.
		super.onCreate(savedInstanceState);
		// Set up the window layout
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// requestWindowFeature has to come before setContentView, so the overlay action bar is
		// requested before the layout is set.
		setContentView(R.layout.meeting_control_tab_host);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		// get tabhost from support fragment manager
		m_tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The tab host must be set up with the fragment manager and content container before any
		// addTab call.
		m_tabHost.setup(this,this.getSupportFragmentManager(),R.id.realtabcontent);
		
		m_tabWidget = (TabWidget) m_tabHost.findViewById(android.R.id.tabs);
		m_tabWidget.setBackgroundResource(R.drawable.tab_bar_background);
		
		// The tab strip stays hidden; tabs are only changed from code.
		m_tabWidget.setVisibility(View.GONE);

		
		TabHost.TabSpec spec1 = m_tabHost.newTabSpec("participants");
		spec1.setIndicator(getLayoutInflater().inflate(R.layout.waiting_room_custom_tab_simple, null));
		
		// The first tab hosts the meeting pager and receives the launch extras.
		m_tabHost.addTab(spec1,ScreenSlidePagerFragment.class,getIntent().getExtras());
		
		
		billRefId = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
		billRefId2 = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
		
		// Screen width plus 75 px; onConfigurationChanged recomputes it the same way.
		m_screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		m_screenWidth += 75;
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Proximity sensor used by onSensorChanged. It is registered in onResume and on rotation
		// to portrait.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		try {
			m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) {
		}

		mDrawerList = (ListView)findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		m_toolbar = (RelativeLayout) findViewById(R.id.header2);
		m_toolbar.setBackgroundColor(Color.parseColor("#D9000000"));
		// Swallow clicks so they do not reach the views below the toolbar
		m_toolbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Custom action-bar view carrying the disconnect button and status text, with the title
		// and home button hidden.
		m_actionBar = getSupportActionBar();
		m_actionBar.setDisplayShowTitleEnabled(false);
		m_actionBar.setDisplayHomeAsUpEnabled(false);
		m_actionBar.setHomeButtonEnabled(false);
		View actionBar = LayoutInflater.from(this).inflate(R.layout.a_disconnect_meeting, null);
		m_actionBar.setCustomView(actionBar);
		m_actionBar.setDisplayShowCustomEnabled(true);
		m_actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.default_button_dark)));

		
		// Created here but started only in onResume.
		m_statusBarAdapter = new StatusBarAdapter(m_statusBarListener);
		
		m_btHangUpNew = (ImageButton) m_actionBar.getCustomView().findViewById(R.id.button_hang_up);
		// Forwards to m_btHangUp, so the context menu always belongs to the button
		// onCreateContextMenu checks for.
		m_btHangUpNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_btHangUp.callOnClick();
			}
		});
		
		m_statusText = (TextView) m_actionBar.getCustomView().findViewById(R.id.status_text);
		m_statusText.setTextColor(this.getResources().getColor(android.R.color.white));
		
			
		m_statusText2 = (TextView) findViewById(R.id.status_text2);
		m_statusText2.setTextColor(this.getResources().getColor(android.R.color.white));
		// The landscape status label starts hidden; onConfigurationChanged shows it in landscape.
		m_statusText2.setVisibility(View.GONE);
		
		
		// Menu items exist here only if an earlier instance left them in the static fields. Later
		// rebuilds drop entries that the control bar shows.
		addDrawerItems();
		
		// switchBackground also styles mDrawerList, so it runs after the list is looked up.
		switchBackground();
		
		m_menuBar = (RelativeLayout) findViewById(R.id.header);
		m_menuBar.setVisibility(View.GONE);
		
    	m_oldStatusBar = (TextView) findViewById(R.id.status_bar);
    	m_oldStatusBar.setVisibility(View.GONE);
		m_chatContainer = (MultiDirectionSlidingDrawer) findViewById(R.id.chat_popover_container);
		
		m_chatWrapper = (RelativeLayout) findViewById(R.id.chat_wrapper);
		m_chatListView = (ListView) findViewById(R.id.conversation_list);

		// The adapter is created before the list receives it and before any receiver calls
		// notifyDataSetChanged.
		m_chatAdapter = new ChatConversationListAdapter(this);
		m_chatTitleBar = (RelativeLayout) m_chatContainer.findViewById(R.id.chat_titlebar);
		m_ibNewChat = (ImageButton) m_chatContainer.findViewById(R.id.chat_titlebar_button);
		
		m_ibNewChat.setOnClickListener(m_newChatOnClick);
		
		m_chatListView.setAdapter(m_chatAdapter);
		
		m_keypadContainer = (MultiDirectionSlidingDrawer) findViewById(R.id.keypad_container);
		m_keypadWrapper = (RelativeLayout) findViewById(R.id.keypad_wrapper);
		// Starting padding for the keypad; onConfigurationChanged replaces the layout on rotation.
		m_keypadWrapper.setPadding(55, 0, 55, 0);
		m_sharePopover = (MultiDirectionSlidingDrawer) findViewById(R.id.share_container);
		
		m_shareLink = (ImageButton) findViewById(R.id.button_images);
		m_shareLink.setOnClickListener(m_shareLinkClickListener);
		m_shareScreen = (ImageButton) findViewById(R.id.button_screen);
		m_shareScreen.setOnClickListener(m_shareScreenClickListener);
		m_shareSliderLabel = (TextView) findViewById(R.id.share_label);
		m_shareControls = (LinearLayout) findViewById(R.id.shareControls);
		m_shareButton1 = (Button) findViewById(R.id.share_button1);
		m_shareButton2 = (Button) findViewById(R.id.share_button3);
		m_changeSource = (Button) findViewById(R.id.change_source);
		m_cancelShare = (Button) findViewById(R.id.cancel_share);
		m_cancelShare.setOnClickListener(m_cancelShareClickListener);
		m_changeSource.setOnClickListener(m_changeeShareSourceClickListener);
		m_shareButton1.setOnClickListener(m_pauseShareClickListener);
		m_shareButton2.setOnClickListener(m_stopShareClickListener);
		
		// The share drawer starts in whichever layout the current share state calls for.
		formatShareContainer();
		
		m_ibBack = (ImageButton) findViewById(R.id.button_back);
		// Both back buttons return to the meeting tab; the landscape one starts hidden.
		m_ibBack.setOnClickListener(m_onMeetingRoomClick);
		
		m_ibBack2 = (ImageButton) findViewById(R.id.button_back2);
		m_ibBack2.setOnClickListener(m_onMeetingRoomClick);
		m_ibBack2.setVisibility(View.GONE);
		
		m_btHangUp = (ImageButton) findViewById(R.id.button_hang_up);
		// The in-layout hang-up button opens the context menu; the landscape copy below only
		// forwards to it.
		m_btHangUp.setOnClickListener(m_onHangUpClick);
		
		m_btHangUp2 = (ImageButton) findViewById(R.id.button_hang_up2);
		m_btHangUp2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_btHangUp.callOnClick();
				
			}
		});
		m_btHangUp2.setVisibility(View.GONE);
		
				
		autoReconnectView = (RelativeLayout) findViewById(R.id.auto_reconnect_view);
		
		
		// Must exist before any determineReconnectState call, which may read
		// autoReconnectView.isShown().
		m_voipAutoReconnect = new AutoReconnectWrapper(autoReconnectView);
		
		
		m_llReconnectLayout = (LinearLayout) findViewById(R.id.reconnect_button_container);
		m_llReconnectLayout.setBackground(new ColorDrawable(getResources().getColor(android.R.color.black)));
		m_btReconnectNow = (Button) findViewById(R.id.reconnect_button);
		m_btReconnectNow.setOnClickListener(m_onReconnectNowClick);
		
		// Starts off screen; determineReconnectState decides later whether it slides in.
		m_llReconnectLayout.setY(-300);
		
		
		
		m_llStatusLayout = (LinearLayout) findViewById(R.id.status_placeholder);
		
		m_tvStatusBar = (TextView) findViewById(R.id.waiting_bar);
		// Tapping the status strip opens the waiting-room tab.
		m_tvStatusBar.setOnClickListener(m_onWaitingRoomMenuClickListener);
		
		m_waitingTab = (RelativeLayout) findViewById(R.id.button_hamburger_wrapper);
		// The hamburger wrapper and button, and their landscape copies, toggle the navigation
		// drawer.
		m_waitingTab.setOnClickListener(m_onWaitingRoomClick);
		
		m_waitingButton = (ImageButton) findViewById(R.id.button_hamburger);
		m_waitingButton.setOnClickListener(m_onWaitingRoomClick);
	
		m_tvWaitingCounter2 = (TextView) findViewById(R.id.wait_badge_number_text);
		m_rlWaitingBadgeContainer2 = (RelativeLayout) findViewById(R.id.wait_badge_number_container);
		m_rlWaitingBadgeContainer2.setVisibility(View.INVISIBLE);
		
		m_waitingTab2 = (RelativeLayout) findViewById(R.id.button_hamburger_wrapper2);
		m_waitingTab2.setOnClickListener(m_onWaitingRoomClick);
		m_waitingTab2.setVisibility(View.GONE);
		
		m_waitingButton2 = (ImageButton) findViewById(R.id.button_hamburger2);
		m_waitingButton2.setOnClickListener(m_onWaitingRoomClick);
		m_waitingButton2.setVisibility(View.GONE);
		
		m_tvWaitingCounter3 = (TextView) findViewById(R.id.wait_badge_number_text2);
		m_rlWaitingBadgeContainer3 = (RelativeLayout) findViewById(R.id.wait_badge_number_container2);
		m_rlWaitingBadgeContainer3.setVisibility(View.INVISIBLE);
		
        // localMember may be null. The reconnect and waiting-reason branches check for that.
        ConferenceParticipant localMember = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
		ConferenceRoom mainRoom = MeetingControl.getInstance().getParticipantManager().getMainRoom();
        ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
		
        // Registered here and again in onResume; the second call unregisters first.
        registerForNotifications();
		
		// The starting tab is chosen in order. A reconnect launch with a known participant goes to
		// the main tab. An explicit waiting reason opens the waiting page with that reason.
		// Main-room membership leaves the waiting tab. Anything else opens the waiting page, with
		// reason 2 when music on hold is enabled and 1 otherwise.
		int waitingReason = getIntent().getIntExtra("com.rendavo.android.mobileassistant.waiting_reason", -1);
		m_reconnecting = getIntent().getBooleanExtra("com.rendavo.android.mobileassistant.reconnect", false);
		
		if (m_reconnecting && localMember != null) {
			m_reconnecting = false;
			// A reconnecting participant is marked with connection type Both before the tab is
			// entered.
			localMember.setConnectionType(ConferenceParticipant.ConnectionType.Both.ordinal());
			// Reconnecting: go straight into the main room
			enterMainRoomTab();
		}
		// If waiting reason given, we should be in waiting room
		else if (waitingReason != -1) {
			// The waiting-room path unmutes the local participant, when known, before switching tabs.
			if (localMember != null) {
				localMember.setIsMuted(false);
			}
			
			enterParticipantWaitingRoomTab(waitingReason);
		}
		// Is the local user in the main room?
		else if (mainRoom != null && mainRoom.hasMember(localMember) == true) {
			leaveParticipantWaitingRoomTab();
		} else {
		// Is the local user in the waiting room?
			if (waitingRoom != null && waitingRoom.hasMember(localMember) == true) {
				localMember.setIsMuted(false);
			
				enterParticipantWaitingRoomTab(MeetingControl.getInstance().getConference().isMusicOnHoldEnabled() ? 2 : 1);
			}
			else {
				// Reached when the participant is in neither room. Moderators keep the meeting tab
				// because enterParticipantWaitingRoomTab returns at once in moderator mode.
				enterParticipantWaitingRoomTab(MeetingControl.getInstance().getConference().isMusicOnHoldEnabled() ? 2 : 1);
			}
		}
		
		// Bluetooth routing and the reconnect banner are set up after the tab choice.
		checkConnectedDevices();
		determineBluetoothAvailable();
		determineReconnectState();
		
		setButtonSpacing();
		
		// The user's cellular data preference is copied into the conference, where
		// showSharePopover reads it.
		boolean cellDataAllowed = UserManager.getInstance().getUserCellularDataFlag();
		MeetingControl.getInstance().getConference().setIsCellularDataAllowed(cellDataAllowed);
		
	}

	/**
	 * Returns the static tab host, or null before any onCreate has run.
	 */
	public static FragmentTabHost getTabHost() {
		if(m_tabHost != null){
			return m_tabHost;
		}
		return null;
	}



	/**
	 * Rebuilds the drawer list from scratch and installs a new adapter. Moderators get raise or
	 * lower hand, keypad and Bluetooth during VoIP, lock, mute all, Waiting Room when someone
	 * waits or the meeting is locked, information and home. Participants get keypad and Bluetooth
	 * during VoIP, and information. Entries whose menu item is visible in the control bar are then
	 * removed. For example, a moderator on VoIP without a headset, with nobody waiting and the
	 * keypad in the control bar, gets raise hand, lock, mute all, information and home.
	 */
	private void addDrawerItems() {
        
		// Clearing first means every call leaves a single fresh set of entries, and the remembered
		// NavItem fields are replaced with them.
		mNavItems.clear();
		
        ConferenceParticipant member = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
        boolean isModerator = MeetingControl.getInstance().isModeratorMode();
        
      	if (isModerator) {
            NavItem raiseHandItem = null;
            
            // The label reads lower hand while the local participant's hand is raised and raise
            // hand otherwise; both use the same listener.
            boolean raisedHand = member != null && member.hasRaisedHand();
            
            if (raisedHand) {
            	m_raiseHandItem = raiseHandItem = new NavItem(getString(R.string.meeting_lower_hand), R.drawable.participant_info_icon_raisehand, m_onRaiseHandListener);
            	mNavItems.add(raiseHandItem);
            }
            else {
            	m_raiseHandItem = raiseHandItem = new NavItem(getString(R.string.meeting_raise_hand), R.drawable.participant_info_icon_raisehand, m_onRaiseHandListener);
            	mNavItems.add(raiseHandItem);
            }
            
    		if (VoipManager.getInstance().isVoIPActive()) {
    			
    			m_phonePadItem = new NavItem(getString(R.string.meeting_keypad), R.drawable.hamburger_keypad, m_onKeypadToggle);
    			mNavItems.add(m_phonePadItem);
				
	            // The Bluetooth entry appears only while VoipManager reports a connected device,
	            // and its icon shows whether Bluetooth routing is on.
	            if (VoipManager.getInstance().isBluetoothDeviceConnected()){
	    			
					int bluetoothIcon;

					if (VoipManager.getInstance().getBluetoothState()) {
						bluetoothIcon = R.drawable.action_bar_icon_bluetooth_active;
					} else {
						bluetoothIcon = R.drawable.action_bar_icon_bluetooth;
					}

					m_bluetoothItem = new NavItem(getString(R.string.meeting_bluetooth), bluetoothIcon, m_onBluetoothToggle);
					mNavItems.add(m_bluetoothItem);
	            }	

    		}
    		
            // Icon and label show the action a tap would take: a locked meeting shows unlock, an
            // unlocked one lock.
            int lockIcon = MeetingControl.getInstance().getConference().isLocked() ? R.drawable.hamburger_unlock : R.drawable.hamburger_lock;
            m_lockItem = new NavItem(getString(MeetingControl.getInstance().getConference().isLocked() ? R.string.BTNunlock : R.string.txtLock), lockIcon, m_onLockListener);
            mNavItems.add(m_lockItem);
            
            // Likewise, mute all shows unmute all while the conference is muted.
            String muteAllStatus = getString(MeetingControl.getInstance().getConference().isMuted() ? R.string.BTNunmuteAll:R.string.BTNmuteAll);
            int muteAllIcon = MeetingControl.getInstance().getConference().isMuted() ? R.drawable.hamburger_unmute_all:R.drawable.hamburger_mute_all;
    		m_muteAllItem = new NavItem(muteAllStatus, muteAllIcon, m_onMuteListener);
            mNavItems.add(m_muteAllItem);
            
			// A missing waiting room, or any exception while counting, counts as nobody waiting.
			int iw = 0;
			try {
				iw = MeetingControl.getInstance().getParticipantManager().getWaitingRoom().getMembers().size();
			} catch (Exception e) {
				iw = 0;
			}
            boolean isLocked = MeetingControl.getInstance().getConference().isLocked();
			if (iw > 0 || isLocked) {
				mNavItems.add(new NavItem(getString(R.string.WaitingRoom), R.drawable.hamburger_waiting_room, m_onWaitingRoomMenuClickListener));
			}
			
			mNavItems.add(new NavItem(getString(R.string.meeting_information), R.drawable.hamburger_meeting_info, m_infoClickListener));
			mNavItems.add(new NavItem(getString(R.string.meeting_home_continue), R.drawable.hamburger_home, m_onHomeClickListener));

			
			// While the Bluetooth menu item is visible, its drawer entry is dropped and the
			// control-bar button is recolored from the routing state instead.
			if (m_bluetoothdMenuItem != null && m_bluetoothdMenuItem.isVisible()) {
				mNavItems.remove(m_bluetoothItem);
				if (VoipManager.getInstance().isBluetoothDeviceConnected()){
					if (VoipManager.getInstance().getBluetoothState() == false) {
						m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth);
						m_bluetoothLabel2.setTextColor(getResources().getColor(R.color.white));
					}
					else {
						m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
						m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));

					}
				}
			}
			
			
			
			// Entries duplicated by visible control-bar items are removed; removing an entry that
			// is not in the list changes nothing.
			if (m_raiseHandMenuItem != null && m_raiseHandMenuItem.isVisible()) {
				mNavItems.remove(m_raiseHandItem);
			}
			
			if (m_speakerMenuItem != null && m_speakerMenuItem.isVisible()) {
				mNavItems.remove(m_speakerItem);
			}
			
			if (m_keypadMenuItem != null && m_keypadMenuItem.isVisible()) {
				mNavItems.remove(m_phonePadItem);				
			}
			
			if (m_muteAllMenuItem != null && m_muteAllMenuItem.isVisible()) {
				mNavItems.remove(m_muteAllItem);				
			}
      	}
      	
      	// Provide minimal menu items for non-moderator
      	else {
			if (VoipManager.getInstance().isVoIPActive()) {
				
				m_phonePadItem = new NavItem(getString(R.string.meeting_keypad), R.drawable.hamburger_keypad, m_onKeypadToggle);
				mNavItems.add(m_phonePadItem);   
	            if (VoipManager.getInstance().isBluetoothDeviceConnected()){
	    			
		            mNavItems.indexOf(m_phonePadItem);
					int bluetoothIcon;
					
					if (VoipManager.getInstance().getBluetoothState()) {
						bluetoothIcon = R.drawable.action_bar_icon_bluetooth_active;
					} else {
						bluetoothIcon = R.drawable.action_bar_icon_bluetooth;
					}
					
					m_bluetoothItem = new NavItem(getString(R.string.meeting_bluetooth), bluetoothIcon, m_onBluetoothToggle);
					mNavItems.add(m_bluetoothItem);
	            }

			}
			
			// Participants always get the information entry, whatever else is listed.
			mNavItems.add(new NavItem(getString(R.string.meeting_information), R.drawable.hamburger_meeting_info, m_infoClickListener));
			
    	}
    	
    	// These two removals run for both roles, since the participant branch above has none of
    	// its own.
    	if (m_keypadMenuItem != null && m_keypadMenuItem.isVisible()) {
			mNavItems.remove(m_phonePadItem);				
		}
    	
    	if (m_bluetoothdMenuItem != null && m_bluetoothdMenuItem.isVisible()) {
			mNavItems.remove(m_bluetoothItem);				
		}
    	
        // The adapter wraps the static list, so later changes to it show once the adapter is
        // notified or replaced.
        mAdapter = new DrawerListAdapter(this, mNavItems);
        mDrawerList.setAdapter(mAdapter);
	}

    /**
     * Inflates the menu for the current role and uses its items' visibility as flags that decide
     * which control-bar buttons appear, wiring each button, label and wrapper to the same
     * listener. Returning false means the menu itself is not displayed; the visible controls are
     * the control-bar views.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // In landscape the action bar is hidden on every rebuild, for example after
        // invalidateOptionsMenu.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            m_actionBar.hide();
        }
        if (MeetingControl.getInstance().isModeratorMode())
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main, menu);
            // Items are taken by position, so this depends on menu_main listing mute, share, chat,
            // record, speaker, raise hand, keypad, Bluetooth, lock and mute all in that order, ten
            // items in all.
            m_muteMenuItem = menu.getItem(0);
            m_shareMenuItem = menu.getItem(1);
            m_chatMenuItem = menu.getItem(2);
            m_recordMenuItem = menu.getItem(3);
            m_speakerMenuItem = menu.getItem(4);
            m_raiseHandMenuItem = menu.getItem(5);
            m_keypadMenuItem = menu.getItem(6);
            m_bluetoothdMenuItem = menu.getItem(7);
            m_lockMenuItem = menu.getItem(8);
            m_muteAllMenuItem = menu.getItem(9);

            //MUTE ACTION ITEM
            m_ibMute2 = (ImageButton) findViewById(R.id.button_mute2);
            m_ibMute2.setOnClickListener(m_onMuteToggle);
            m_muteLabel2 = (TextView) findViewById(R.id.button_mute_label2);
            m_muteLabel2.setOnClickListener(m_onMuteToggle);
            m_progMute2 = (ProgressBar) findViewById(R.id.button_mute_progress2);

            RelativeLayout rlMute2 = (RelativeLayout) findViewById(R.id.button_mute_wrapper2);
            rlMute2.setOnClickListener(m_onMuteToggle);
            // Called with the personal mute item. On a first build the mute-all views have not
            // been looked up yet, so only the drawer rebuild inside takes effect.
            setUIMuteAllState(m_muteMenuItem);

            //SHARE ACTION ITEM
            if(MeetingControl.getInstance().getConference().getAppshareOnDemand() > 0)
            {
                // The share button exists only for conferences whose on-demand sharing value is
                // above 0. Otherwise the share menu item is hidden, which the layout choice below
                // reads as no share button.
                m_ibShare2 = (ImageButton) findViewById(R.id.button_share2);
                m_ibShare2.setOnClickListener(m_onShareClick);
                m_progShare2 = (ProgressBar) findViewById(R.id.button_share_progress2);
                m_shareLabel2 = (TextView) findViewById(R.id.button_share_label2);
                m_shareLabel2.setOnClickListener(m_onShareClick);

                RelativeLayout rlShare2 = (RelativeLayout) findViewById(R.id.button_share_wrapper2);
                rlShare2.setOnClickListener(m_onShareClick);

                m_ibShare2.setVisibility(View.VISIBLE);
                m_shareLabel2.setVisibility(View.VISIBLE);

                setUIShareState(false);
            }
            else
            {
                m_shareMenuItem.setVisible(false);
            }

            //CHAT ACTION ITEM
            if(!MeetingControl.getInstance().getChatManager().getSessionChatPermissionLevel().equals(ChatManager.ESessionChatPermissionLevel.None))
            {
                // The chat button appears unless the session's chat permission is None.
                m_ibChat2 = (ImageButton) findViewById(R.id.button_chat2);
                m_ibChat2.setOnClickListener(m_onChatToggle);
                m_chatLabel2 = (TextView) findViewById(R.id.button_chat_label2);
                m_chatLabel2.setOnClickListener(m_onChatToggle);
                m_tvChatBadge2 = (TextView) findViewById(R.id.chat_badge_number_text2);
                m_rlChatBadgeContainer2 = (RelativeLayout) findViewById(R.id.chat_badge_number_container2);
                m_rlChatBadgeContainer2.setVisibility(View.INVISIBLE);

                m_ibChat2.setVisibility(View.VISIBLE);
                m_chatLabel2.setVisibility(View.VISIBLE);

                RelativeLayout rlChat2 = (RelativeLayout) findViewById(R.id.button_chat_wrapper2);
                rlChat2.setOnClickListener(m_onChatToggle);

                // setChatBadge needs the chat views just looked up.
                setChatBadge();
            }
            else
            {
                m_chatMenuItem.setVisible(false);
            }

            //RECORD ACTION ITEM
            if(MeetingControl.getInstance().getConference().isRecordingEnabled())
            {
                // The record button appears only for conferences with recording enabled; its
                // hidden menu item steers the layout choice below.
                m_ibRecord2 = (ImageButton) findViewById(R.id.button_record2);
                m_ibRecord2.setImageResource(R.drawable.actionbar_record_new);
                m_ibRecord2.setOnClickListener(m_onRecordListener);
                m_recordLabel2 = (TextView) findViewById(R.id.button_record_label2);
                m_recordLabel2.setOnClickListener(m_onRecordListener);
                m_progRecord2 = (ProgressBar) findViewById(R.id.button_record_progress2);

                m_ibRecord2.setVisibility(View.VISIBLE);
                m_recordLabel2.setVisibility(View.VISIBLE);

                RelativeLayout rlRecord2 = (RelativeLayout) findViewById(R.id.button_record_wrapper2);
                rlRecord2.setOnClickListener(m_onRecordListener);

                // Redraws the record button from the conference state, including the pulsing
                // active icon.
                setUIRecordingState(m_recordMenuItem);
            }
            else
            {
                m_recordMenuItem.setVisible(false);
            }

            //SPEAKER BUTTON
            m_ibSpeaker2 = (ImageButton) findViewById(R.id.button_speaker2);
            // Moderators always get the speaker button, wired and shown.
            m_ibSpeaker2.setOnClickListener(m_onSpeakerToggle);
            m_progSpeaker2 = (ProgressBar) findViewById(R.id.button_speaker_progress2);
            m_speakerLabel2 = (TextView) findViewById(R.id.button_speaker_label2);
            m_ibSpeaker2.setOnClickListener(m_onSpeakerToggle);

            RelativeLayout rlSpeaker2 = (RelativeLayout) findViewById(R.id.button_speaker_wrapper2);
            rlSpeaker2.setOnClickListener(m_onSpeakerToggle);

            m_ibSpeaker2.setVisibility(View.VISIBLE);
            m_speakerLabel2.setVisibility(View.VISIBLE);

            //RAISE HAND ITEM
            m_ibRaiseHand2 = (ImageButton) findViewById(R.id.raise_hand_button2);
            m_ibRaiseHand2.setOnClickListener(m_onRaiseHandListener);
            m_progRaiseHand2 = (ProgressBar) findViewById(R.id.button_raise_hand_progress2);
            m_raiseHandLabel2 = (TextView) findViewById(R.id.button_raise_hand_label2);
            m_raiseHandLabel2.setOnClickListener(m_onRaiseHandListener);

            RelativeLayout rlRaiseHand2 = (RelativeLayout) findViewById(R.id.button_raise_hand_wrapper2);
            rlRaiseHand2.setOnClickListener(m_onRaiseHandListener);

            m_raiseHandLabel2.setVisibility(View.VISIBLE);
            m_ibRaiseHand2.setVisibility(View.VISIBLE);

            //KEYPAD ITEM
            m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
            m_ibKeypad2.setOnClickListener(m_onKeypadToggle);
            m_keypadLabel2 = (TextView) findViewById(R.id.button_keypad_label2);
            m_keypadLabel2.setOnClickListener(m_onKeypadToggle);

            RelativeLayout rlKeypad2 = (RelativeLayout) findViewById(R.id.button_keypad_wrapper2);
            rlKeypad2.setOnClickListener(m_onKeypadToggle);

            // Keypad, Bluetooth, lock and mute all start hidden; the cases below reveal those that
            // fit.
            m_ibKeypad2.setVisibility(View.GONE);
            m_keypadLabel2.setVisibility(View.GONE);

            //BLUETOOTH ITEM
            m_ibBluetooth2 = (ImageButton) findViewById(R.id.button_bluetooth2);
            m_ibBluetooth2.setOnClickListener(m_onBluetoothToggle);
            m_bluetoothLabel2 = (TextView) findViewById(R.id.button_bluetooth_label2);
            m_bluetoothLabel2.setOnClickListener(m_onBluetoothToggle);

            RelativeLayout rlBluetooth2 = (RelativeLayout) findViewById(R.id.button_bluetooth_wrapper2);
            rlBluetooth2.setOnClickListener(m_onBluetoothToggle);

            m_ibBluetooth2.setVisibility(View.GONE);
            m_bluetoothLabel2.setVisibility(View.GONE);

            //LOCK ITEM
            m_ibLock2 = (ImageButton) findViewById(R.id.button_lock2);
            m_ibLock2.setOnClickListener(m_onLockListener);
            m_progLock2 = (ProgressBar) findViewById(R.id.button_lock_progress2);
            m_lockLabel2 = (TextView) findViewById(R.id.button_lock_label2);
            m_lockLabel2.setOnClickListener(m_onLockListener);

            RelativeLayout rlLock2 = (RelativeLayout) findViewById(R.id.button_lock_wrapper2);
            rlLock2.setOnClickListener(m_onLockListener);

            m_ibLock2.setVisibility(View.GONE);
            m_lockLabel2.setVisibility(View.GONE);

            //MUTE ALL ITEM
            m_ibMuteAll2= (ImageButton) findViewById(R.id.button_mute_all2);
            m_ibMuteAll2.setOnClickListener(m_onMuteListener);
            m_muteAllLabel2 = (TextView) findViewById(R.id.button_mute_all_label2);
            m_muteAllLabel2.setOnClickListener(m_onMuteListener);
            m_progMuteAll2 = (ProgressBar) findViewById(R.id.button_mute_all_progress2);

            RelativeLayout rlMute2All = (RelativeLayout) findViewById(R.id.button_mute_all_wrapper2);
            rlMute2All.setOnClickListener(m_onMuteListener);

            m_ibMuteAll2.setVisibility(View.GONE);
            m_muteAllLabel2.setVisibility(View.GONE);
            m_progMuteAll2.setVisibility(View.GONE);

            // Redraws mute all now that its views exist.
            setUIMuteAllState(m_muteAllMenuItem);

            // With VoIP, the record and chat flags choose the extras. Neither visible shows the
            // keypad, plus Bluetooth when a device is connected or raise hand otherwise. Record
            // only hides Bluetooth. Chat only hides Bluetooth and raise hand. Both hide keypad,
            // Bluetooth and raise hand.
            if(VoipManager.getInstance().isVoIPActive())
            {
                if(m_recordMenuItem.isVisible() == false && m_chatMenuItem.isVisible() == false)
                {
                    m_keypadMenuItem.setVisible(true);
                    m_ibKeypad2.setVisibility(View.VISIBLE);
                    m_keypadLabel2.setVisibility(View.VISIBLE);

                    if(VoipManager.getInstance().isBluetoothDeviceConnected() == true)
                    {
                        m_bluetoothdMenuItem.setVisible(true);
                        m_ibBluetooth2.setVisibility(View.VISIBLE);
                        m_bluetoothLabel2.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        m_raiseHandMenuItem.setVisible(true);
                        m_ibRaiseHand2.setVisibility(View.VISIBLE);
                        m_raiseHandLabel2.setVisibility(View.VISIBLE);
                        // Raise hand moves to the control bar, so its drawer entry is removed.
                        if(mNavItems.contains(m_raiseHandItem))
                        {
                            mNavItems.remove(m_raiseHandItem);
                        }
                    }
                }
                else if(m_recordMenuItem.isVisible() == true && m_chatMenuItem.isVisible() == false)
                {
                    m_bluetoothdMenuItem.setVisible(false);
                    m_ibBluetooth2.setVisibility(View.GONE);
                    m_bluetoothLabel2.setVisibility(View.GONE);
                }
                else if(m_recordMenuItem.isVisible() == false && m_chatMenuItem.isVisible() == true)
                {
                    m_bluetoothdMenuItem.setVisible(false);
                    m_ibBluetooth2.setVisibility(View.GONE);
                    m_bluetoothLabel2.setVisibility(View.GONE);

                    m_raiseHandMenuItem.setVisible(false);
                    m_ibRaiseHand2.setVisibility(View.GONE);
                    m_raiseHandLabel2.setVisibility(View.GONE);
                }
                else if(m_recordMenuItem.isVisible() == true && m_chatMenuItem.isVisible() == true)
                {
                    m_keypadMenuItem.setVisible(false);
                    m_ibKeypad2.setVisibility(View.GONE);
                    m_keypadLabel2.setVisibility(View.GONE);

                    m_bluetoothdMenuItem.setVisible(false);
                    m_ibBluetooth2.setVisibility(View.GONE);
                    m_bluetoothLabel2.setVisibility(View.GONE);

                    m_raiseHandMenuItem.setVisible(false);
                    m_ibRaiseHand2.setVisibility(View.GONE);
                    m_raiseHandLabel2.setVisibility(View.GONE);
                }
            }
            else{
                // Without VoIP, when record and chat are both visible, raise hand is hidden if
                // sharing is shown, or mute all otherwise. Any other mix shows raise hand in the
                // bar and removes its drawer entry.
                if(m_recordMenuItem.isVisible() == true && m_chatMenuItem.isVisible() == true)
                {
                    if(m_shareMenuItem.isVisible() == true)
                    {
                        m_raiseHandMenuItem.setVisible(false);
                        m_ibRaiseHand2.setVisibility(View.GONE);
                        m_raiseHandLabel2.setVisibility(View.GONE);
                    }
                    else{
                        m_muteAllMenuItem.setVisible(false);
                        m_ibMuteAll2.setVisibility(View.GONE);
                        m_muteAllLabel2.setVisibility(View.GONE);
                    }

                }
                else
                {
                    m_raiseHandMenuItem.setVisible(true);
                    m_ibRaiseHand2.setVisibility(View.VISIBLE);
                    m_raiseHandLabel2.setVisibility(View.VISIBLE);
                    if(mNavItems.contains(m_raiseHandItem))
                    {
                        mNavItems.remove(m_raiseHandItem);
                    }
                }
            }

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            Logger.defaultLogger.log(debugTag, "Phone is a --> {0} - {1}",manufacturer, model);
            // On this model, the first visible label in the order mute all, Bluetooth, keypad,
            // raise hand, speaker is cut to 100 px on one line with an ellipsis.
            if("SM-G960U".equals(model))
            {
                if(m_muteAllMenuItem.isVisible())
                {
                    m_muteAllLabel2.setWidth(100);
                    m_muteAllLabel2.setSingleLine(true);
                    m_muteAllLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
                else{
                    if(m_bluetoothdMenuItem.isVisible())
                    {
                        m_bluetoothLabel2.setWidth(100);
                        m_bluetoothLabel2.setSingleLine(true);
                        m_bluetoothLabel2.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    else if(m_keypadMenuItem.isVisible())
                    {
                        m_keypadLabel2.setWidth(100);
                        m_keypadLabel2.setSingleLine(true);
                        m_keypadLabel2.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    else if (m_raiseHandMenuItem.isVisible())
                    {
                        m_raiseHandLabel2.setWidth(100);
                        m_raiseHandLabel2.setSingleLine(true);
                        m_raiseHandLabel2.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    else if(m_speakerMenuItem.isVisible())
                    {
                        m_speakerLabel2.setWidth(100);
                        m_speakerLabel2.setSingleLine(true);
                        m_speakerLabel2.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            }

            // With the flags settled, the drawer is rebuilt so duplicates drop out, then the mute,
            // spacing, keypad and raise-hand views are redrawn.
            addDrawerItems();
            determineMuteAvailable();
            determineMuteState();
            setButtonSpacing();
            setKeypadState();
            determineRaiseHandState();

        }
        else // participant
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_participant, menu);
            // menu_participant is also read by position: mute, share, chat, speaker, raise hand,
            // keypad and Bluetooth, seven items.
            m_muteMenuItem = menu.getItem(0);
            m_shareMenuItem = menu.getItem(1);
            m_chatMenuItem = menu.getItem(2);
            m_speakerMenuItem = menu.getItem(3);
            m_raiseHandMenuItem = menu.getItem(4);
            m_keypadMenuItem = menu.getItem(5);
            m_bluetoothdMenuItem = menu.getItem(6);


            //MUTE ACTION ITEM
            m_ibMute2 = (ImageButton) findViewById(R.id.button_mute2);
            m_ibMute2.setOnClickListener(m_onMuteToggle);
            m_muteLabel2 = (TextView) findViewById(R.id.button_mute_label2);
            m_muteLabel2.setOnClickListener(m_onMuteToggle);
            m_progMute2 = (ProgressBar) findViewById(R.id.button_mute_progress2);

            RelativeLayout rlMute2 = (RelativeLayout) findViewById(R.id.button_mute_wrapper2);
            rlMute2.setOnClickListener(m_onMuteToggle);

            //SHARE ACTION ITEM
            if(MeetingControl.getInstance().getConference().getAppshareOnDemand() > 0)
            {
                m_ibShare2 = (ImageButton) findViewById(R.id.button_share2);
                m_ibShare2.setOnClickListener(m_onShareClick);
                m_progShare2 = (ProgressBar) findViewById(R.id.button_share_progress2);
                m_shareLabel2 = (TextView) findViewById(R.id.button_share_label2);
                m_shareLabel2.setOnClickListener(m_onShareClick);

                RelativeLayout rlShare2 = (RelativeLayout) findViewById(R.id.button_share_wrapper2);
                rlShare2.setOnClickListener(m_onShareClick);

                m_ibShare2.setVisibility(View.VISIBLE);
                m_shareLabel2.setVisibility(View.VISIBLE);

                setUIShareState(false);
            }
            else
            {
                // With sharing off, the share item also gets an action view before it is hidden.
                m_shareMenuItem.setActionView(R.layout.share_button);
                m_shareMenuItem.setVisible(false);
            }

            //CHAT ACTION ITEM
            if(!MeetingControl.getInstance().getChatManager().getSessionChatPermissionLevel().equals(ChatManager.ESessionChatPermissionLevel.None))
            {
                m_ibChat2 = (ImageButton) findViewById(R.id.button_chat2);
                m_ibChat2.setOnClickListener(m_onChatToggle);
                m_chatLabel2 = (TextView) findViewById(R.id.button_chat_label2);
                m_chatLabel2.setOnClickListener(m_onChatToggle);
                m_tvChatBadge2 = (TextView) findViewById(R.id.chat_badge_number_text2);
                m_rlChatBadgeContainer2 = (RelativeLayout) findViewById(R.id.chat_badge_number_container2);
                m_rlChatBadgeContainer2.setVisibility(View.INVISIBLE);

                m_ibChat2.setVisibility(View.VISIBLE);
                m_chatLabel2.setVisibility(View.VISIBLE);

                RelativeLayout rlChat2 = (RelativeLayout) findViewById(R.id.button_chat_wrapper2);
                rlChat2.setOnClickListener(m_onChatToggle);

                setChatBadge();
            }
            else
            {
                m_chatMenuItem.setActionView(R.layout.chat_button);
                m_chatMenuItem.setVisible(false);
            }

            //SPEAKER BUTTON
            m_ibSpeaker2 = (ImageButton) findViewById(R.id.button_speaker2);
            m_ibSpeaker2.setOnClickListener(m_onSpeakerToggle);
            m_progSpeaker2 = (ProgressBar) findViewById(R.id.button_speaker_progress2);
            m_speakerLabel2 = (TextView) findViewById(R.id.button_speaker_label2);
            m_ibSpeaker2.setOnClickListener(m_onSpeakerToggle);

            RelativeLayout rlSpeaker2 = (RelativeLayout) findViewById(R.id.button_speaker_wrapper2);
            rlSpeaker2.setOnClickListener(m_onSpeakerToggle);

            //RAISE HAND ITEM
            m_ibRaiseHand2 = (ImageButton) findViewById(R.id.raise_hand_button2);
            m_ibRaiseHand2.setOnClickListener(m_onRaiseHandListener);
            m_progRaiseHand2 = (ProgressBar) findViewById(R.id.button_raise_hand_progress2);
            m_raiseHandLabel2 = (TextView) findViewById(R.id.button_raise_hand_label2);
            m_raiseHandLabel2.setOnClickListener(m_onRaiseHandListener);

            RelativeLayout rlRaiseHand2 = (RelativeLayout) findViewById(R.id.button_raise_hand_wrapper2);
            rlRaiseHand2.setOnClickListener(m_onRaiseHandListener);

            m_ibRaiseHand2.setVisibility(View.VISIBLE);
            m_raiseHandLabel2.setVisibility(View.VISIBLE);

            // Keypad and Bluetooth are wired only during VoIP. Otherwise the keypad item is
            // hidden, and its views are looked up only to hide them.
            if(VoipManager.getInstance().isVoIPActive())
            {
                //KEYPAD ITEM
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setOnClickListener(m_onKeypadToggle);
                m_keypadLabel2 = (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setOnClickListener(m_onKeypadToggle);

                RelativeLayout rlKeypad2 = (RelativeLayout) findViewById(R.id.button_keypad_wrapper2);
                rlKeypad2.setOnClickListener(m_onKeypadToggle);

                setKeypadState();

                //BLUETOOTH ITEM
                m_ibBluetooth2 = (ImageButton) findViewById(R.id.button_bluetooth2);
                m_ibBluetooth2.setOnClickListener(m_onBluetoothToggle);
                m_bluetoothLabel2 = (TextView) findViewById(R.id.button_bluetooth_label2);
                m_bluetoothLabel2.setOnClickListener(m_onBluetoothToggle);

                RelativeLayout rlBluetooth2 = (RelativeLayout) findViewById(R.id.button_bluetooth_wrapper2);
                rlBluetooth2.setOnClickListener(m_onBluetoothToggle);

                m_ibBluetooth2.setVisibility(View.GONE);
                m_bluetoothLabel2.setVisibility(View.GONE);

                // The Bluetooth button appears only with a connected device, colored from the
                // routing state.
                if(VoipManager.getInstance().isBluetoothDeviceConnected() == true)
                {
                    m_ibBluetooth2.setVisibility(View.VISIBLE);
                    m_bluetoothLabel2.setVisibility(View.VISIBLE);
                    if(VoipManager.getInstance().getBluetoothState() == false)
                    {
                        m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth);
                        m_bluetoothLabel2.setTextColor(getResources().getColor(R.color.white));
                    }
                    else
                    {
                        m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
                        m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));
                    }

                }
            }
            else
            {
                m_keypadMenuItem.setVisible(false);
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setVisibility(View.GONE);
                m_keypadLabel2= (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setVisibility(View.GONE);
            }

            //HAMBURGER BUTTON - WAITING TAB
            m_waitingTab = (RelativeLayout) findViewById(R.id.button_hamburger_wrapper);
            // Participants rewire the hamburger buttons and hide both waiting badges.
            m_waitingTab.setOnClickListener(m_onWaitingRoomClick);
            m_waitingButton = (ImageButton) findViewById(R.id.button_hamburger);
            m_waitingButton.setOnClickListener(m_onWaitingRoomClick);
            m_rlWaitingBadgeContainer2 = (RelativeLayout) findViewById(R.id.wait_badge_number_container);
            m_rlWaitingBadgeContainer2.setVisibility(View.INVISIBLE);

            m_waitingTab2 = (RelativeLayout) findViewById(R.id.button_hamburger_wrapper2);
            m_waitingTab2.setOnClickListener(m_onWaitingRoomClick);
            m_waitingButton2 = (ImageButton) findViewById(R.id.button_hamburger2);
            m_waitingButton2.setOnClickListener(m_onWaitingRoomClick);
            m_rlWaitingBadgeContainer3 = (RelativeLayout) findViewById(R.id.wait_badge_number_container2);
            m_rlWaitingBadgeContainer3.setVisibility(View.INVISIBLE);

            // During VoIP, chat and share both shown leave no room for keypad or Bluetooth; share
            // alone adds the keypad; neither adds both. Other mixes keep the choices made above.
            if(m_chatMenuItem.isVisible() && m_shareMenuItem.isVisible() && VoipManager.getInstance().isVoIPActive() ==  true)
            {
                m_keypadMenuItem.setVisible(false);
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setVisibility(View.GONE);
                m_keypadLabel2= (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setVisibility(View.GONE);

                m_bluetoothdMenuItem.setVisible(false);
                m_ibBluetooth2.setVisibility(View.GONE);
                m_bluetoothLabel2.setVisibility(View.GONE);
            }
            else if(m_chatMenuItem.isVisible() == false && m_shareMenuItem.isVisible() && VoipManager.getInstance().isVoIPActive() ==  true)
            {
                m_keypadMenuItem.setVisible(true);
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setVisibility(View.VISIBLE);
                m_keypadLabel2= (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setVisibility(View.VISIBLE);

                m_bluetoothdMenuItem.setVisible(false);
                m_ibBluetooth2.setVisibility(View.GONE);
                m_bluetoothLabel2.setVisibility(View.GONE);
            }
            else if(m_chatMenuItem.isVisible() == false && m_shareMenuItem.isVisible() == false && VoipManager.getInstance().isVoIPActive() ==  true)
            {
                m_keypadMenuItem.setVisible(true);
                m_ibKeypad2 = (ImageButton) findViewById(R.id.button_keypad2);
                m_ibKeypad2.setVisibility(View.VISIBLE);
                m_keypadLabel2= (TextView) findViewById(R.id.button_keypad_label2);
                m_keypadLabel2.setVisibility(View.VISIBLE);

                m_bluetoothdMenuItem.setVisible(true);
                m_ibBluetooth2.setVisibility(View.VISIBLE);
                m_bluetoothLabel2.setVisibility(View.VISIBLE);
            }

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            Logger.defaultLogger.log(debugTag, "Phone is a --> {0} - {1}",manufacturer, model);
            // The same label truncation as for moderators, without the mute-all case.
            if("SM-G960U".equals(model))
            {
                if(m_bluetoothdMenuItem.isVisible())
                {
                    m_bluetoothLabel2.setWidth(100);
                    m_bluetoothLabel2.setSingleLine(true);
                    m_bluetoothLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
                else if(m_keypadMenuItem.isVisible())
                {
                    m_keypadLabel2.setWidth(100);
                    m_keypadLabel2.setSingleLine(true);
                    m_keypadLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
                else if (m_raiseHandMenuItem.isVisible())
                {
                    m_raiseHandLabel2.setWidth(100);
                    m_raiseHandLabel2.setSingleLine(true);
                    m_raiseHandLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
                else if(m_speakerMenuItem.isVisible())
                {
                    m_speakerLabel2.setWidth(100);
                    m_speakerLabel2.setSingleLine(true);
                    m_speakerLabel2.setEllipsize(TextUtils.TruncateAt.END);
                }
            }

            addDrawerItems();
            determineMuteAvailable();
            determineMuteState();
            setButtonSpacing();
            determineRaiseHandState();
        }

        // Kept so later code can reach the menu built for the current role.
        m_menu = menu;

        return false;
    }



	/**
	 * Colors the keypad button and label blue while the keypad drawer is open and white otherwise;
	 * both views must already have been looked up.
	 */
	public void setKeypadState()
	{
		if(m_keypadContainer != null && m_keypadContainer.isOpened())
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
	
	/**
	 * Sets the margins of the control-bar buttons from density, screen size and orientation;
	 * static, so rotation code can call it. The defaults are 40 px horizontal and 20 px vertical
	 * spacing.
	 */
	@SuppressWarnings("deprecation")
	public static void setButtonSpacing()
	{
		int space = 40;
		int yspace = 20;
		
		String size = BrandManager.getInstance().getSize();
		float density = AppClass.getInstance().getResources().getDisplayMetrics().density;
		// && binds tighter than ||, so this reads as mdpi, or hdpi with density at most 2.
		if("mdpi".equals(size) 
				|| "hdpi".equals(size) && density <= 2)
		{
			yspace = 40;
		}
		
		int orientation = AppClass.getInstance().getResources().getConfiguration().orientation;
		// In landscape the horizontal spacing stays 40, and a density of 2 or less removes the
		// vertical spacing; for example, density 2.0 gives yspace 0.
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
			// In portrait the vertical spacing is 10 and the horizontal spacing follows density:
			// 2.0 to below 2.7 gives 63, 2.7 to below 3.0 gives 61, and above 3 and below 5 gives
			// 75. Everything else, including exactly 3.0, gives 55. For example, density 2.625
			// gives 63.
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
		
		// The lock button is spaced only when the lock menu item exists and is visible.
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
			// Mute, the first button, keeps no left margin.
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
				// For participants, raise hand gets twice the right margin.
				margins.setMargins(space, 8, space * 2, 0);
				m_ibRaiseHand2.setLayoutParams(margins);
				m_ibRaiseHand2.requestLayout();
			}
		}
		
	}
	
	/**
	 * Record starts recording, or asks before stopping when already recording. Mute, chat and
	 * share only remember the selected item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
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
	 * Shows the loading state for a menu item. Record, lock, mute all, mute and speaker swap their
	 * control-bar button for its spinner and whiten the label. Any other non-null item, raise hand
	 * for example, gets the animated loading icon. Items are matched with equals against the
	 * stored fields, in that order.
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
	
	
	/**
	 * Drawer variant: the entry's icon view gets the loading animation. getView() is only set once
	 * DrawerListAdapter.getView has bound the entry.
	 */
	public void setModeratorItemLoadingState (final NavItem navItem) 
	{
		if(navItem != null)
		{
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

	/**
	 * Redraws the record button: loading while the state changes, a pulsing active icon with a red
	 * label while recording, and the plain icon with the animation stopped otherwise.
	 */
	protected void setUIRecordingState(MenuItem item)
	{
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

	/**
	 * Drawer variant for mute all: loading while the state changes. Otherwise icon and label show
	 * the next action, unmute all while muted and mute all otherwise, and the drawer closes.
	 */
	@SuppressWarnings("deprecation")
	protected void setUIMuteAllState(NavItem item)
	{
		if ( MeetingControl.getInstance().getConference().isMuteStateChanging() )
		{
			setModeratorItemLoadingState(item);
		}
		else // the mute/unmute all state.
		{
			// If the entry's icon resource is an animation it is stopped; the resource is loaded
			// afresh here.
			Drawable d = getResources().getDrawable(item.getIcon());
			if(d.getClass().equals(AnimationDrawable.class))
			{
				((AnimationDrawable)d).stop();
			}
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
			mDrawerLayout.closeDrawer(Gravity.LEFT);

		}
	}
	
	
	/**
	 * Control-bar variant: the mute-all button shows unmute all in blue while muted and mute all
	 * in white otherwise, hiding its spinner. Every call ends by rebuilding the drawer.
	 */
	protected void setUIMuteAllState(MenuItem item)
	{
		if ( MeetingControl.getInstance().getConference().isMuteStateChanging() )
		{
			setModeratorItemLoadingState(item);
		}
		else // the mute/unmute all state.
		{			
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
		// The drawer rebuild runs even while the state is changing.
		addDrawerItems();
	}
	
	
	/**
	 * Redraws the lock label, for moderators only. Both branches keep the lock button gone, switch
	 * the label between unlock in blue and lock in white, and hide the spinner; the drawer is then
	 * closed and rebuilt.
	 */
	protected void setUILockState(MenuItem item)
	{
		
		if( false == MeetingControl.getInstance().isModeratorMode())
			return;
		if( MeetingControl.getInstance().getConference().isLockStateChanging() )
		{
			setModeratorItemLoadingState(item);
		}
		else
		{			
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
		
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		addDrawerItems();
	}
	
	protected void setUIShareState(MenuItem item)
	{

		if(m_progShare2 != null && m_shareLabel2 != null )
		{
			
			if(! m_sharePopover.isOpened() )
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
	 * Colors the share button by whether the pager holds a share fragment; the argument does not
	 * affect the result.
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
	
	
	
	/**
	 * Opens details for the active meeting. A scheduled meeting, one with an event id above 0,
	 * goes to MeetingDetailsActivity with its instance id; others go to MeetingInfoActivity. The
	 * bill reference ids go along.
	 */
	public static void goToMeetingDetails(Activity activity)
	{

		Intent iMeetingDetails = new Intent(activity, MeetingDetailsActivity.class);
		iMeetingDetails.putExtra(MeetingDetailsFragment.FROM_ACTIVE_MEETING_INTENT_EXTRA, MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE);
		iMeetingDetails.putExtra("com.rendavo.android.mobileassistant.billrefid", billRefId);
		iMeetingDetails.putExtra("com.rendavo.android.mobileassistant.billrefid2", billRefId2);
		
		Meeting meeting = MeetingControl.getInstance().getMeeting();
		
		if(meeting.getEventID() > 0)
		{
			// setClass overrides the class given to the constructor.
			iMeetingDetails.setClass(activity, MeetingDetailsActivity.class); 
			iMeetingDetails.putExtra("com.rendavo.android.mobileassistant.instanceid", meeting.getInstance().getInstanceID());
		}
		else
		{
			iMeetingDetails.setClass(activity, MeetingInfoActivity.class);
		}
		
		// The active meeting is stored in UtilityManager before the screen starts.
		UtilityManager.getInstance().setActiveMeeting(MeetingControl.getInstance().getMeeting());
		
		activity.startActivity(iMeetingDetails);
	}

	/**
	 * Marks every chat message read; hideChatPopover calls it before recounting the badge.
	 */
	public static void resetChatReadState() {
		MeetingControl.getInstance().getChatManager().markAllMessagesRead();
	}
	
	/**
	 * Called when the activity handles a rotation itself. Landscape hides the action bar, shows
	 * the landscape copies of the hamburger, status and hang-up views, and posts m_rotate2.
	 * Portrait shows the action bar, hides those copies, posts m_rotate, and resizes the drawer,
	 * chat and keypad. Both orientations then redraw reconnect, mute, raise hand, spacing and chat
	 * state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "onConfigurationChanged");
		
		WindowManager wm = (WindowManager) AppClass.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		float dens=AppClass.getInstance().getResources().getDisplayMetrics().density;
		
		String size = BrandManager.getInstance().getSize();
		
		// Chat drawer height in portrait: 1000 on SDK 25 and later, 1325 for density above 2, 500
		// for hdpi below density 2, and 200 otherwise. For example, SDK 23 at density 3 gives
		// 1325.
		int iChatClient = 200;
		int apiLevel = android.os.Build.VERSION.SDK_INT;
		
		m_screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth()+75;
		
		if (apiLevel >= 25)
			iChatClient = 1000;
		else if (dens>2)
			iChatClient = 1325;
		else if("hdpi".equals(size) && dens<2)
			iChatClient = 500;
		
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The proximity sensor is off in landscape and turned back on in portrait.
			mSensorManager.unregisterListener(this, mSensor);
			
			m_actionBar.hide();
			m_toolbar.setVisibility(View.VISIBLE);
			
			// The landscape pass waits 500 ms for the new layout.
			m_handler.postDelayed(m_rotate2, 500);
			
			m_waitingTab2.setVisibility(View.VISIBLE);
			m_waitingButton2.setVisibility(View.VISIBLE);
			m_statusText2.setVisibility(View.VISIBLE);
			m_btHangUp2.setVisibility(View.VISIBLE);
			
			determineReconnectState();
			
			determineMuteAvailable();
			determineMuteState();
			determineRaiseHandState();
			
			setButtonSpacing();
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	        
			m_actionBar.show();
			
			m_waitingTab2.setVisibility(View.GONE);
			m_waitingButton2.setVisibility(View.GONE);
			m_statusText2.setVisibility(View.GONE);
			m_btHangUp2.setVisibility(View.GONE);
			 
			// The portrait pass runs after 50 ms.
			m_handler.postDelayed(m_rotate, 50);

	        // The drawer list's top and bottom margins follow the action-bar height; for example,
	        // 168 px gives 168 on top and 156 at the bottom.
	        int actionBarHeight = m_actionBar.getHeight();
		    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mDrawerList.getLayoutParams();
		    marginParams.setMargins(0, actionBarHeight, 0, actionBarHeight-12);
		    mDrawerList.setLayoutParams(marginParams);
		    mDrawerList.requestLayout();
		    
			RelativeLayout.LayoutParams layoutParams;
			
			// The chat wrapper gets the height chosen above, no margins, and bottom padding equal
			// to the action-bar height.
			layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					iChatClient);

			layoutParams.setMargins(0, 0, 0, 0);

			m_chatWrapper.setLayoutParams(layoutParams);
			
			m_chatWrapper.setPadding(20, 0, 20, actionBarHeight);
			
			// The keypad gets wrap-content size with a bottom margin of the action-bar height
			// minus 8, plus 40 px side margins on SDK 25 and later. hdpi below density 2 gets a
			// fixed 600 × 450 box instead.
			if(apiLevel >= 25){
				layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(40, 0, 40, m_actionBar.getHeight()-8);
				m_keypadWrapper.setLayoutParams(layoutParams);
				m_keypadWrapper.setPadding(55, 0, 55, 25);
			}else if("hdpi".equals(size) && dens<2){
				layoutParams = new RelativeLayout.LayoutParams(600,450);
				layoutParams.setMargins(0, 0, 0, 0);
				m_keypadWrapper.setLayoutParams(layoutParams);
				m_keypadWrapper.setPadding(55, 0, 55, 0);
			}else{
				layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, m_actionBar.getHeight()-8);
				m_keypadWrapper.setLayoutParams(layoutParams);
				m_keypadWrapper.setPadding(55, 0, 55, 25);
			}
			
			determineReconnectState();
			
			determineMuteAvailable();
			determineMuteState();
			determineRaiseHandState();
			
			setButtonSpacing();
			
			setChatBadge();
		}
		
		// Chat state is redrawn in both orientations.
		determineChatState();
	}
	
	/**
	 * Looks for a bonded device of the wearable-headset class while the headset profile is
	 * connected. The first match marks VoipManager's Bluetooth as connected and routed, turns the
	 * speaker off, refreshes availability, and returns.
	 */
	@SuppressLint("NewApi")
	public void checkConnectedDevices() {
		if(mBluetoothAdapter != null){
			final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			final int apiLevel = android.os.Build.VERSION.SDK_INT;
	        
			if (pairedDevices != null && pairedDevices.size()>0) {
				for(BluetoothDevice device : pairedDevices){
					if(device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
						if(apiLevel >= 14){
							if(mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED){
								Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "ConfigureAudioRouting BT headset detected");
								VoipManager.getInstance().setIsBluetoothDeviceConnected(true);
								VoipManager.getInstance().setBluetoothState(true);
								VoipManager.getInstance().setSpeakerPhoneState(false);
								if(apiLevel<14  && m_audioManager.isBluetoothScoOn()){
									VoipManager.getInstance().setBluetoothState(true);
									VoipManager.getInstance().setSpeakerPhoneState(false);
								}
								determineBluetoothAvailable();
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		try{
			// Each event fetches AudioManager again before reading the audio routes.
			m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}catch(Exception ex){
		}
		
		boolean isSpeakerOn = m_audioManager.isSpeakerphoneOn();
		boolean isWiredHeadsetOn = m_audioManager.isWiredHeadsetOn();
		boolean isBluetoothHeadsetOn = m_audioManager.isBluetoothScoOn();
		// The earpiece counts as active only when speaker, wired headset and SCO are all off and
		// either the audio mode is in-call or a VoIP call is running. For example, with the
		// speaker on, every reading goes to the bright-screen branch.
		boolean isEarpieceOn = (m_audioManager.getMode() == AudioManager.MODE_IN_CALL);
		boolean proximity = VoipManager.getInstance().isVoIPActive();
		
		if(isSpeakerOn || isWiredHeadsetOn || isBluetoothHeadsetOn){
			isEarpieceOn = false;
		}else{
			if(isEarpieceOn || proximity){
				isEarpieceOn = true;
			}
		}
		// A reading below 5 with the earpiece active blanks the screen and ignores touches; any
		// other reading restores brightness and touch.
		if (event.values[0] < 5 && isEarpieceOn) {   
			
	        WindowManager.LayoutParams params = getWindow().getAttributes();  
	        // Zero brightness together with these flags keeps a cheek against the screen from
	        // pressing buttons.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	        params.screenBrightness = 0.0f;  
	        getWindow().setAttributes(params);
	        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileMeet:wakelock");
			wl.acquire();
			wl.release();
	        
        } 
        else {
        	PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        	// bright screen wake lock that also wakes the screen up
        	PowerManager.WakeLock wl = pm.newWakeLock(268435466, "MobileMeet:wakelock");
			wl.acquire();
			wl.release();        	
        	
			WindowManager.LayoutParams params = getWindow().getAttributes();  
		    // Clearing the flags and setting BRIGHTNESS_OVERRIDE_NONE hands brightness back to the
		    // system.
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;  
	        getWindow().setAttributes(params);
        }

	}

	/**
	 * Styles each tab view with the selection background, the tab height and margins: the first
	 * tab has margins on both sides, the others only on the right.
	 */
	private void formatTabs() {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			m_actionBar.hide();

		// With no tabs there is nothing to style.
		int nTabs = m_tabWidget.getTabCount();

		if (nTabs > 0)
		for (int i = 0; i < nTabs; i++) {
			View tabView = m_tabWidget.getChildTabViewAt(i);

			tabView.setBackgroundResource(R.drawable.tabs_selection_left);
			
			tabView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.tab_height);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tabView.getLayoutParams();
			int margin = (int) getResources().getDimension(R.dimen.tab_margin);
			
			if (i==0)
				params.setMargins(margin, 0, margin, 0);
			else
				params.setMargins(0, 0, margin, 0);

		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// VoIP broadcasts are watched only between onStart and onStop.
		registerForVoipNotifications();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		unregisterForVoipNotifications();
	}

	/**
	 * The SCO and network receivers live on the application context, so they are removed here
	 * rather than in onPause.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterScoListener();
		} catch (IllegalArgumentException e) {
			// not registered
		}
		unregisterForNetworkNotifications();
		super.onDestroy();
	}

	/*
	 * {@see android.support.v4.app.FragmentActivity}
	 */
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Runs after onCreate, so the pager fragment exists when the share state is read.
		ScreenSlidePagerFragment.determineAppShareState();
	}
	
	/*
	 * {@see android.support.v4.app.FragmentActivity}
	 */
	@Override
	public void onResume() {
		// Re-registers the local receivers removed in onPause, then refreshes tabs, controls and
		// chat from the current state before starting the status adapter.
		super.onResume();
		
		registerForConferenceEndNotification();
		registerForUserRoomNotification();
		registerForChatNotifications();
		registerForNotifications();
		
		// Order matters: waiting tab and badges first, then the room-to-tab check, then the
		// moderator tab choice, then styling.
		checkConferenceState();

		determineActiveUserGroup();
		determineActiveTab();

		formatTabs();

		determineMuteState();
		determineChatState();
		determineRaiseHandState();
		
		determineMuteAvailable();
		determineBluetoothAvailable();
	    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		checkIfConferenceEnded();

		switchBackground();

		m_statusBarAdapter.start(this);
		
		if(m_recordMenuItem != null)
			setUIRecordingState(m_recordMenuItem);
		
		Logger.defaultLogger.log(debugTag, "onResume m_chatContainer.isOpened() --> " + m_chatContainer.isOpened());
		
		if(m_chatContainer.isOpened()){
			Logger.defaultLogger.log(debugTag, "onResume closing chat popover");
			m_chatContainer.close();
		}else{
			determineChatState();
		}
		
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		
	    if(android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
	    {    	
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	    	Logger.defaultLogger.log(debugTag, "onResume rotation off");
	    }
	    else
	    { 
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    	Logger.defaultLogger.log(debugTag, "onResume rotation on");
	    }
	    
	    m_llReconnectLayout.setY(-300);
	    
	    determineReconnectState();
	}

	public void switchBackground() {
		Drawable bgDrawable;
		Resources res = getResources();
		int selectedColor = BrandManager.getInstance().getBackgroundColor();

		bgDrawable = res.getDrawable(R.drawable.homescreen_tile);
		CoordinatorLayout cl = (CoordinatorLayout) findViewById(R.id.meeting_control_tab_host);
		bgDrawable.setColorFilter(selectedColor, PorterDuff.Mode.DST_ATOP);
		cl.setBackground(bgDrawable);
		
		mDrawerList.setBackground(bgDrawable);
	}

	/*
	 * {@see android.support.v4.app.FragmentActivity}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterForUserRoomNotification();
		unregisterForConferenceEndNotification();
		unregisterForChatNotifications();
		unregisterForNotifications();
		m_statusBarAdapter.stop(this);

		m_handler.removeCallbacks(m_subRoomChecker);

		if(mSensorManager != null)
            mSensorManager.unregisterListener(this, mSensor);
		
		if(!((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()){
			Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "Screen Locked");
		}else{
			Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "Screen Unlocked");
		}
	}

	private void showOrHideMuteButton() {
		if (! MeetingControl.getInstance().getConference().isMohMuteDisabled()) {
			m_muteMenuItem.getActionView().setVisibility(View.VISIBLE);
		} else {
			m_muteMenuItem.getActionView().setVisibility(View.INVISIBLE);
		}
	}

	private void determineBluetoothAvailable() {
		invalidateOptionsMenu();
		
		if (m_bluetoothdMenuItem != null && m_bluetoothdMenuItem.isVisible()) {
			if (mNavItems.contains(m_bluetoothItem))
				mNavItems.remove(m_bluetoothItem);
			
			if (VoipManager.getInstance().isBluetoothDeviceConnected() && m_ibBluetooth2 != null && m_bluetoothLabel2 != null) {
				if (!VoipManager.getInstance().getBluetoothState()) {
					m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth);
					m_bluetoothLabel2.setTextColor(getResources().getColor(R.color.white));
				} else {
					m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
					m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));
				}
			}
			
			addDrawerItems();
		}
	}
    
    public static void setChatBadge() {
		Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "determineChatState");
    	
		if(m_chatMenuItem != null && m_ibChat2 != null && m_chatLabel2 != null){

			List<String> modList = null;
			ConferenceRoom room = MeetingControl.getInstance().getParticipantManager().getModeratorRoom();
			if(room != null){
				try{
					modList = room.getAllMemberIds();
				
				}catch(NullPointerException e){
					Logger.defaultLogger.logThrown(e);
				}
			}
	   		
			if (modList!=null && modList.isEmpty()) {
				m_ibChat2.setEnabled(false);
				m_ibChat2.setColorFilter(AppClass.getContext().getResources().getColor(R.color.default_background));
				m_chatLabel2.setTextColor(AppClass.getContext().getResources().getColor(R.color.default_background));
			} else {
				m_ibChat2.setEnabled(true);
				m_ibChat2.setColorFilter(AppClass.getContext().getResources().getColor(R.color.white));
				m_chatLabel2.setTextColor(AppClass.getContext().getResources().getColor(R.color.white));
			}
			
			m_chatAdapter.notifyDataSetChanged();
			
			ChatManager chatManager = MeetingControl.getInstance().getChatManager();
			
			if (chatManager.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None) {
				
				if (chatManager.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None && m_showChat == true){
					hideChatPopover();
					m_chatContainer.setVisibility(View.GONE);				
				}
				if (m_ibChat2 != null)
					m_ibChat2.setVisibility(View.GONE);
				
			} else {
				if (m_ibChat2 != null && AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					m_ibChat2.setVisibility(View.VISIBLE);

				// determine the number of unread messages
				int numberOfUnreadMessages = 0;
				List<ConferenceRoom> allRooms = MeetingControl.getInstance().getChatManager()
						.filterOnlyRoomsWithMessages(MeetingControl.getInstance()
								.getParticipantManager().getAllRoomsContainingMe());

				if (allRooms != null && !allRooms.isEmpty()) {
					numberOfUnreadMessages = chatManager
							.countUnreadMessages(allRooms);
				}

				// if # of unread messages is greater than zero show badge
				if (numberOfUnreadMessages > 0) {
					m_rlChatBadgeContainer2.setVisibility(View.VISIBLE);
					m_tvChatBadge2.setText(Integer.toString(numberOfUnreadMessages));
				}
			}
		}
    }

    private static void determineChatState() {
        Logger.defaultLogger.log(debugTag, "determineChatState");

        DisplayMetrics metrics = AppClass.getInstance().getResources().getDisplayMetrics();
        final float heightPixels = metrics.heightPixels;
        if (m_chatMenuItem == null || m_ibChat2 == null || m_chatLabel2 == null) {
            return;
        }

        //update chat adapter
        m_chatAdapter.notifyDataSetChanged();


        ChatManager chatManager = MeetingControl.getInstance().getChatManager();

        if (chatManager.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None) {

            if (chatManager.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None && m_showChat) {
                hideChatPopover();
                m_chatContainer.setVisibility(View.GONE);
            }
            if (m_ibChat2 != null) {
                m_ibChat2.setVisibility(View.GONE);
            }
        } else {
            if (m_ibChat2 != null) {

                m_ibChat2.setVisibility(View.VISIBLE);
            }
        }

        int unreadCount = 0;

        List<ConferenceRoom> rooms = MeetingControl.getInstance().getChatManager().filterOnlyRoomsWithMessages(MeetingControl.getInstance().getParticipantManager().getAllRoomsContainingMe());
        if (rooms != null && !rooms.isEmpty()) {
            unreadCount = chatManager.countUnreadMessages(rooms);
        }

        if (unreadCount > 0) {

            int currentorientation = AppClass.getInstance().getResources().getConfiguration().orientation;

            if (currentorientation == Configuration.ORIENTATION_PORTRAIT) {

                // The hide, animate and restore sequence runs only while m_actionBar.isShowing() is false.
                // Otherwise the badge is just updated in place (see the else branch below).
                if (!m_actionBar.isShowing()) {
                    m_actionBar.setBackgroundDrawable(new ColorDrawable(AppClass.getContext().getResources().getColor(android.R.color.transparent)));
                    m_actionBar.setStackedBackgroundDrawable(new ColorDrawable(AppClass.getContext().getResources().getColor(android.R.color.transparent)));


                    if (m_ibChat2 != null && m_rlChatBadgeContainer2 != null && m_tvChatBadge2 != null) {

                        m_ibChat2.setVisibility(View.VISIBLE);
                        m_rlChatBadgeContainer2.setVisibility(View.VISIBLE);
                        m_tvChatBadge2.setText(Integer.toString(unreadCount));

                        if (bounce != null) {
                            bounce = AnimationUtils.loadAnimation(AppClass.getContext(), R.anim.bounce);
                            m_rlChatBadgeContainer2.setAnimation(bounce);
                            m_rlChatBadgeContainer2.startAnimation(bounce);
                        }
                    }

                    if (m_speakerMenuItem.getActionView() != null && m_keypadMenuItem.getActionView() != null && m_muteMenuItem.getActionView() != null && m_bluetoothdMenuItem.getActionView() != null) {
                        m_muteMenuItem.getActionView().setVisibility(View.INVISIBLE);
                        m_speakerMenuItem.getActionView().setVisibility(View.INVISIBLE);
                        m_keypadMenuItem.getActionView().setVisibility(View.INVISIBLE);

                        if (VoipManager.getInstance().isBluetoothDeviceConnected()) {
                            m_bluetoothdMenuItem.getActionView().setVisibility(View.INVISIBLE);
                        }
                        m_btHangUpNew.setVisibility(View.INVISIBLE);
                        m_waitingTab.setVisibility(View.INVISIBLE);
                        m_statusText.setVisibility(View.INVISIBLE);

                        if (MeetingControl.getInstance().isModeratorMode()) {
                            if (m_muteAllMenuItem.getActionView() != null && m_recordMenuItem.getActionView() != null && m_lockMenuItem.getActionView() != null) {

                                m_muteAllMenuItem.getActionView().setVisibility(View.INVISIBLE);
                                m_recordMenuItem.getActionView().setVisibility(View.INVISIBLE);
                                m_lockMenuItem.getActionView().setVisibility(View.INVISIBLE);
                            }
                        }
                    }


                    m_handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            int currentorientation = AppClass.getInstance().getResources().getConfiguration().orientation;

                            if (currentorientation == Configuration.ORIENTATION_PORTRAIT) {
                                m_actionBar.show();
                            }


                        }
                    }, 500);

                    m_handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            m_actionBar.hide();
                            m_handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    if (m_speakerMenuItem.getActionView() != null && m_keypadMenuItem.getActionView() != null && m_muteMenuItem.getActionView() != null && m_bluetoothdMenuItem.getActionView() != null) {
                                        m_muteMenuItem.getActionView().setVisibility(View.VISIBLE);
                                        m_speakerMenuItem.getActionView().setVisibility(View.VISIBLE);
                                        m_keypadMenuItem.getActionView().setVisibility(View.VISIBLE);

                                        if (VoipManager.getInstance().isBluetoothDeviceConnected()) {
                                            m_bluetoothdMenuItem.getActionView().setVisibility(View.VISIBLE);
                                        }

                                        m_btHangUpNew.setVisibility(View.VISIBLE);
                                        m_waitingTab.setVisibility(View.VISIBLE);
                                        m_statusText.setVisibility(View.VISIBLE);


                                        if (MeetingControl.getInstance().isModeratorMode()) {
                                            if (m_muteAllMenuItem.getActionView() != null && m_recordMenuItem.getActionView() != null && m_lockMenuItem.getActionView() != null) {

                                                m_muteAllMenuItem.getActionView().setVisibility(View.VISIBLE);
                                                m_recordMenuItem.getActionView().setVisibility(View.VISIBLE);
                                                m_lockMenuItem.getActionView().setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }

                                    m_actionBar.setBackgroundDrawable(new ColorDrawable(AppClass.getContext().getResources().getColor(R.color.default_button_dark)));
                                    m_actionBar.setStackedBackgroundDrawable(new ColorDrawable(AppClass.getContext().getResources().getColor(R.color.default_button_dark)));
                                    setChatBadge();

                                }
                            }, 400);

                            setChatBadge();
                        }
                    }, 1000);
                } else if (m_ibChat2 != null && m_rlChatBadgeContainer2 != null && m_tvChatBadge2 != null) {

                    m_ibChat2.setVisibility(View.VISIBLE);
                    m_rlChatBadgeContainer2.setVisibility(View.VISIBLE);
                    m_tvChatBadge2.setText(Integer.toString(unreadCount));

                    if (bounce != null) {
                        bounce = AnimationUtils.loadAnimation(AppClass.getContext(), R.anim.bounce);
                        m_rlChatBadgeContainer2.setAnimation(bounce);
                        m_rlChatBadgeContainer2.startAnimation(bounce);
                    }

                }
            } else if (currentorientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (m_rlChatBadgeContainer2 != null && m_tvChatBadge2 != null) {
                    m_rlChatBadgeContainer2.setVisibility(View.VISIBLE);
                    m_tvChatBadge2.setText(Integer.toString(unreadCount));

                    if (bounce != null) {
                        bounce = AnimationUtils.loadAnimation(AppClass.getContext(), R.anim.bounce);
                        m_rlChatBadgeContainer2.setAnimation(bounce);
                        m_rlChatBadgeContainer2.startAnimation(bounce);
                    }
                }

                if (m_ibBluetooth2 != null && m_ibKeypad2 != null && m_ibMute2 != null && m_ibSpeaker2 != null) {

                    m_ibMute2.setVisibility(View.INVISIBLE);
                    m_muteLabel2.setVisibility(View.INVISIBLE);
                    m_ibSpeaker2.setVisibility(View.INVISIBLE);
                    m_speakerLabel2.setVisibility(View.INVISIBLE);
                    m_ibKeypad2.setVisibility(View.INVISIBLE);
                    m_keypadLabel2.setVisibility(View.INVISIBLE);
                    if (m_ibShare2 != null && m_shareLabel2 != null) {
                        m_ibShare2.setVisibility(View.INVISIBLE);
                        m_shareLabel2.setVisibility(View.INVISIBLE);
                    }

                    if (VoipManager.getInstance().isBluetoothDeviceConnected()) {
                        m_ibBluetooth2.setVisibility(View.INVISIBLE);
                    }

                    m_btHangUp2.setVisibility(View.INVISIBLE);
                    m_waitingTab2.setVisibility(View.INVISIBLE);
                    m_statusText2.setVisibility(View.INVISIBLE);

                    if (MeetingControl.getInstance().isModeratorMode()) {
                        if (m_ibMuteAll2 != null && m_ibRecord2 != null && m_ibLock2 != null) {

                            m_ibMuteAll2.setVisibility(View.INVISIBLE);
                            m_muteAllLabel2.setVisibility(View.INVISIBLE);
                            m_ibRecord2.setVisibility(View.INVISIBLE);
                            m_recordLabel2.setVisibility(View.INVISIBLE);
                            m_ibLock2.setVisibility(View.INVISIBLE);
                            m_lockLabel2.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                m_toolbar.setBackgroundColor(AppClass.getContext().getResources().getColor(android.R.color.transparent));

                int Y = m_toolbar.getHeight();
                ObjectAnimator.ofFloat(m_toolbar, "y", (heightPixels - Y * (float) 1.5)).start();

                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator.ofFloat(m_toolbar, "y", (heightPixels)).start();

                        m_handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (m_ibRecord2 != null && m_ibBluetooth2 != null && m_ibKeypad2 != null && m_ibMute2 != null && m_ibSpeaker2 != null) {

                                    m_ibMute2.setVisibility(View.VISIBLE);
                                    m_muteLabel2.setVisibility(View.VISIBLE);
                                    m_ibSpeaker2.setVisibility(View.VISIBLE);
                                    m_speakerLabel2.setVisibility(View.VISIBLE);
                                    m_ibKeypad2.setVisibility(View.VISIBLE);
                                    m_keypadLabel2.setVisibility(View.VISIBLE);

                                    if (VoipManager.getInstance().isBluetoothDeviceConnected()) {
                                        m_ibBluetooth2.setVisibility(View.VISIBLE);
                                    }

                                    m_btHangUp2.setVisibility(View.VISIBLE);
                                    m_waitingTab2.setVisibility(View.VISIBLE);
                                    m_statusText2.setVisibility(View.VISIBLE);
                                    if (m_ibShare2 != null && m_shareLabel2 != null) {
                                        m_ibShare2.setVisibility(View.VISIBLE);
                                        m_shareLabel2.setVisibility(View.VISIBLE);
                                    }

                                    if (MeetingControl.getInstance().isModeratorMode()) {
                                        m_ibRecord2.setVisibility(View.VISIBLE);
                                        m_recordLabel2.setVisibility(View.VISIBLE);
                                    }
                                }
                                m_toolbar.setBackgroundColor(Color.parseColor("#D9000000"));
                            }
                        }, 300);

                        setChatBadge();
                    }

                }, 1000);

                setChatBadge();
            }


        } else {
            m_rlChatBadgeContainer2.setVisibility(View.GONE);

            if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                m_actionBar.show();
            }
        }

        if (m_chatContainer.isOpened()) {
            Logger.defaultLogger.log(debugTag, "determineChatState --> open");
            if (m_ibChat2 != null && m_chatLabel2 != null) {
                m_ibChat2.setColorFilter(Color.parseColor("#227DCD"));
                m_chatLabel2.setTextColor(Color.parseColor("#227DCD"));
            }

        } else {
            Logger.defaultLogger.log(debugTag, "determineChatState --> closed");
            if (m_ibChat2 != null && m_chatLabel2 != null) {
                m_ibChat2.setColorFilter(null);
                m_chatLabel2.setTextColor(AppClass.getContext().getResources().getColor(R.color.white));
            }
        }
    }

    private void determineMuteState() {
        ConferenceParticipant partLocal = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
        if (partLocal != null) {

            boolean isMuted = partLocal.getIsMuted();
            ConferenceParticipant.ConnectionType connectionType = partLocal.getConnectionType();


            if (m_ibMute2 == null || m_muteLabel2 == null || m_progMute2 == null)
                return;

            m_progMute2.setVisibility(View.INVISIBLE);
            m_ibMute2.setVisibility(View.VISIBLE);

            if (connectionType == ConferenceParticipant.ConnectionType.None ||
                    connectionType == ConferenceParticipant.ConnectionType.Web) {
                m_ibMute2.setColorFilter(getResources().getColor(R.color.default_background));
                m_muteLabel2.setTextColor(getResources().getColor(R.color.default_background));
                return;
            }

            if (isMuted) {
                m_ibMute2.setColorFilter(Color.parseColor("#227DCD"));
                m_muteLabel2.setTextColor(Color.parseColor("#227DCD"));
            } else {
                m_ibMute2.setColorFilter(null);
                m_muteLabel2.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    private void determineRaiseHandState() {
        ConferenceParticipant partLocal = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

        if (m_ibRaiseHand2 == null || m_raiseHandLabel2 == null)
            return;

        if (partLocal != null && partLocal.hasRaisedHand()) {
            m_ibRaiseHand2.setColorFilter(Color.parseColor("#227DCD"));
            m_raiseHandLabel2.setTextColor(Color.parseColor("#227DCD"));
            m_raiseHandLabel2.setText(R.string.meeting_lower_hand);
        } else {
            m_ibRaiseHand2.setColorFilter(null);
            m_raiseHandLabel2.setTextColor(getResources().getColor(R.color.white));
            m_raiseHandLabel2.setText(R.string.meeting_raise_hand);
        }
    }

    @TargetApi(23)
    private void determineMuteAvailable() {

        // can't change mute state if no audio yet
        ConferenceParticipant partLocal = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
        Boolean MOHmuteDisabled = MeetingControl.getInstance().getConference().isMohMuteDisabled();

        if (partLocal == null || m_ibMute2 == null || m_muteLabel2 == null || m_ibRecord2 == null || m_recordLabel2 == null || m_progRecord2 == null)
            return;

        ConferenceParticipant.ConnectionType connectionType = partLocal.getConnectionType();

        // 0 when the phone state may be read and no phone call is in progress, 1 otherwise
        int phoneCallState = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ((TelephonyManager) AppClass.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE ? 0 : 1;

        boolean VoIPcallNotActive = VoipManager.getInstance().isVoIPActive();

        if (MOHmuteDisabled || (connectionType != ConferenceParticipant.ConnectionType.Audio && connectionType != ConferenceParticipant.ConnectionType.Both)) {

            m_ibMute2.setColorFilter(getResources().getColor(R.color.default_background));
            m_ibMute2.setClickable(false);

            m_ibSpeaker2.setColorFilter(getResources().getColor(R.color.default_background));
            m_ibSpeaker2.setClickable(false);

            m_muteLabel2.setTextColor(getResources().getColor(R.color.default_background));
            m_speakerLabel2.setTextColor(getResources().getColor(R.color.default_background));
            m_ibRecord2.setVisibility(View.GONE);
            m_recordLabel2.setVisibility(View.GONE);
            m_progRecord2.setVisibility(View.GONE);
            m_recordMenuItem.setVisible(false);

        } else {

            m_ibMute2.setColorFilter(null);
            m_muteLabel2.setTextColor(getResources().getColor(R.color.white));
            m_ibMute2.setClickable(true);

            m_ibRecord2.setColorFilter(null);
            m_recordLabel2.setTextColor(getResources().getColor(R.color.white));
            m_ibRecord2.setClickable(true);

            if ((!VoIPcallNotActive && (VoIPcallNotActive || phoneCallState == 0))) {
                m_ibSpeaker2.setColorFilter(getResources().getColor(R.color.default_background));
                m_ibSpeaker2.setClickable(false);
                m_speakerLabel2.setTextColor(getResources().getColor(R.color.default_background));
                m_ibRecord2.setColorFilter(getResources().getColor(R.color.default_background));
                m_ibRecord2.setVisibility(View.GONE);
                m_recordLabel2.setVisibility(View.GONE);
                m_recordMenuItem.setVisible(false);
                m_progRecord2.setVisibility(View.GONE);
            } else {
                if (m_audioManager.isSpeakerphoneOn()) {
                    m_ibSpeaker2.setColorFilter(Color.parseColor("#227DCD"));
                    m_speakerLabel2.setTextColor(Color.parseColor("#227DCD"));
                } else {
                    m_ibSpeaker2.setColorFilter(null);
                    m_speakerLabel2.setTextColor(getResources().getColor(R.color.white));
                }
                m_ibSpeaker2.setClickable(true);
            }
        }

    }

    // Check if the conference is still active
    private void checkIfConferenceEnded() {
        boolean activeMeeting = MeetingControl.getInstance().hasActiveMeeting();
        boolean activeCommunication = MeetingControl.getInstance().isCommunicationActive(null);

        Logger.defaultLogger.log(debugTag, "checking if conference is still alive {0} {1}", Boolean.toString(activeMeeting), Boolean.toString(activeCommunication));

        if (!activeMeeting || !activeCommunication) {
            // Unregister and show the conference end popup
            unregisterForConferenceEndNotification();
            showConferenceEndPopup("none");
        }
    }

    private void registerForNotifications() {
        unregisterForNotifications();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
        filter.addAction("com.rendavo.android.mobileassistant.user_audio_dropped");
        filter.addAction("com.rendavo.android.mobileassistant.user_audio_rejoined");
        filter.addAction("com.rendavo.android.mobileassistant.atlas_restart");
        filter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
        filter.addAction("com.rendavo.android.mobileassistant.recording_state_change_failed");
        filter.addAction("com.rendavo.android.mobileassistant.mute_state_change_succeeded");
        filter.addAction("com.rendavo.android.mobileassistant.mute_state_change_failed");
        filter.addAction("com.rendavo.android.mobileassistant.lock_state_change_succeeded");
        filter.addAction("com.rendavo.android.mobileassistant.lock_state_change_failed");
        filter.addAction("session.request_client_answer.result");
        filter.addAction("session.request_client_answer");
        filter.addAction("com.rendavo.android.mobileassistant.user_joined_comod_room");
        filter.addAction("com.rendavo.android.mobileassistant.user_removed_from_comod_room");
        filter.addAction("com.rendavo.android.voipclient.callback_on_bt_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onConferenceStateChanged, filter);
    }

    private void unregisterForNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onConferenceStateChanged);
    }

    private void registerForVoipNotifications() {
        unregisterForVoipNotifications();
        IntentFilter filter = new IntentFilter();
        VoipManager.registerForVoipNotifications(filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onVoipStateChanged, filter);
    }

    private void unregisterForVoipNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onVoipStateChanged);
    }

    private void registerForConferenceEndNotification() {
        unregisterForConferenceEndNotification();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_conferenceEndListener, filter);
    }

    private void unregisterForConferenceEndNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_conferenceEndListener);
    }

    private void registerForChatNotifications() {
        unregisterForChatNotifications();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.chat_changed");
        filter.addAction("com.rendavo.android.mobileassistant.chat_notification_changed");
        filter.addAction("com.rendavo.android.mobileassistant.room_chat_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_chatListener, filter);
    }

    private void unregisterForChatNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_chatListener);
    }

    private void registerForUserRoomNotification() {
        unregisterForUserRoomNotification();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.user_joined_main_room");
        filter.addAction("com.rendavo.android.mobileassistant.user_joined_waiting_room");
        filter.addAction("com.rendavo.android.mobileassistant.user_joined_sub_room");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_userRoomListener, filter);
    }

    private void unregisterForUserRoomNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_userRoomListener);
    }

    private void registerForNetworkNotifications() {
        unregisterForNetworkNotifications();
        networkStateReceiver = new NetworkStateReceiver(AppClass.getContext());
        networkStateReceiver.addListener(this);
        AppClass.getContext()
                .registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private void unregisterForNetworkNotifications() {
        if (networkStateReceiver != null) {
            try {
                AppClass.getContext().unregisterReceiver(networkStateReceiver);
                networkStateReceiver = null;
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
    }

    @TargetApi(23)
    public void determineReconnectState() { // slides the reconnect banner into view or hides it above the screen
        ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager()
                .getLocalParticipant();
        ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
        boolean onPhoneCall = false;
        if (checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
            // off hook or ringing
            onPhoneCall = telephonyManager.getCallState() == 2 || telephonyManager.getCallState() == 1;
        }
        boolean voipActive = VoipManager.getInstance().isVoipStarting() || VoipManager.getInstance().isVoIPActive();
        int sdkVersion = Build.VERSION.SDK_INT;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) AppClass.getContext().getSystemService("connectivity"))
                .getActiveNetworkInfo();
        float density = AppClass.getInstance().getResources().getDisplayMetrics().density;
        float bannerY;
        if (m_actionBar != null && m_actionBar.getHeight() > 0 || sdkVersion >= 25 || density == 3.0F) {
            bannerY = 0.0F;
        } else if (density <= 2.0F) {
            bannerY = 100.0F;
        } else {
            bannerY = 200.0F;
        }
        if ((getResources().getConfiguration().orientation != 1 || bannerY == m_actionBar.getHeight())
                && getResources().getConfiguration().orientation == 2) {
            bannerY = 0.0F;
        }
        if (m_voipError) {
            ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
        } else if (autoReconnectView.isShown()) {
            m_llReconnectLayout.setY(-300.0F);
        } else if (localParticipant != null && localParticipant.isSynced() && (onPhoneCall || voipActive)) {
            m_llReconnectLayout.setY(-300.0F);
        } else if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (m_intent != null
                    && m_intent.getAction().equals("com.rendavo.android.mobileassistant.user_audio_dropped")
                    && (!onPhoneCall || !voipActive)) {
                ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
            } else if (voipActive) {
                m_llReconnectLayout.setY(-300.0F);
            } else if (localParticipant != null && localParticipant.hasAudioDropped() && (!onPhoneCall || !voipActive)) {
                ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
            } else if (localParticipant != null && waitingRoom != null && waitingRoom.hasMember(localParticipant)) {
                m_llReconnectLayout.setY(-300.0F);
            } else if (localParticipant != null && localParticipant.getIsWebOnly()) {
                ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
            } else if (localParticipant == null) {
                ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
            } else {
                m_llReconnectLayout.setY(-300.0F);
            }
        } else {
            ObjectAnimator.ofFloat(m_llReconnectLayout, "y", bannerY).start();
        }
        addDrawerItems();
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() { // back only closes the chat popover
        if (m_chatActive) {
            hideChatPopover();
        }
    }

    private void determineActiveUserGroup() {  // switches tabs to match the room the local participant is in
        Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "determineActiveUserGroup -start");
        ConferenceParticipant localParticipant = MeetingControl.getInstance()
                .getParticipantManager().getLocalParticipant();
        ConferenceRoom mainRoom = MeetingControl.getInstance().getParticipantManager().getMainRoom();
        ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager()
                .getWaitingRoom();
        String tabTag = null;
        if (m_tabHost != null) {
            if (m_tabHost.getCurrentTabTag() != null) {
                tabTag = m_tabHost.getCurrentTabTag();
            }
        }
        Logger.defaultLogger.log(debugTag,
                "determineActiveUserGroup -m_reconnecting --> {0}", m_reconnecting);
        if (m_reconnecting == true) {
            m_reconnecting = false;
            enterMainRoomTab();
            Logger.defaultLogger.log(debugTag, "enterMainRoomTab");
        } else if (tabTag != null && tabTag.equals("participants")) {
            if (waitingRoom != null && waitingRoom.hasMember(localParticipant)) {
                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag,
                        "current tab participants --> enterParticipantWaitingRoomTab");
                enterParticipantWaitingRoomTab(MeetingControl.getInstance().getConference()
                        .isMusicOnHoldEnabled() ? 2 : 1);
            } else {
                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag,
                        "current tab participants --> enterParticipantWaitingRoomTab failed");
                if (ScreenSlidePagerFragment.mPager != null) {
                    if (ScreenSlidePagerFragment.arrayList != null) {
                        if (ScreenSlidePagerFragment.arrayList.get(0) != null) {
                            if (!ScreenSlidePagerFragment.arrayList.get(0).getClass()
                                    .equals(MeetingControlParticipantsFragment.class)) {
                                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "re adding the main meeting fragment");
                                ScreenSlidePagerFragment.arrayList
                                        .add(0, new MeetingControlParticipantsFragment());
                                (ScreenSlidePagerFragment.mPager).getAdapter()
                                        .notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        } else if (tabTag != null && tabTag.equals("waiting room")) {
            if (mainRoom != null && mainRoom.hasMember(localParticipant)
                    && MeetingControl.getInstance().isModeratorMode()) {
                leaveParticipantWaitingRoomTab();
                Logger.defaultLogger.log(debugTag,
                        "leaveParticipantWaitingRoomTab");
            } else {
                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag,
                        "leaveParticipantWaitingRoomTab failed");
            }
        } else if (tabTag != null && tabTag.equals("part waiting room")) {
            if (mainRoom != null && mainRoom.hasMember(localParticipant)) {
                leaveParticipantWaitingRoomTab();
                Logger.defaultLogger.log(debugTag,
                        "leaveParticipantWaitingRoomTab");
            } else {
                Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag,
                        "leaveParticipantWaitingRoomTab failed");
            }
        }
        Logger.defaultLogger.log(TabsMeetingControlActivity.debugTag, "determineActiveUserGroup - end");
    }

    private void determineActiveTab() { // checks if we should open waiting room tab

        if (!MeetingControl.getInstance().isModeratorMode()) {

            return;
        }
        boolean fromWaitingRoom = getIntent().getBooleanExtra(
                "com.rendavo.android.mobileassistant.fromwaitingroom", false);

        if (fromWaitingRoom || m_tabHost.getCurrentTab() == 1) {
            if ((m_tabWidget.getChildCount() > 1 && m_tabWidget.getVisibility() != View.GONE)) {
                m_tabHost.setCurrentTab(1);
            }

        } else {
            m_tabHost.setCurrentTab(0);

        }

    }

    private void checkConferenceState() {
        if (!MeetingControl.getInstance().isModeratorMode()) {

            return;
        }
        Logger.defaultLogger.log(debugTag, "check conference state");

        if (m_tabHost.getCurrentTab() != 1) {
            m_ibBack.setVisibility(View.GONE);
            m_ibBack2.setVisibility(View.GONE);
        }
        if (getResources().getConfiguration().orientation == 2) {
            m_actionBar.hide();
        }

        ParticipantManager participantManager = MeetingControl.getInstance()
                .getParticipantManager();
        int count = 0;
        if (participantManager.getWaitingRoom() != null) {
            count = participantManager.getWaitingRoom().getMembers().size();
        }

        boolean isModerator = MeetingControl.getInstance().isModeratorMode();

        if (count != 0) {
            addWaitingRoomTab();
            if (isModerator) {
                if (m_tvWaitingCounter2 != null) {
                    if (m_tabHost.getCurrentTab() != 1) {
                        m_waitingTab.setVisibility(View.VISIBLE);
                        m_tvWaitingCounter2.setText(String.valueOf(count));
                        m_rlWaitingBadgeContainer2.setVisibility(View.VISIBLE);
                    }

                }

                if (getResources().getConfiguration().orientation == 2) {
                    if (m_tvWaitingCounter3 != null) {
                        if (m_tabHost.getCurrentTab() != 1) {
                            m_waitingTab2.setVisibility(View.VISIBLE);
                            m_tvWaitingCounter3.setText(String.valueOf(count));
                            m_rlWaitingBadgeContainer3.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else {
            Logger.defaultLogger.log(debugTag, "check conference state --> setting participants tab index");
            m_tabHost.setCurrentTab(0);
            if (m_rlWaitingBadgeContainer2 != null) {
                m_rlWaitingBadgeContainer2.setVisibility(View.INVISIBLE);
            }
            if (m_rlWaitingBadgeContainer3 != null) {

                m_rlWaitingBadgeContainer3.setVisibility(View.INVISIBLE);
            }

            if (getResources().getConfiguration().orientation == 2) {
                m_actionBar.hide();
            }

        }
        addDrawerItems();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        m_lastIntentFromTabs = intent;
        TabsMeetingControlActivity.this.handleIntentFromTabs();
    }

    private void handleIntentFromTabs() {
        Intent intent = m_lastIntentFromTabs;

        if (intent.getIntExtra("com.rendavo.android.mobileassistant.updatewaitingcounter", -1) == 1015) {
            checkConferenceState();
        }

        if (intent.getIntExtra("com.rendavo.android.mobilemeet.chat_cancel_extra", -1) == 1) {
            TabsMeetingControlActivity.this.hideChatPopover();
        }
    }

    private void addWaitingRoomTab() { //add waiting room tab
        if (!MeetingControl.getInstance().isModeratorMode()) {

            return;
        }
        if (getResources().getConfiguration().orientation == 2) {
            m_actionBar.hide();
        }

        if (m_tabWidget.getTabCount() < 2) { // avoid re-adding

            TabHost.TabSpec waitingRoomTab = m_tabHost.newTabSpec("waiting room");
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.waiting_room_custom_tab, null);

            waitingRoomTab.setIndicator(v);
            Bundle args = getIntent().getExtras();
            m_tabHost.addTab(waitingRoomTab, WaitingRoomFragment.class,
                    args);
            final int counter = MeetingControl.getInstance().getParticipantManager()
                    .getWaitingRoom().getMembers().size();
            for (int i = 0; i < mNavItems.size(); i++) {
                if (mNavItems.get(i).getTitle().equals(getString(R.string.WaitingRoom))) {
                    if (mNavItems.get(i).getBadgeContainer() != null) {

                        mNavItems.get(i).getBadgeContainer().setVisibility(View.VISIBLE);
                        mNavItems.get(i).getCounter().setText(String.valueOf(counter));
                    }
                }
            }
            if (m_tvWaitingCounter2 != null) {
                m_tvWaitingCounter2.setText(String.valueOf(counter));
                m_rlWaitingBadgeContainer2.setVisibility(View.VISIBLE);
            }

            if (getResources().getConfiguration().orientation == 2) {
                if (m_tvWaitingCounter3 != null) {
                    m_tvWaitingCounter3.setText(String.valueOf(counter));
                    m_rlWaitingBadgeContainer3.setVisibility(View.VISIBLE);
                }
            }
            formatTabs();
        }
    }

    private void enterSubConferenceRoomTab() {
        m_tabHost.clearAllTabs();

        getIntent().putExtra("com.rendavo.android.mobileassistant.waiting_reason", 4);

        TabHost.TabSpec participantWaitingRoomTab = m_tabHost
                .newTabSpec("part waiting room");

        LayoutInflater inflater = getLayoutInflater();

        participantWaitingRoomTab.setIndicator(inflater.inflate(
                R.layout.waiting_room_custom_tab, null));

        m_tabHost.addTab(participantWaitingRoomTab,
                WaitingParticipantRoomFragment.class,
                getIntent().getExtras());
        formatTabs();
        m_tabWidget.setVisibility(View.GONE);
        m_tabHost.setCurrentTab(0);
        m_handler.postDelayed(m_subRoomChecker, 1000);
    }

    private void enterParticipantWaitingRoomTab(int waitingReason) { //enter participant waiting room tab
        if (MeetingControl.getInstance().isModeratorMode()) {

            return;
        }
        m_tabHost.clearAllTabs();
        getIntent().putExtra("com.rendavo.android.mobileassistant.waiting_reason", waitingReason);
        TabHost.TabSpec participantWaitingRoomTab = m_tabHost
                .newTabSpec("part waiting room");
        LayoutInflater inflater = getLayoutInflater();

        participantWaitingRoomTab.setIndicator(inflater.inflate(
                R.layout.waiting_room_custom_tab, null));

        m_tabHost.addTab(participantWaitingRoomTab,
                WaitingParticipantRoomFragment.class,
                getIntent().getExtras());
        formatTabs();
        m_tabWidget.setVisibility(View.GONE);
    }

    private void leaveParticipantWaitingRoomTab() { // leave participant waiting room tab
        enterMainRoomTab();
        determineMuteAvailable();
    }

    private void enterMainRoomTab() {
        m_tabHost.clearAllTabs();
        Logger.defaultLogger.log(debugTag, "enterMainRoomTab");
        TabHost.TabSpec participantWaitingRoomTab = m_tabHost
                .newTabSpec("participants");
        LayoutInflater inflater = getLayoutInflater();

        participantWaitingRoomTab.setIndicator(inflater.inflate(
                R.layout.waiting_room_custom_tab_simple, null));

        m_tabHost.addTab(participantWaitingRoomTab,
                ScreenSlidePagerFragment.class, getIntent().getExtras());
        formatTabs();
        m_tabHost.setCurrentTab(0);
        m_tabWidget.setVisibility(View.GONE);
        checkConferenceState();
    }

    public void startVoipReconnect() {

        if (!MeetingControl.getInstance().isCommunicationActive(null)) {
            Logger.defaultLogger.log(debugTag,
                    "startVoipReconnect -- conference is over - do not reconnect");
        } else if (!checkWifiReconnectRequirement()) {
            Logger.defaultLogger.log(debugTag,
                    "startVoipReconnect -- wifi requirement failed");
            if (AppClass.getInstance().getResources().getConfiguration().orientation == 2) {
                m_toolbar.setVisibility(View.VISIBLE);
            } else {
                m_actionBar.show();
            }
            VoipManager.getInstance().setIsWaitingForReconnect(false);
            m_reconnecting = true;
            m_voipError = true;
            determineReconnectState();
            determineActiveUserGroup();
            cancelVoipReconnect();
            if (!showingAlert) {
                showingAlert = true;
                ShowVoipBlocked();
            }
        } else if (m_voipAutoReconnect != null && !m_voipAutoReconnect.isActive()) {
            MeetingControl.getInstance().disconnectSelfAudioLine();
            m_voipAutoReconnect.startReconnect(m_autoReconnectListener);
            determineReconnectState();

        } else {
            Logger.defaultLogger.log(debugTag,
                    "startVoipReconnect -- reconnect already active");
        }
    }

    private void ShowVoipBlocked() { //Show warning about voip reconnect being blocked due to wifi reconnect

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.voipWifiWarningAdmin))
                .setTitle(getString(R.string.voipReconnect))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.BTNok),
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                showingAlert = false;
                                dialog.dismiss();

                            }

                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void cancelVoipReconnect() { // hide reconnect view once reconnect is cancelled
        m_voipAutoReconnect.cancel();
        m_voipAutoReconnect.hide();
        unregisterForNetworkNotifications();
        determineReconnectState();
    }

    public boolean checkWifiReconnectRequirement() { //block reconnect while on cellular - requires wifi access
        boolean ok = true;
        long wifi = MeetingControl.getInstance().getActiveValidation()
                .getWifiRequired();
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi > 1 && mWifi.isConnected()) {
        } else if (wifi <= 1) {
        } else {
            ok = false;
        }
        return ok;
    }

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    if (v == m_btHangUp) {

			ConferenceParticipant participant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
			
	    	// show context menu for "Hang up" button
			MenuInflater inflater = getMenuInflater();
			// end meeting context menu if in moderator mode or co-moderator.
			if (MeetingControl.getInstance().isModeratorMode() || (participant!=null && participant.getIsCoModerator())) {
				inflater.inflate(R.menu.end_meeting_context_mnu, menu);
			} else {
				inflater.inflate(R.menu.disconnect_context_mnu, menu);
			}
			// hide disconnect audio menu item option if 'participant' does not have audio connection type.
			if (participant!=null) { 
				ConferenceParticipant.ConnectionType ctVal = participant.getConnectionType();
				if (ctVal != null && ctVal != ConferenceParticipant.ConnectionType.Audio && ctVal != ConferenceParticipant.ConnectionType.Both) {
					MenuItem remAudioMenuItem = menu.findItem(R.id.disconnect_voip_mnu_item);
					if (remAudioMenuItem != null) {
						remAudioMenuItem.setVisible(false);
					}
				}
			}
	      menu.setHeaderTitle(R.string.pleaseChoose);
	    } else if ( v==m_chatContainer.findViewById(R.id.conversation_list)) {
	    	MenuInflater inflater = getMenuInflater();
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        inflater.inflate(R.menu.delete_conversation_menu, menu);
	        ConferenceRoom targetRoom = (ConferenceRoom)m_chatAdapter.getItem(info.position);
	        menu.setHeaderIcon(R.drawable.more_actions_support);
	        menu.setHeaderTitle(getString(R.string.leaveConversationBetween)+ " " + MeetingControl.getInstance().getChatManager().shortFormatChatMembers(targetRoom));
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String confCode;

		Intent i = new Intent(this, TabsActivity.class);
		// remove all activities on top of TabsActivity
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		confCode = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
		switch (item.getItemId()) {
			case R.id.delete_conversation_menu_item:
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				int roomPosition = info.position;
				ConferenceRoom targetRoom = (ConferenceRoom)m_chatAdapter.getItem(info.position);
				if (targetRoom.isChatRoom()) {
					MeetingControl.getInstance().getChatManager().removeAllMessagesForRoom(targetRoom.getRoomID());
				    MeetingControl.getInstance().requestUserLeaveRoom(targetRoom.getRoomID());
				}
				return true;
			case R.id.end_meeting_mnu_item:
				confCode = confCode == null ? "none" : confCode;
				LoggerUtils.logFeatureUsage(confCode, "end meeting clicked", "true");
				endConference();
				startActivity(i);
				return true;
			case R.id.hang_up_mnu_item:
				confCode = confCode == null ? "none" : confCode;
				LoggerUtils.logFeatureUsage(confCode, "disconnect self clicked", "true");
				disconnectSelf();
				return true;
			case R.id.disconnect_voip_mnu_item:
				confCode = confCode == null ? "none" : confCode;
				LoggerUtils.logFeatureUsage(confCode, "disconnect audio clicked", "true");
				if (VoipManager.getInstance().isVoIPActive()) {
					VoipManager.getInstance().endCall();
				} else {
					MeetingControl.getInstance().disconnectSelfAudioLine();
					ConferenceParticipant participant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
					if(participant != null) {
						CommunicationManager.getInstance().requestUnsyncParticipant(participant.getPID());
					}
				}
				return true;
			case R.id.cancel_mnu_item:
				// do nothing;
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	
	void disconnectSelf() {
		unregisterForConferenceEndNotification();
		if (VoipManager.getInstance().isVoIPActive()) {
			VoipManager.getInstance().endCall();	
			unregisterForNetworkNotifications();
		}
		try {
			ScreenSlidePagerFragment.stopMySession();
			if ( MeetingControl.getInstance().getParticipantManager().getMainRoom() != null) {
				ConferenceParticipant self = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
				// stop own app share before leaving
				if (self.getAppshareStatus().equals("active")) {
					String roomID = MeetingControl.getInstance().getParticipantManager().getMainRoom().getRoomID();
					MeetingControl.getInstance().requestStartAppShare("0", 0, 0, roomID, self.getPID(), new String(), new String(), new String());
					
				}
			}
			
		}  catch(Exception e) {
		}
		
		MeetingControl.getInstance().disconnectSelf();
		goToHomeScreen(true);
	}
	
	private void endConference() {
		unregisterForConferenceEndNotification();
		MeetingControl.getInstance().endConference();
		
		if (VoipManager.getInstance().isVoIPActive()) {
			VoipManager.getInstance().endCall();
			unregisterForNetworkNotifications();
		}
		try {
			ScreenSlidePagerFragment.stopMySession();
		}  catch(Exception e) {
			
		}
		goToHomeScreen(true);
	}
	
	private void goToHomeScreen(boolean removeActiveAccount) {
		cancelVoipReconnect();
		AccountManager accountManager = AccountManager.getInstance();
		RendavoAccount account = accountManager.getActiveAccount();
		if (account != null) {
			if (account.getIsUniqueCode()) {
				accountManager.removeAccount(account);				
			}
		} 
		setReturnToMeetingControlFlag(!removeActiveAccount);				
		startActivity(new Intent(this, TabsActivity.class));
		finish();
	}

	public static void setReturnToMeetingControlFlag(boolean returnFlag) {
		s_returnToMeetingControlFlag = returnFlag;
	}
	public static boolean getReturnToMeetingControlFlag() {
		return s_returnToMeetingControlFlag;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String vc = SoftphoneManager.getInstance().getCodecType();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if(vc.toLowerCase().contains("dvc")){
				m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}else{
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if(vc.toLowerCase().contains("dvc")){
				m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}else{
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	class DrawerListAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<NavItem> mNavItems;

		public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
			mContext = context;
			mNavItems = navItems;
		}

		@Override
		public int getCount() {
			return mNavItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mNavItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.moderator_drawer_menu, null);
			} else {
				view = convertView;
			}

			TextView titleView = (TextView) view.findViewById(R.id.title);
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			RelativeLayout itemView = (RelativeLayout) view.findViewById(R.id.drawer_menu_item);
			RelativeLayout waitBadge = (RelativeLayout) view.findViewById(R.id.wait_badge_number_menu_container);
			TextView waitMenuCounter = (TextView) view.findViewById(R.id.wait_badge_number_menu_text);
			titleView.setTextColor(getResources().getColor(android.R.color.white));
			titleView.setText( mNavItems.get(position).mTitle );
			iconView.setBackground(getResources().getDrawable(mNavItems.get(position).mIcon));
			itemView.setOnClickListener(mNavItems.get(position).mListener);
			iconView.setOnClickListener(mNavItems.get(position).mListener);
			
			if (titleView.getText().equals(getString(R.string.meeting_bluetooth))) {
				itemView.setPadding(40, 0, 0, 0);
			}
			
			mNavItems.get(position).setView(iconView);
			mNavItems.get(position).setTextView(titleView);
			mNavItems.get(position).setBadgeContainer(waitBadge);
			mNavItems.get(position).setCounter(waitMenuCounter);
			return view;
		}
	}

	class NavItem {
		String mTitle;
		int mIcon;
		View.OnClickListener mListener;
		ImageView mView;
		RelativeLayout mBadgeContainer;
		TextView mCounter;
		TextView mText;

		public NavItem(String title, int icon, View.OnClickListener listener) {
			mTitle = title;
			mIcon = icon;
			mListener = listener;
		}

		public int getIcon() {
			return mIcon;
		}

		public void setIcon(int Icon) {
			mIcon = Icon;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String Title) {
			mTitle = Title;
		}

		public View getView() {
			return mView;
		}

		public void setView(ImageView View) {
			mView = View;
		}
		public TextView getTextView() {
			return mText;
		}

		public void setTextView(TextView View) {
			mText = View;
		}
		public TextView getCounter() {
			return mCounter;
		}

		public void setCounter(TextView counter) {
			mCounter = counter;
		}

		public RelativeLayout getBadgeContainer() {
			return mBadgeContainer;
		}

		public void setBadgeContainer(RelativeLayout badgeContainer) {
			mBadgeContainer = badgeContainer;
		}
	}
}
