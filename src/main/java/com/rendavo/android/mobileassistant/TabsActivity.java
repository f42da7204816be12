/*
 * Runs the app's main tabbed screen, where each action-bar tab owns a stack of fragments managed
 * by a StackTabListener. setupTabs rebuilds the tabs and the matching m_tabListeners list in a
 * fixed order, and adds a meeting tab only when an active account exists. handleIntent records
 * navigation requests from the current intent. onPostResume then acts on at most one of them by
 * selecting a tab by tag and pushing a fragment onto it. Back presses pop the selected tab's stack
 * or fall back to the first tab, and a local broadcast receiver is registered while the activity
 * is resumed.
 */
package com.rendavo.android.mobileassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Tab lookups by tag or position depend on m_tabListeners holding the listeners in the same order
 * that setupTabs added the tabs to the action bar.
 */
public class TabsActivity extends PassProtectedActivity {

	/**
	 * Intent extra keys that handleIntent reads as booleans; a caller sets one to true to request
	 * that transition on the next resume.
	 */
	public static final String TRANSITION_TO_SETTINGS = "com.rendavo.android.mobileassistant.goto_settings";
	public static final String TRANSITION_TO_SUPPORT_INFO = "com.rendavo.android.mobileassistant.goto_support";
	public static final String TRANSITION_TO_USER_DETAILS = "com.rendavo.android.mobileassistant.goto_userinfo";
	public static final String TRANSITION_TO_CALENDAR = "com.rendavo.android.mobileassistant.goto_calendar";
	public static final String TRANSITION_TO_HISTORY = "com.rendavo.android.mobileassistant.goto_history";
	public static final String TRANSITION_TO_FAVORITES = "com.rendavo.android.mobileassistant.goto_favorites";
	public static final String TRANSITION_TO_FAVORITEINFO = "com.rendavo.android.mobileassistant.goto_favoriteinfo";

	/**
	 * Assumes the meeting tab sits right after home, which holds only when setupTabs saw an active
	 * account; setBadgeNumber checks for an active account before using this index.
	 */
	public static final int MEETING_TAB_INDEX = 1;

	/**
	 * Pending navigation requests, overwritten by every handleIntent call and cleared one at a
	 * time as onPostResume acts on them.
	 */
	private boolean m_goToSupportInfo = false;
	private boolean m_goToSettings = false;
	private boolean m_goToUserDetails = false;
	private boolean m_goToCalendar = false;
	/**
	 * Set by onNewIntent and by pass-code results so that the next onPostResume rebuilds the tabs
	 * once, then resets it.
	 */
	private boolean m_fromIntent = false;
	private boolean m_goToFavorites = false;
	private boolean m_goToFavoriteInfo = false;
	private boolean m_goToHistory = false;
	/**
	 * Conference code from the "notificationConfCode" extra; when it is non-null it takes priority
	 * over every boolean request in onPostResume.
	 */
	private String m_notificationConferenceCode = null;
	
	/**
	 * Default tab position used when onCreate restores a selection from a saved state that holds
	 * no index.
	 */
	static public final int HOME_FRAGMENT = 0;

