package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

/**
 * Everything Activity that needs an "Options Menu" should subclass this or call
 * the static methods to get a menu. This overrides the
 * onCreateOptionsMenu(Menu) method to handle inflating a menu.
 *
 */
public abstract class OptionsMenuActivity extends PinProtectedActivity {
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is cleared and re-inflated every time it is prepared, so item visibility
		// follows the current account state. Inflating without clearing would add duplicate items.
		return recreateOptionsMenu(menu, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createOptionsMenu(menu, this);
	}

	/**
	 * Inflate the options menu based on which activities we're in.
	 * 
	 * @param menu
	 * @param parentActivity
	 * @return always true
	 */
	public static boolean createOptionsMenu(Menu menu, Activity parentActivity) {
	
		MenuInflater inflater = parentActivity.getMenuInflater();
		RendavoAccount account = AccountManager.getInstance()
				.getActiveAccount();
	
		// These four activities get only the search menu and skip every visibility rule below.
		// Matching uses instanceof, so subclasses of a listed activity take the same branch.
		if (parentActivity instanceof DialInNumbersSelectionActivity
				|| parentActivity instanceof SearchableActivity
				|| parentActivity instanceof TimeZoneSelectionActivity
				|| parentActivity instanceof SyncParticipantSelectionActivity) {
			// show a SEARCH ONLY menu
			inflater.inflate(R.menu.options_menu_search_only, menu);
		} else {
			// show a ZERO ACCT appropriate menu
			if (account == null) {
				// With no active account the limited menu is inflated. Every findItem below is
				// null-checked, so a rule for an item the inflated menu lacks is skipped.
				inflater.inflate(R.menu.options_menu_limited, menu);
			} else {
				// only show a FULL menu if a valid acct exists
				inflater.inflate(R.menu.options_menu, menu);
			}
	
			// turn off search for activities that aren't Searchable
			MenuItem item;
	
			if (parentActivity instanceof SupportInfoActivity
					|| parentActivity instanceof FavoritesActivity) {
				item = menu.findItem(R.id.search_mnu_item);
				if (item != null) {
					item.setVisible(true);
				}
			} else {
				item = menu.findItem(R.id.search_mnu_item);
				if (item != null) {
					item.setVisible(false);
				}
			}
	
				// turn off today for activities that don't need it
			if (parentActivity instanceof CalendarListActivity
					|| parentActivity instanceof CalendarMonthActivity) {
				item = menu.findItem(R.id.today_mnu_item);
				if (item != null) {
					item.setVisible(true);
				}
			} else {
				item = menu.findItem(R.id.today_mnu_item);
				if (item != null) {
					item.setVisible(false);
				}
			}
	
			if (parentActivity instanceof CalendarListActivity
					|| parentActivity instanceof CalendarMonthActivity
					|| parentActivity instanceof FavoritesActivity
					|| parentActivity instanceof TabsFavoritesHistoryActivity) {
				if (parentActivity instanceof CalendarListActivity
						|| parentActivity instanceof CalendarMonthActivity) {
					// This tests the stored account list, not the active account that chose the
					// menu resource above.
					if (AccountManager.getInstance().getAccounts().size() == 0) {
						// No account, hide add menu item
						item = menu.findItem(R.id.add_mnu_item);
						if (item != null) {
							item.setVisible(false);
						}
					} else {
						item = menu.findItem(R.id.add_mnu_item);
						if (item != null) {
							item.setVisible(true);
						}
					}
				} else {
					item = menu.findItem(R.id.add_mnu_item);
					if (item != null) {
						item.setVisible(true);
					}
				}
			} else {
				item = menu.findItem(R.id.add_mnu_item);
				if (item != null) {
					item.setVisible(false);
				}
			}
	
				// turn on edit meeting when a user is viewing a meeting detail
			if (parentActivity instanceof MeetingDetailsActivity
					|| parentActivity instanceof FavoriteInfoActivity
					|| parentActivity instanceof UserDetailsActivity) {
				item = menu.findItem(R.id.edit_mnu_item);
				if (item != null) {
					item.setVisible(true);
				}
			} else {
				item = menu.findItem(R.id.edit_mnu_item);
				if (item != null) {
					item.setVisible(false);
				}
			}

			// turn on delete meeting when a user is viewing a meeting detail
			if (parentActivity instanceof MeetingDetailsActivity
					|| parentActivity instanceof HistoryInfoActivity) {
				item = menu.findItem(R.id.delete_mnu_item);
				if (item != null) {
					item.setVisible(true);
				}
			} else {
				item = menu.findItem(R.id.delete_mnu_item);
				if (item != null) {
					item.setVisible(false);
				}
			}
	
				// share history stays hidden in every case
			if (parentActivity instanceof HistoryActivity) {
				if (((HistoryActivity) parentActivity).m_isFromTabFavoritesHistoryActivity) {
					item = menu.findItem(R.id.share_mnu_item);
					if (item != null) {
						item.setVisible(false);
					}
				} else {
					item = menu.findItem(R.id.share_mnu_item);
					if (item != null) {
						item.setVisible(false);
					}
				}
			} else {
				item = menu.findItem(R.id.share_mnu_item);
				if (item != null) {
					item.setVisible(false);
				}
			}
		}
	
			return true;
	}

