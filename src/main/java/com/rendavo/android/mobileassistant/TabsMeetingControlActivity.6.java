package com.rendavo.android.mobileassistant;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ChatManager;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.util.ArrayList;

/**
 * Main hub to monitor and control conference features such as the phone pad,
 * chat and sharing.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements
		SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener {

	// -- Statics ------------------------------------------------------
	private static ActionBar m_actionBar;
	/**
	 * These fields are static so the static close/hide helpers and accessors work without an
	 * activity instance. They are shared by all instances.
	 */
	private static boolean m_chatActive;
	private static ChatConversationListAdapter m_chatAdapter;
	public static MultiDirectionSlidingDrawer m_chatContainer;
	private static TextView m_chatLabel2;
	public static RelativeLayout m_chatTitleBar;
	private static ImageButton m_ibChat2;
	private static ImageButton m_ibKeypad2;
	public static MultiDirectionSlidingDrawer m_keypadContainer;
	private static TextView m_keypadLabel2;
	private static LinearLayout m_llReconnectLayout;
	private static NavItem m_phonePadItem;
	public static MultiDirectionSlidingDrawer m_sharePopover;
	/**
	 * Starts true. hideChatPopover clears it when the session chat permission is None.
	 */
	private static boolean m_showChat = true;
	public static RelativeLayout m_toolbar;
	public static final String debugTag[] = { "mm.meeting.debug", "mm.debug" };
	static ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();

	// -- Private Vars
	// ------------------------------------------------------
	private DrawerLayout mDrawerLayout;
	public Button m_cancelShare;
	public Button m_changeSource;
	public Button m_shareButton1;
	public Button m_shareButton2;
	private LinearLayout m_shareControls;
	public TextView m_shareSliderLabel;

	private View.OnTouchListener m_onKeypadSwipe = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent arg1) {
			closePhonePad();
			return true;
		}
	};
	private View.OnTouchListener m_onChatSwipe = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent arg1) {

			hideChatPopover();
			return true;
		}
	};

	private View.OnTouchListener m_onShareSwipe = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideSharePopover();
			// Unlike the keypad and chat handlers, this returns false, so the touch is not
			// consumed here.
			return false;
		}
	};

	private View.OnClickListener m_pauseShareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Pause failures are ignored so the popover is hidden either way.
			try {
				ScreenSlidePagerFragment.pauseMyShare();
			} catch (Exception e) {
			}
			hideSharePopover();
		}
	};

	private View.OnClickListener m_backToMyShareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			ScreenSlidePagerFragment.goToMyShare();
			hideSharePopover();
		}
	};

	private void openPhonePad() {
		// Chat is hidden first so the keypad and chat are never both left active.
		if (m_chatContainer.f())
			hideChatPopover();

		if (m_ibKeypad2 != null)
			m_ibKeypad2.setColorFilter(Color.parseColor("#227DCD"));
		if (m_keypadLabel2 != null)
			m_keypadLabel2.setTextColor(Color.parseColor("#227DCD"));

		if (mNavItems.contains(m_phonePadItem)) {
			m_phonePadItem.getView().getBackground()
					.setColorFilter(Color.parseColor("#227DCD"), PorterDuff.Mode.DST_ATOP);
		}

		setupView();
		m_keypadContainer.e();
		m_keypadContainer.setOnTouchListener(m_onKeypadSwipe);
	}

	public static void closePhonePad() {

		if (m_ibKeypad2 != null)
			m_ibKeypad2.setColorFilter(null);
		if (m_keypadLabel2 != null)
			m_keypadLabel2.setTextColor(AppClass.getContext().getResources()
					.getColor(R.color.white));

		if (mNavItems.contains(m_phonePadItem)) {
			m_phonePadItem.setIcon(R.drawable.hamburger_keypad);
		}

		if (mNavItems.contains(m_phonePadItem)) {
			View v = m_phonePadItem.getView();
			// The item's view can be null here; only its background tint is cleared.
			if (v != null) {
				v.getBackground().setColorFilter(null);
			}
		}

		m_keypadContainer.d();
		m_keypadContainer.setOnTouchListener(null);
	}

	public void showChatPopover() {
		// The phone pad is closed first so chat and keypad are never both left active.
		if (m_keypadContainer.f())
			closePhonePad();
		mDrawerLayout.f(Gravity.LEFT);

		m_chatActive = true;

		m_chatContainer.e();

		m_chatAdapter.notifyDataSetChanged();

		m_chatAdapter.startStatusUpdates(this);
		m_ibChat2.setColorFilter(Color.parseColor("#227DCD"));
		m_chatLabel2.setTextColor(Color.parseColor("#227DCD"));

		registerForContextMenu(m_chatContainer.findViewById(R.id.conversation_list));
		m_chatTitleBar.setOnClickListener(m_onChatToggle);
		m_chatTitleBar.setOnTouchListener(m_onChatSwipe);

		// Usage logging needs an active validation. Its errors are logged and do not stop the chat
		// from opening.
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
	 * The flags are updated before determineChatState runs so it sees the closed state. m_showChat
	 * is cleared when the session chat permission is None.
	 */
	public static void hideChatPopover() {

		m_chatActive = false;
		if (MeetingControl.getInstance().getChatManager()
				.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None) {
			m_showChat = false;
		}
		resetChatReadState();
		determineChatState();
		m_chatTitleBar.setOnClickListener(null);
		m_chatTitleBar.setOnTouchListener(null);
		m_chatContainer.d();
		// Stops the updates started in showChatPopover; it uses the application context because
		// this method is static.
		ChatConversationListAdapter.stopStatusUpdates(AppClass.getContext());

		// m_chatLabel2 is expected to be set whenever m_ibChat2 is.
		if (m_ibChat2 != null) {
			m_ibChat2.setColorFilter(null);
			m_chatLabel2.setTextColor(AppClass.getContext().getResources()
					.getColor(R.color.white));
		}
	}

	public void showSharePopover() {
		MeetingControl mcontrol = MeetingControl.getInstance();
		// This flag is the conference's cellular-data permission, not a sharing right.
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
		boolean isApproved;
		boolean isPresenter;
		// With no local participant, both flags stay false. Unless acceptance is 3, that
		// participant is treated as having no share rights.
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
		// Sharing is blocked only when cellular data is disallowed and Wi-Fi is neither connected
		// nor connecting. This check runs before any rights check, so even a presenter gets the
		// blocked alert.
		if (!canShare && !wifi.isConnectedOrConnecting()) {
			Logger.defaultLogger.log(debugTag,
					"appshare acceptance showing blocked alert");
			// code to alert the user that share is block due to cellular
			// network is off
			ShowShareBlockedAlert();
		} else if (onDemand == 1
				&& (isPresenter || isApproved || appshareAcceptance == 3)) {
			// In on-demand mode 1, the popover opens for a presenter, an approved sharer, or when
			// acceptance is 3. The result is the same as the final else branch.
			formatShareContainer();
			m_sharePopover.e();
			m_sharePopover.setOnTouchListener(m_onShareSwipe);
			setUIShareState(true);
		} else if (onDemand == 2 && !isApproved
				&& (lp.getIsModerator() || lp.getIsCoModerator())) {
			// Warn saying that it will invoke charges
			Logger.defaultLogger
					.log(debugTag,
							"appshare acceptance showing on demand alert");
			// Reached only when on-demand mode is 2, the local participant is not yet approved,
			// and is a moderator or co-moderator.
			ShowApplicationShareChargesAlert();
		} else if (!isPresenter && !isApproved && appshareAcceptance != 3) {
			Logger.defaultLogger
					.log(debugTag,
							"appshare acceptance showing request share rights alert");
			// Reached only after the on-demand cases fail. It applies to a participant who is
			// neither presenter nor approved while acceptance is not 3.
			ShowRequestStartShare();
		} else {
			// Reached, for example, in mode 2 by an approved participant, or in mode 0 by a
			// presenter.
			formatShareContainer();
			m_sharePopover.e();
			m_sharePopover.setOnTouchListener(m_onShareSwipe);
			setUIShareState(true);
		}
	}

	/**
	 * Applies the same idle layout as the non-active branch of formatShareContainer.
	 */
	public void formatUpdateSourceContainer() {
		m_shareControls.setVisibility(View.VISIBLE);
		m_shareSliderLabel.setVisibility(View.VISIBLE);

		m_shareButton1.setVisibility(View.GONE);
		m_shareButton2.setVisibility(View.GONE);
		m_changeSource.setVisibility(View.GONE);
		m_cancelShare.setVisibility(View.GONE);

	}

	public void formatShareContainer() {

		boolean isMyShareActive = false;
		boolean isMyShareShowing = false;
		ConferenceParticipant lp = MeetingControl.getInstance().getParticipantManager()
				.getLocalParticipant();

		// If the fragment queries throw, the idle layout is applied in the catch. The flags then
		// stay false, so the else branch applies it again.
		boolean isSharingActive = false;
		try {
			isMyShareActive = ScreenSlidePagerFragment.isMyShareActive();
			isMyShareShowing = ScreenSlidePagerFragment.isMyShareShowing();
			if (lp != null && lp.getAppshareStatus() != null) {

				String status = lp.getAppshareStatus();
				// Only the exact status "active" switches to the active-share layout. Any other or
				// null status keeps the idle layout.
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

			if (isMyShareActive) {
				m_shareButton1.setText(R.string.pauseShare);
				m_shareButton1.setOnClickListener(m_pauseShareClickListener);
			} else {
				m_shareButton1.setText(R.string.resumeShare);
				m_shareButton1.setOnClickListener(m_pauseShareClickListener);
			}
			// This runs after the pause/resume choice above. When my share is not showing, it
			// overwrites button 1's text and listener with back-to-my-share.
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

	public static void hideSharePopover() {

		m_sharePopover.d();
		m_sharePopover.setOnTouchListener(null);

		m_actionBar.h();
	}

	public static RelativeLayout getToolBar() {
		return m_toolbar;
	}

	public static ActionBar getActionBars() {
		return m_actionBar;
	}

	public static LinearLayout getReconnectBar() {
		return m_llReconnectLayout;
	}

}
