package com.rendavo.android.mobileassistant;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.a.d_2;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Meeting control screen. The rotation Runnables below are static, so every view they touch has to
 * be held in a static field. Those fields keep pointing at the last views assigned until they are
 * reassigned.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements
		SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener {
	public static final String TAG = "TabsMeetingControlActivity";
	public static final int POUND_INDEX = 11;
	public static final int STAR_INDEX = 10;
	public static final int UPDATE_WAITING_COUNTER = 1015;
	/**
	 * Key for the intent extra that goes with UPDATE_WAITING_COUNTER.
	 */
	public static final String UPDATE_WAITING_COUNTER_INTENT_EXTRA = "com.rendavo.android.mobileassistant.updatewaitingcounter";
	private static long billRefId;
	private static long billRefId2;
	public static final String[] debugTag = new String[] { "mm.meeting.debug", "mm.debug" };
	public static int bWidth;
	private static float height;

	public static boolean m_showing = false;
	public static RelativeLayout m_menuBar;
	public static boolean m_allSharesAccepted = false;
	private static ActionBar m_actionBar;
	public static MultiDirectionSlidingDrawer m_chatContainer;
	public static RelativeLayout m_chatTitleBar;
	private static RelativeLayout m_chatWrapper;
	private static RelativeLayout m_keypadWrapper;
	private static ChatConversationListAdapter m_chatAdapter;
	private static boolean m_chatActive;
	private static ImageButton m_ibLock2, m_ibRecord2, m_ibMute2, m_ibMuteAll2, m_ibSpeaker2, m_ibRaiseHand2, m_ibShare2, m_ibKeypad2, m_ibChat2, m_ibWait2, m_ibBluetooth2;
	private static TextView m_lockLabel2, m_recordLabel2, m_muteLabel2, m_muteAllLabel2, m_speakerLabel2, m_raiseHandLabel2, m_shareLabel2, m_keypadLabel2, m_chatLabel2, m_bluetoothLabel2, m_statusText2;
	private static RelativeLayout m_rlChatBadgeContainer2;
    private static TextView m_tvChatBadge2;
	private static RelativeLayout m_waitingTab, m_waitingTab2;
	private static ImageButton m_ibBack, m_ibBack2;
	private static NavItem m_phonePadItem;
	private static TextView m_statusText;
	private static MenuItem m_recordMenuItem, m_lockMenuItem, m_muteMenuItem, m_muteAllMenuItem, m_speakerMenuItem, m_chatMenuItem, m_shareMenuItem, m_raiseHandMenuItem, m_keypadMenuItem, m_bluetoothdMenuItem;
	private boolean m_voipError;
	private AudioManager m_audioManager;
	private Sensor mSensor;
	private SensorManager mSensorManager;
	private ImageButton m_btHangUp, m_ibNewChat, m_shareScreen, m_shareLink;
	private static ImageButton m_btHangUpNew, m_btHangUp2;
	private ImageButton m_waitingButton, m_waitingButton2;
	public Button m_shareButton1;
    public Button m_shareButton2;
	private NavItem m_lockItem, m_muteAllItem, m_raiseHandItem, m_speakerItem, m_waitingItem, m_bluetoothItem;
	public static MultiDirectionSlidingDrawer m_keypadContainer, m_sharePopover;
	public RelativeLayout autoReconnectView;
	static ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();
	private static ListView mDrawerList;
	/**
	 * Shared across all instances. A put with a key that is already present replaces the stored
	 * dialog, so one key holds at most one dialog.
	 */
	public static HashMap<String, AlertDialog> m_alerts = new HashMap<String, AlertDialog>();
	private DrawerListAdapter mAdapter;
	private static LinearLayout m_llReconnectLayout;
	private LinearLayout m_llStatusLayout;
	public static boolean m_reconnecting = false;
	private Button m_btReconnectNow;

	public TextView m_shareSliderLabel;
    private LinearLayout m_shareControls;

    protected StatusBarAdapter m_statusBarAdapter;

	private DrawerLayout mDrawerLayout;
	private NetworkStateReceiver networkStateReceiver;
	AlertDialog alert;
	private CountDownTimer timer;
	private ProgressBar m_progLock2, m_progMute2, m_progMuteAll2, m_progSpeaker2, m_progRecord2;
	private static ProgressBar m_progRaiseHand2, m_progShare2;
	
	private static FragmentTabHost m_tabHost;
	private TabWidget m_tabWidget;
	private RelativeLayout m_rlWaitingBadgeContainer2;
	private RelativeLayout m_rlWaitingBadgeContainer3;
	private TextView m_tvStatusBar;
	private TextView m_oldStatusBar;
    private TextView m_tvWaitingCounter2;
    private TextView m_tvWaitingCounter3;
    /**
     * WAITING_ROOM_TAB_IDX and CHAT_CANCELLED_IDX are both 1 but name separate things. Change them
     * independently.
     */
    private static final int WAITING_ROOM_TAB_IDX = 1;
	private static final int PARTICIPANTS_TAB_IDX = 0;
    private static final int CHAT_CANCELLED_IDX = 1;
	/**
	 * Volatile, so a write from one thread is seen by reads on other threads.
	 */
	public static volatile Animation bounce = null;
	/**
	 * Portrait placement of the toolbar, share bar and share controls. It reads m_actionBar and
	 * m_toolbar, so both must be set before this runs.
	 */
	public final static Runnable m_rotate = new Runnable() {
		@Override
		public void run() {
            //check sharebar pad state plus other stuff
            RelativeLayout sharebar = ScreenSlidePagerFragment.getAppShareBar();
            RelativeLayout sharecontrols = ScreenSlidePagerFragment.getAppShareControls();

            // Despite the name, this holds widthPixels and is only logged here.
            float screenHeight = AppClass.getInstance().getResources().getDisplayMetrics().widthPixels;
            float hp = AppClass.getInstance().getResources().getDisplayMetrics().heightPixels;


            int actionHeight = m_actionBar.g();
            int toolHeight = m_toolbar.getHeight();

            Log.i("app share debug", "actionbar height --> " + m_actionBar.g());
            Log.i("app share debug", "toolbar height --> " + m_toolbar.getHeight());

            Log.i("app share debug", "screen height wp --> " + screenHeight);
            Log.i("app share debug", "screen height hp --> " + hp);
            // Example: actionHeight 112 and hp 1920 give barHeight 280. The share bar is then
            // animated to y = 1920 - 280*1.3 = 1556.
            float barHeight = actionHeight * 2.5f;
            // Only logged; no view is moved to this value.
            float barHeightFinal = (hp - barHeight) * 1.4f;


            Log.i("app share debug", "sharebar height final --> " + barHeightFinal);

            float toolBarHeight = toolHeight + actionHeight;
            Log.i("app share debug", "toolbar height final --> " + (hp - toolBarHeight * 1.3f));

            // With barHeight 280 and hp 1920 this is 1528. The controls then sit at 1528 minus
            // their own height, so their bottom edge lands at 1528.
            float sharecontrolheight = hp - 1.4f * barHeight;
            Log.i("app share debug", "share controls height final --> " + (sharecontrolheight - sharecontrols.getHeight()));

            // Toolbar y = hp - (toolHeight + actionHeight) * 1.25. Example: 1920 - (168 + 112) *
            // 1.25 = 1570.
            ObjectAnimator toolAnimator = ObjectAnimator.ofFloat(m_toolbar, "y", hp - toolBarHeight * 1.25f);
            toolAnimator.start();

            ObjectAnimator barAnimator = ObjectAnimator.ofFloat(sharebar, "y", hp - barHeight * 1.3f);
            barAnimator.start();

            ObjectAnimator shareAnimator = ObjectAnimator.ofFloat(sharecontrols, "y", (sharecontrolheight - sharecontrols.getHeight()));
            shareAnimator.start();

            TabsMeetingControlActivity.setChatBadge();

            // set height of layout last
            if(!m_actionBar.j()){
                ScreenSlidePageFragment.setToolbarHeight();
            }

		}
	};
	/**
	 * Landscape counterpart of m_rotate. It also resizes margins on the drawer list, chat and
	 * keypad wrappers.
	 */
	public final static Runnable m_rotate2 = new Runnable() {
        //for landscape
        @Override
        public void run() {
            // Taken off toolHeight for every bottom margin below, so those views stop 8 px short
            // of the toolbar height.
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

            // These margins are raw pixels and are not scaled by density. On SDK 25 and up the
            // chat moves 150 px further left and the keypad drops 150 px.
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

            // Example: hp 1080 and toolHeight 168 give a bar y of 1080 - 420 = 660 and a toolbar y
            // of 1080 - 252 = 828. The controls go at 660 minus their height, directly above the
            // bar.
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

            final RelativeLayout.LayoutParams keypadLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            keypadLayoutParams.setMargins(keypadLeftMargin,keypadTopMargin,0,toolHeight - marginBottom);
            TabsMeetingControlActivity.m_keypadWrapper.setLayoutParams(keypadLayoutParams);
            TabsMeetingControlActivity.m_keypadWrapper.setPadding(20,0,20,20);

            TabsMeetingControlActivity.setChatBadge();

            //On rotation make sure toolbar is correctly positioned
            m_handler.postDelayed(new Runnable(){
                @Override
                public void run() {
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
	 */
	private static final Handler m_handler = new Handler();
	private static final d_2 m_localBroadcastMgr = d_2
			.a(AppClass.getInstance());
	public Button m_changeSource;
	public Button m_cancelShare;
	private static boolean s_returnToMeetingControlFlag;

	private ListView m_chatListView;

	/**
	 * Voip state receiver. Only the media timeout action gets past the check below.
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

				registerForNetworkNotifications();

				checkVoipReconnectState();

				if (action
						.equals("com.rendavo.android.voipclient.callback_on_bt_change")) {
					determineBluetoothAvailable();
				}
			}
		}
	};

	/**
	 * Recomputes the raise-hand state only for the participant raise-hand change action. Any other
	 * action is ignored.
	 */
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
}