	/**
	 * A wrapper for ActionBar.TabListener to provide fragment stacks for tabs.
	 * 
	 */
	public static class StackTabListener<T extends TabsFragment> implements
			ActionBar.TabListener {

		/**
		 * The tag is used for tag lookups and for the "meeting" special cases; clz is instantiated
		 * only when the tab is selected while its stack is empty.
		 */
		public StackTabListener(TabsActivity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mFragmentStack = new Stack<TabsFragment>();
		}

		/**
		 * Push a new fragment onto the stack.
		 */
		public void pushFragment(TabsFragment fragment) {
			// The fragment gets a reference to this listener even when the activity is finishing
			// and nothing is pushed.
			fragment.setTabListener(this);
			if (!mActivity.isFinishing()) {
				// peek is evaluated before push in this chain, so the previous top is detached and
				// kept for later reattachment; on an empty stack peek throws EmptyStackException
				// before anything is pushed.
				try {
					mActivity
							.getSupportFragmentManager()
							.beginTransaction()
							.detach(mFragmentStack.peek())
							.add(android.R.id.content,
									mFragmentStack.push(fragment), mTag)
							.commit();
				} catch (EmptyStackException ex) {
					// Empty stack: there is nothing to detach, so the new fragment is simply added
					// and becomes the tab's root.
					mActivity
							.getSupportFragmentManager()
							.beginTransaction()
							.add(android.R.id.content,
									mFragmentStack.push(fragment), mTag)
							.commit();
				}
			}
		}

		/**
		 * Swap the top fragment in the stack.
		 * 
		 * @return true if a top fragment was popped, false otherwise.
		 */
		public boolean swapTopFragment(TabsFragment fragment) {
			// The old top is removed, not detached, so it is not kept for later; with an empty
			// stack or a finishing activity nothing changes and false is returned.
			fragment.setTabListener(this);
			if (mFragmentStack.size() > 0 && !mActivity.isFinishing()) {
				mActivity
						.getSupportFragmentManager()
						.beginTransaction()
						.remove(mFragmentStack.pop())
						.add(android.R.id.content, mFragmentStack.push(fragment), mTag)
						.commit();
				return true;
			}
			return false;
		}

		/**
		 * Pop the top fragment in the stack.
		 * 
		 * @return true if a top fragment was popped, false otherwise.
		 */
		public boolean popFragmentStack() {
			// Needs at least two entries so the root is never popped; for example, [A, B] removes
			// B, reattaches A, and leaves [A].
			if (mFragmentStack.size() > 1 && !mActivity.isFinishing()) {
				mActivity.getSupportFragmentManager().beginTransaction()
						.remove(mFragmentStack.pop())
						.attach(mFragmentStack.peek()).commit();
				return true;
			}
			return false;
		}

		/**
		 * Pop the top fragment in the stack to the bottom of the stack.
		 * 
		 * @return true if the fragment stack was popped to the root, false
		 *         otherwise.
		 */
		public boolean popFragmentStackToRoot() {
			// Everything above the root is removed in one transaction; for example, [A, B, C]
			// removes C, then B, then reattaches A.
			if (mFragmentStack.size() > 1 && !mActivity.isFinishing()) {
				FragmentTransaction transaction = mActivity
						.getSupportFragmentManager().beginTransaction();
				while (mFragmentStack.size() > 1) {
					transaction.remove(mFragmentStack.pop());
				}
				transaction.attach(mFragmentStack.peek());
				transaction.commit();
				return true;
			}
			return false;
		}

		/**
		 * These TabsFragment overloads repeat the ActionBar.Tab callbacks below with the same
		 * logic; the fragment parameter is not read.
		 */
		public void onTabSelected(TabsFragment fragment, FragmentTransaction ft) {
			// On the meeting tab, a pending return flag is consumed by resetting it to false, and
			// the meeting control activity starts instead of any fragment being shown.
			if (mTag.equals("meeting")
					&& TabsMeetingControlActivity.getReturnToMeetingControlFlag()) {
				TabsMeetingControlActivity.setReturnToMeetingControlFlag(false);
				mActivity.goToMeetingControl(false);
			} else {
				// The first selection creates the root from mClass; args from setTabArgs are
				// applied once and then cleared, so a later re-creation starts without them.
				if(mFragmentStack.size() == 0) {
					TabsFragment newFragment = (TabsFragment) TabsFragment.instantiate(mActivity,
							mClass.getName());
					if(m_args != null) {
						newFragment.setArguments(m_args);
						m_args = null;
					}
					newFragment.setTabListener(this);
					mFragmentStack.push(newFragment);
					ft.add(android.R.id.content, mFragmentStack.peek(), mTag);
				} else {
					// A non-empty stack means onTabUnselected only detached the top, so it is
					// reattached with its state kept.
					ft.attach(mFragmentStack.peek());
				}
			}
		}

		public void onTabUnselected(TabsFragment fragment, FragmentTransaction ft) {
			// Leaving the meeting tab empties its whole stack, so the next selection builds a
			// fresh root; other tabs only detach their top and keep their history.
			if(mTag.equals("meeting")) {
				// MeetingFragment.disconnect is called only when MeetingControl reports no active
				// meeting.
				if(!MeetingControl.getInstance().hasActiveMeeting()){
					MeetingFragment.disconnect();
				}
				while(mFragmentStack.isEmpty() == false) {
					ft.remove(mFragmentStack.pop());
				}
			} else if(mFragmentStack.size() > 0) {
				ft.detach(mFragmentStack.peek());
			}
		}

		public void onTabReselected(TabsFragment fragment, FragmentTransaction ft) {
			// Reselecting the current tab returns it to its root fragment.
			popFragmentStackToRoot();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v7.app.ActionBar.TabListener#onTabSelected(android
		 * .support.v7.app.ActionBar.Tab,
		 * android.support.v4.app.FragmentTransaction)
		 */
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// This is the callback the ActionBar invokes; the flow matches the TabsFragment
			// overload above.
			if (mTag.equals("meeting")
					&& TabsMeetingControlActivity.getReturnToMeetingControlFlag()) {
				TabsMeetingControlActivity.setReturnToMeetingControlFlag(false);
				mActivity.goToMeetingControl(false);
			} else {
				if(mFragmentStack.size() == 0) {
					TabsFragment fragment = (TabsFragment) TabsFragment.instantiate(mActivity,
							mClass.getName());
					if(m_args != null) {
						fragment.setArguments(m_args);
						m_args = null;
					}
					fragment.setTabListener(this);
					mFragmentStack.push(fragment);
					ft.add(android.R.id.content, mFragmentStack.peek(), mTag);
				} else {
					ft.attach(mFragmentStack.peek());
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v7.app.ActionBar.TabListener#onTabUnselected(android
		 * .support.v7.app.ActionBar.Tab,
		 * android.support.v4.app.FragmentTransaction)
		 */
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Same teardown as the TabsFragment overload: the meeting tab is emptied, and other
			// tabs detach their top.
			if(mTag.equals("meeting")) {
				if(!MeetingControl.getInstance().hasActiveMeeting()){
					MeetingFragment.disconnect();
				}				
				while(mFragmentStack.isEmpty() == false) {
					ft.remove(mFragmentStack.pop());
				}
			} else if(mFragmentStack.size() > 0) {
				ft.detach(mFragmentStack.peek());
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v7.app.ActionBar.TabListener#onTabReselected(android
		 * .support.v7.app.ActionBar.Tab,
		 * android.support.v4.app.FragmentTransaction)
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			popFragmentStackToRoot();
		}

		/**
		 * Clear the stack.
		 */
		public void clear() {
			// Only the listener's stack is emptied; no fragment transaction is started here.
			mFragmentStack.clear();
		}
		
		public void setTabArgs(Bundle args) {
			// The stored args are used by the next selection that finds the stack empty.
			m_args = args;
		}

		private final TabsActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		/**
		 * The top entry is the visible fragment and the bottom entry is the tab's root; the
		 * activity also accesses this stack directly in onBackPressed.
		 */
		private final Stack<TabsFragment> mFragmentStack;
		private Bundle m_args = null;

	}