	/**
	 * The clear must come first because createOptionsMenu only inflates into the given menu and
	 * never removes items.
	 */
	public static boolean recreateOptionsMenu(Menu menu, Activity parentActivity) {
		clearOptionsMenu(menu);
		return createOptionsMenu(menu, parentActivity);
	}

	/**
	 * Clear the menu on close so it is rebuilt when it is next prepared.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		clearOptionsMenu(menu);
	}

	public static void clearOptionsMenu(Menu menu) {
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return optionsItemSelected(item, this);
	}

	/**
	 * Handle all the options menu item selections here. We'll route to the
	 * appropriate activity.
	 * 
	 * @param item
	 * @param parentActivity
	 * @return always true
	 */
	public static boolean optionsItemSelected(MenuItem item,
			Activity parentActivity) {
		Intent intent;
	
		// Handle item selection
		switch (item.getItemId()) {
		// With no valid conference and no active meeting, the web-only server screen opens.
		// Otherwise meeting control opens, unless the user is already in MeetingActivity.
		case R.id.meeting_mnu_item:
			if (!MeetingControl.getInstance().checkValidConference()
					&& !MeetingControl.getInstance().hasActiveMeeting()) {
				startMusicOnHoldConnection(parentActivity);
			} else {
				// This is an exact class comparison, so subclasses of MeetingActivity still
				// navigate to meeting control.
				if (!parentActivity.getClass().equals(MeetingActivity.class)) {
					// we have a meeting and we are not in a meeting activity
					returnToMeetingControl(parentActivity);
				}
			}

			break;
	
		case R.id.home_mnu_item:
			intent = new Intent(parentActivity, HomeScreenActivity.class);
			// With CLEAR_TOP, if the home screen is already in the task, the activities above it
			// are finished instead of stacking a second instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			parentActivity.startActivity(intent);
			break;
	
		case R.id.calendar_mnu_item:
			intent = new Intent(parentActivity, TabsCalendarActivity.class);
			parentActivity.startActivity(intent);
			break;
	
		case R.id.favorites_mnu_item:
			intent = new Intent(parentActivity, FavoritesActivity.class);
			parentActivity.startActivity(intent);
			break;
	
		case R.id.history_mnu_item:
			intent = new Intent(parentActivity, HistoryActivity.class);
			parentActivity.startActivity(intent);
			break;
	
		case R.id.settings_mnu_item:
			intent = new Intent(parentActivity, SettingsActivity.class);
			parentActivity.startActivity(intent);
			break;
		}
	
		// Unrecognised item ids also return true and are reported as handled, so no later handler
		// receives them.
		return true;
}

	/**
	 * Opens the meeting tabs if a connection is available; otherwise an error
	 * dialog is shown, from which the user can still continue to the meeting
	 * tabs.
	 * 
	 * @param parentActivity
	 *            the activity to start from
	 */
	public static void returnToMeetingControl(Activity parentActivity) {
		CommunicationManager m_commMgr = CommunicationManager.getInstance();
	
		// Only this online branch sets the fromwaitingroom extra. The offline dialog's Continue
		// path sends a waiting_reason extra instead.
		if (m_commMgr.isOnline(parentActivity.getApplicationContext())) {
			// get the meeting tabs activity going
			Intent intent = new Intent(parentActivity,
					TabsMeetingControlActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.rendavo.android.mobileassistant.fromwaitingroom",
					false);
			parentActivity.startActivity(intent);
		} else {
			Log.i("mm.debug", "There is no active connection!");
			// call the dialog if we're offline
			showConnectionErrorDialog(parentActivity);
		}
	}

	/** Opens the web-only server activity. */
	public static void startMusicOnHoldConnection(Activity parentActivity) {
		Intent intent = new Intent(parentActivity, ServerWebOnlyActivity.class);
		parentActivity.startActivity(intent);
	}

	/** Displays a dialog when we can't connect to the server. */
	private static void showConnectionErrorDialog(final Activity parentActivity) {
		AlertDialog alert = new AlertDialog.Builder(parentActivity).create();
		alert.setTitle("Connection Problem");
		alert
				.setMessage("There was a problem connecting to the meeting server,"
						+ " please check your internet connection."
						+ " You will not be able to see any status updates in your"
						+ " conference.");
		alert.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Continue opens the same meeting tabs as the online path, but passes waiting_reason 3
		// rather than fromwaitingroom.
		alert.setButton2("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(parentActivity,
						TabsMeetingControlActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent
						.putExtra("com.rendavo.android.mobileassistant.waiting_reason",
								3);
				parentActivity.startActivity(intent);
				dialog.dismiss();
			}
		});
		// The dialog is not cancellable, so the back key cannot dismiss it; the user must choose
		// Cancel or Continue.
		alert.setCancelable(false);
		alert.show();
	}
}