	/**
	 * The selection is restored by position after the rebuild, so if the meeting tab appears or
	 * disappears the same index can select a different tab.
	 */
	public void reloadCurrentTab(){
		int index = this.getSupportActionBar().getSelectedNavigationIndex();
		setupTabs();
		this.getSupportActionBar().setSelectedNavigationItem(index);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rendavo.android.mobileassistant.PassProtectedActivity#onCreate(android
	 * .os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// if user clicked on a Favorite go to favorite tab
		setupTabs();
		// The favorites index comes from a tag lookup, so it stays correct whether or not the
		// meeting tab exists.
		if(this.getIntent().getBooleanExtra("FavExist", false) == true) {
    	    Toast.makeText(this, "egeweg", Toast.LENGTH_LONG).show();
    	    this.getSupportActionBar().setSelectedNavigationItem(findTabIndexWithTag("favorites"));
    	}
		
		// A saved index under "selected_tab_index" is read back here, defaulting to HOME_FRAGMENT
		// (0).
		if (savedInstanceState != null) {
		    int selectedTab = savedInstanceState.getInt(
		            "selected_tab_index",
		            HOME_FRAGMENT);
		    getSupportActionBar().setSelectedNavigationItem(selectedTab);
		}
		
		// This only records the requests; the transitions run later in onPostResume, after the
		// tabs exist.
		handleIntent();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // NOTE: Don't save anything.
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PASS_CODE_REQUEST) {
			// Rebuild the tabs on the next resume
			m_fromIntent = true;
		} else {
			// Request codes other than the pass-code request are left to the base implementation.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return the new intent, which handleIntent and
		// transitionToFavoriteInfo read; m_fromIntent forces a tab rebuild on the next resume.
		m_fromIntent = true;
		super.setIntent(intent);
		handleIntent();
	}

	/**
	 * Every field is overwritten on each call, so a new intent without a given extra cancels an
	 * earlier pending request of that kind.
	 */
	protected void handleIntent() {
		// Get activity intent and record all navigation flags.
		Intent intent = this.getIntent();
		if(intent != null) {
			m_goToSupportInfo = intent.getBooleanExtra(
					TabsActivity.TRANSITION_TO_SUPPORT_INFO, false);
			m_goToSettings = intent.getBooleanExtra(
					TabsActivity.TRANSITION_TO_SETTINGS, false);
			m_notificationConferenceCode = intent.getStringExtra(
					"notificationConfCode");
			m_goToUserDetails = intent.getBooleanExtra(
					TabsActivity.TRANSITION_TO_USER_DETAILS, false);
			m_goToCalendar = intent.getBooleanExtra(
					TabsActivity.TRANSITION_TO_CALENDAR, false);
			m_goToHistory = intent.getBooleanExtra(
					TabsActivity.TRANSITION_TO_HISTORY, false);
			m_goToFavorites = intent.getBooleanExtra(
					TabsActivity.TRANSITION_TO_FAVORITES, false);
			m_goToFavoriteInfo = intent.getBooleanExtra(
					TabsActivity.TRANSITION_TO_FAVORITEINFO, false);
		} else {
			m_goToSupportInfo = false;
			m_goToSettings = false;
			m_notificationConferenceCode = null;
			m_goToUserDetails = false;
			m_goToCalendar = false;
			m_goToHistory = false;
			m_goToFavorites = false;
			m_goToFavoriteInfo = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		boolean handled = false;
		StackTabListener<?> activeTabListener = getCurrentTabListener();
		// getCurrentTabListener returns the listener of the selected tab.
		Stack<TabsFragment>stack = activeTabListener.mFragmentStack;
		// Removing entries through the iterator changes only the listener's stack; no fragment
		// transaction is issued for them here.
		Iterator<TabsFragment> it = stack.iterator();
		// Drop meeting details and home fragments from the stack before popping.
		while (it.hasNext()) {
		    TabsFragment f = it.next();
		    if (f instanceof MeetingDetailsFragment|| f instanceof HomeScreenFragment) {
		        it.remove();
		    }
		}
		
		// popFragmentStack refuses to pop the last entry; for example, a filtered stack of
		// [Calendar, SupportInfo] pops SupportInfo and returns true, while [Calendar] returns
		// false.
		handled = activeTabListener.popFragmentStack();
		if(handled == false) {
			int index = this.getSupportActionBar().getSelectedNavigationIndex();
			// Back on the first tab leaves the activity. On any other tab, the first tab is
			// selected.
			if(index <= 0) {
				super.onBackPressed();
			} else {
				this.getSupportActionBar().setSelectedNavigationItem(0);
			}
		}
	}

	/**
	 * A positive number switches the meeting tab to a custom view showing a title and a badge
	 * count; zero or a negative number restores the plain text label. Any IllegalStateException is
	 * printed and ignored.
	 */
	public void setBadgeNumber(int number) {
		try {
			final AccountManager accountManager = AccountManager.getInstance();
			if(accountManager != null && accountManager.getActiveAccount() != null) {
				if (number > 0) {
					// The custom view is inflated only once and then reused, and the tab's own
					// text is cleared so that only the custom title shows.
					if(getSupportActionBar().getTabAt(MEETING_TAB_INDEX).getCustomView() == null) {
						View mView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
								R.layout.meeting_tab_customview, null);
						getSupportActionBar().getTabAt(MEETING_TAB_INDEX).setCustomView(mView);
						getSupportActionBar().getTabAt(MEETING_TAB_INDEX).setText((CharSequence) null);
					}
					((TextView) getSupportActionBar().getTabAt(MEETING_TAB_INDEX).getCustomView().findViewById(R.id.tabTitle)).setText(getString(R.string.Meeting).toUpperCase(Locale.getDefault()));
					((TextView) getSupportActionBar().getTabAt(MEETING_TAB_INDEX).getCustomView().findViewById(R.id.badge_number_text)).setText(Integer.toString(number));
				} else {
					// check if we need to hide the badge..
					if(getSupportActionBar().getTabAt(MEETING_TAB_INDEX).getCustomView() != null) {
						// Removing the custom view hides the badge, and the plain label is set
						// again.
						getSupportActionBar().getTabAt(MEETING_TAB_INDEX).setCustomView((View) null);
						getSupportActionBar().getTabAt(MEETING_TAB_INDEX).setText(R.string.Meeting);
					}
				}
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Registered in registerForNotifications for the four actions listed there; onReceive takes no
	 * action.
	 */
	private final BroadcastReceiver m_onAccountChangedListener = new BroadcastReceiver() {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private void registerForNotifications() {
		// Unregistering first keeps repeated onPostResume calls from registering the same receiver
		// twice.
		unregisterForNotifications();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.android.mobileassistant.account_participants_waiting");
		filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
		filter.addAction("com.rendavo.android.mobileassistant.participant_has_left");
		filter.addAction("com.rendavo.android.mobileassistant.conference_ended");

		LocalBroadcastManager.getInstance(TabsActivity.this).registerReceiver(
				m_onAccountChangedListener, filter);
	}

	private void unregisterForNotifications() {
		LocalBroadcastManager.getInstance(TabsActivity.this).unregisterReceiver(
				m_onAccountChangedListener);
	}

	/**
	 * Reads the waiting-room count for the active account's conference ID and passes it to
	 * setBadgeNumber; an IllegalStateException is printed and ignored.
	 */
	private void updateBadge() {
		try {
			AccountManager accountmgr = AccountManager.getInstance();
			if(accountmgr!=null && accountmgr.getActiveAccount() != null){
				setBadgeNumber(AccountManager.getInstance().getWaitingRoomCountForAccount(AccountManager.getInstance().getActiveAccount().getConferenceID()));
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rendavo.android.mobileassistant.PassProtectedActivity#onPostResume()
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();

		// The rebuild runs before any transition, so tag lookups find the newly created listeners.
		if(m_fromIntent) {
			m_fromIntent = false;
			setupTabs();
		}

		// Only the first pending request in this order is handled on each resume; any others stay
		// set until a later resume or until handleIntent overwrites them.
		if(m_notificationConferenceCode != null) {
			transitionToMeetingOnHold(m_notificationConferenceCode);
			m_notificationConferenceCode = null;
		} else if(m_goToSupportInfo) {
			m_goToSupportInfo = false;
			transitionToSupportInfo();
		} else if(m_goToSettings) {
			m_goToSettings = false;
			transitionToSettings();
		} else if(m_goToUserDetails) {
			m_goToUserDetails = false;
			transitionToUserDetails();
		} else if(m_goToCalendar) {
			m_goToCalendar = false;
			transitionToCalendar();
		} else if(m_goToFavorites) {
			m_goToFavorites = false;
			transitionToFavorites();
		} else if(m_goToFavoriteInfo) {
			m_goToFavoriteInfo = false;
			transitionToFavoriteInfo();
		} else if(m_goToHistory) {
			m_goToHistory = false;
			transitionToHistory();
		}

		// Matched by the unregister call in onPause.
		registerForNotifications();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rendavo.android.mobileassistant.PassProtectedActivity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		unregisterForNotifications();
	}

	/**
	 * @param index
	 * @return StackTabListener<?>
	 */
	public StackTabListener<?> getTabListener(int index) {
		// Returns null for any out-of-range index, including -1.
		StackTabListener<?> tabListener = null;
		if(m_tabListeners.size() > index && index >= 0) {
			tabListener = m_tabListeners.get(index);
		}
		return tabListener;
	}

	/**
	 * @return StackTabListener<?>
	 */
	public StackTabListener<?> getCurrentTabListener() {
		return getTabListener(getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * @param tag
	 * @return integer
	 */
	public int findTabIndexWithTag(String tag) {
		// Returns the position of the first listener with the tag, or -1 if no listener has it.
		int index = -1;

		for(int i = 0; i < m_tabListeners.size(); i++){
			if(m_tabListeners.get(i).mTag.equals(tag)){
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * @param tag
	 * @return StackTabListener<?>
	 */
	public StackTabListener<?> getTabWithTag(String tag) {
		StackTabListener<?> tabListener = null;
		int index = findTabIndexWithTag(tag);
		if(index != -1) {
			tabListener = m_tabListeners.get(index);
		}
		return tabListener;
	}

	public void transitionToSettings() {
		// Only selects the settings tab; unlike the other transitions, it pushes no fragment.
		StackTabListener<?> settingsTab = getTabWithTag("settings");
		if(settingsTab != null) {
			getSupportActionBar().setSelectedNavigationItem(
					findTabIndexWithTag("settings"));
		}
	}

	public void transitionToSupportInfo() {
		StackTabListener<?> settingsTab = getTabWithTag("settings");
		// Selecting first lets onTabSelected push a root onto an empty stack, so pushFragment's
		// peek finds that root and detaches it instead of taking the empty-stack branch.
		if(settingsTab != null) {
			getSupportActionBar().setSelectedNavigationItem(
					findTabIndexWithTag("settings"));
			settingsTab.pushFragment(new SupportInfoFragment());
		} else {
			// Without a settings tab, the fragment goes onto the listener of the selected tab.
			getCurrentTabListener().pushFragment(new SupportInfoFragment());
		}
	}

	public void transitionToUserDetails() {
		StackTabListener<?> settingsTab = getTabWithTag("settings");
		if(settingsTab != null) {
			getSupportActionBar().setSelectedNavigationItem(
					findTabIndexWithTag("settings"));
			settingsTab.pushFragment(new UserDetailsFragment());
		} else {
			getCurrentTabListener().pushFragment(new UserDetailsFragment());
		}
	}

	public void transitionToCalendar() {
		StackTabListener<?> settingsTab = getTabWithTag("calendar");
		if(settingsTab != null) {
			getSupportActionBar().setSelectedNavigationItem(
					findTabIndexWithTag("calendar"));
			settingsTab.pushFragment(new TabsCalendarFragment());
		} else {
			getCurrentTabListener().pushFragment(new TabsCalendarFragment());
		}
	}
	
	public void transitionToFavorites() {
		StackTabListener<?> settingsTab = getTabWithTag("favorites");
		if(settingsTab != null) {
			getSupportActionBar().setSelectedNavigationItem(
					findTabIndexWithTag("favorites"));
			settingsTab.pushFragment(new FavoritesFragment());
		} else {
			
			getCurrentTabListener().pushFragment(new FavoritesFragment());
			// reloadCurrentTab rebuilds every listener, so the favorites selection below goes to a
			// newly created listener.
			reloadCurrentTab();
			// tabCount - 3 is the position of the "favorites" tab, because only history and
			// settings follow it. With 6 tabs that is 3; without the meeting tab, 5 tabs give 2.
			int index = this.getSupportActionBar().getTabCount() - 3;
			this.getSupportActionBar().setSelectedNavigationItem(index);
		}
	}
	
	public void transitionToFavoriteInfo() {
		// Absent extras give null names and false for GOTO_INFO; all three are copied into the new
		// fragment's arguments.
		Intent intent =this.getIntent(); 
		String firstName = intent.getStringExtra("FIRST_NAME");
		String lastName = intent.getStringExtra("LAST_NAME");
		Boolean gotoInfo = intent.getBooleanExtra("GOTO_INFO", false); 
		TabsFragment fragment = new FavoritesFragment(); 
		
		Bundle args = new Bundle(); 
		args.putString("FIRST_NAME", firstName); 
		args.putString("LAST_NAME",lastName); 
		args.putBoolean("GOTO_INFO", gotoInfo);
		fragment.setArguments(args); 
	
		// The tabs are rebuilt before the favorites position is computed, so the tab count
		// reflects the current account state.
		reloadCurrentTab();
		int index = this.getSupportActionBar().getTabCount() - 3;
		this.getSupportActionBar().setSelectedNavigationItem(index);
		
		// The push happens after selection, so the favorites root created by onTabSelected is
		// detached beneath this fragment.
		getCurrentTabListener().pushFragment(fragment); 
	}

	public void transitionToHistory() {
		StackTabListener<?> settingsTab = getTabWithTag("history");
		if(settingsTab != null) {
			getSupportActionBar().setSelectedNavigationItem(
					findTabIndexWithTag("history"));
			settingsTab.pushFragment(new HistoryFragment());
		} else {
			getCurrentTabListener().pushFragment(new HistoryFragment());
		}
	}
	
	/**
	 * The args are stored before selection so that onTabSelected gives them to a newly created
	 * meeting root; if the meeting stack is not empty, they stay stored until it next is.
	 */
	public void transitionToMeetingOnHold(String notificationConferenceCode) {
		Bundle args = new Bundle();
		args.putString("notificationConfCode",
				notificationConferenceCode);

		StackTabListener<?> meetingTab = getTabWithTag("meeting");
		// Without a meeting tab nothing happens, and onPostResume has already cleared the
		// conference code.
		if(meetingTab != null) {
			meetingTab.setTabArgs(args);
			getSupportActionBar().setSelectedNavigationItem(
					findTabIndexWithTag("meeting"));
		}
	}

	/**
	 * If the account lookup throws, the account stays null and the meeting tab is left out, giving
	 * home, calendar, favorites, history and settings; with an account, meeting follows home.
	 */
	public void setupTabs() {
		ActionBar actionBar = getSupportActionBar();
		StackTabListener<?> tabListener = null;
		RendavoAccount account = null;
		try {
			// Get active account
			account = AccountManager.getInstance().getActiveAccount();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Set up the action bar and tabs.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// Old tabs are removed before the listeners are cleared and replaced, so the action bar
		// and m_tabListeners are rebuilt together in the same order.
		actionBar.removeAllTabs();

		// Remove all tab listeners
		for(StackTabListener<?> listener : m_tabListeners){
			listener.clear();
		}
		m_tabListeners.clear();

		// Tab for Home view.
		tabListener = new StackTabListener<HomeScreenFragment>(this, "home",
				HomeScreenFragment.class);
		actionBar.addTab(actionBar.newTab().setText(R.string.menuHome)
				.setTabListener(tabListener));
		m_tabListeners.add(tabListener);

		// Tab for Meeting view. (only with an active account)
		if(account != null) {
			tabListener = new StackTabListener<ServerWebOnlyFragment>(this, "meeting",
					ServerWebOnlyFragment.class);
			actionBar.addTab(actionBar.newTab().setText(R.string.menuMeeting)
					.setTabListener(tabListener));
			m_tabListeners.add(tabListener);
		}

		tabListener = new StackTabListener<TabsCalendarFragment>(this, "calendar",
				TabsCalendarFragment.class);
		actionBar.addTab(actionBar.newTab().setText(R.string.menuCalendar)
				.setTabListener(tabListener));
		m_tabListeners.add(tabListener);
		
		tabListener = new StackTabListener<FavoritesFragment>(this, "favorites",
				FavoritesFragment.class);
		actionBar.addTab(actionBar.newTab().setText(R.string.menuFavorites)
				.setTabListener(tabListener));
		m_tabListeners.add(tabListener);

		// Tab for History view.
		tabListener = new StackTabListener<HistoryFragment>(this, "history",
				HistoryFragment.class);
		actionBar.addTab(actionBar.newTab().setText(R.string.menuHistory)
				.setTabListener(tabListener));
		m_tabListeners.add(tabListener);

		// Tab for Settings view.
		tabListener = new StackTabListener<SettingsFragment>(this, "settings",
				SettingsFragment.class);
		actionBar.addTab(actionBar.newTab().setText(R.string.menuSettings)
				.setTabListener(tabListener));
		m_tabListeners.add(tabListener);

		// Set navigation mode to tabs
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	/**
	 * fromWaitingRoom is passed as a boolean extra under the fromwaitingroom key.
	 */
	public void goToMeetingControl(boolean fromWaitingRoom) {
		Intent intent = new Intent(this, TabsMeetingControlActivity.class);
		intent.putExtra("com.rendavo.android.mobileassistant.fromwaitingroom",
				fromWaitingRoom);
		startActivity(intent);
	}

	/**
	 * One listener per action-bar tab, in tab order, replaced on each setupTabs call.
	 */
	private List<StackTabListener<?>> m_tabListeners = new ArrayList<StackTabListener<?>>();
}
