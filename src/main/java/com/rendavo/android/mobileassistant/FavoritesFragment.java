/*
 * Shows the saved conference profiles as a list grouped under string headers, and lets the user
 * open, edit, remove or add them. ConferenceProfileManager supplies a TreeMap of header to sorted
 * profile set, and SimpleMapCustomAdapter flattens it into header rows and profile rows.
 * onCreateView sets m_fromCreate so that the first onResume does not reload the profiles. Later
 * resumes call loadProfiles and notifyDataSetChanged. handleIntent and setUpLayout read the
 * fragment arguments to choose the caption mode, the verification source and an optional jump to
 * one profile's info screen. The verification source decides whether tapping a profile opens its
 * info screen or starts account verification.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FavoritesFragment extends BaseSearchFragment {

	private SimpleMapCustomAdapter m_adapter;
	private ListView m_listView;
	/**
	 * Set true at the end of onCreateView and cleared by the next handleIntent. The reload is
	 * skipped only for the resume that directly follows view creation.
	 */
	private boolean m_fromCreate = false;
	private boolean m_isMenuCreated = false;
	private LinearLayout m_parentLayout;
	/**
	 * Root view from the base class, kept so setUpLayout can look up the empty-list text views
	 * later.
	 */
	private View view;

	/**
	 * Starts as AddAccount and is replaced by setUpLayout from an ordinal in the arguments. The
	 * tap listener uses it to choose a target, and it is forwarded as an ordinal to
	 * AddFavoritesManuallyActivity.
	 */
	AccountVerificationActivity.VerificationSource m_verSource = AccountVerificationActivity.VerificationSource.AddAccount;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = super.onCreateView(inflater, container, savedInstanceState);
		m_tvTitle.setText(R.string.Favorites);
		m_addButton.setOnClickListener(m_addButtonListener);
		m_listView = (ListView) view.findViewById(R.id.search_list);

		m_deleteButton.setVisibility(View.INVISIBLE);
		m_deleteAllButton.setVisibility(View.GONE);
		m_deleteText.setVisibility(View.GONE);
		
		ConferenceProfileManager historyManager = ConferenceProfileManager
				.getInstance();
		// An empty query is passed here, and the adapter keeps this map, re-reading it only when
		// notified.
		m_adapter = new SimpleMapCustomAdapter(this, historyManager.getProfiles(new String()));
		m_listView.setAdapter(m_adapter);

		m_listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(final AdapterView<?> adapterView, View itemView,
							final int positon, long id) {

						// Header rows hold Strings, so a long press on a header is consumed
						// without showing the dialog.
						if (!(adapterView.getItemAtPosition(positon) instanceof ConferenceProfile)) {
							return true;
						}
						AlertDialog.Builder warnMessage = new AlertDialog.Builder(
								getActivity());
						warnMessage
								.setMessage(getString(R.string.areyouSureRemoveFav));
						// The buttons map as follows: negative is "yes" and removes the favorite,
						// neutral is "no" and cancels, positive is "edit".
						warnMessage.setNegativeButton(
								getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										ConferenceProfileManager profileManager = ConferenceProfileManager
												.getInstance();
										// The item is looked up again at click time from the
										// captured position.
										ConferenceProfile removeItem =  (ConferenceProfile)adapterView.getItemAtPosition(positon);
										boolean removed = profileManager.removeProfile(removeItem);
										// On failure the user gets a toast and the list is neither
										// refreshed nor re-laid out.
										if (!removed) {
											Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failedToRemoveFavorite), Toast.LENGTH_LONG).show();
											return;
										}
										m_adapter.notifyDataSetChanged();
										// Called after the refresh so the empty-state layout
										// appears when the last favorite is removed.
										setUpLayout();
										dialog.dismiss();
										return;
									}
								});
						warnMessage.setNeutralButton(R.string.txtNo,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
						warnMessage.setPositiveButton(R.string.BTNedit,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ConferenceProfile profile = (ConferenceProfile) adapterView.getItemAtPosition(positon);
										Intent intent = new Intent(
												getActivity(),
												AddFavoritesManuallyActivity.class);
										intent.putExtra("com.rendavo.android.mobileassistant.profileid", profile.getID());
										intent.putExtra("com.rendavo.android.mobileassistant.titleextra", getString(R.string.BTNedit));
										// The conference code extra is added only when the profile
										// has one.
										if (profile.getConferenceCode() != null) {
											intent.putExtra("confCode", profile.getConferenceCode());
										}
										startActivity(intent);
									}
								});

						warnMessage.show();

						return true;

					}
				});

		// Both the list and its parent layout get context menus. Their choices are handled in
		// onContextItemSelected.
		registerForContextMenu(m_listView);
		m_parentLayout = (LinearLayout) view.findViewById(R.id.layout_parent);
		registerForContextMenu(m_parentLayout);
		m_fromCreate = true;
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		handleIntent();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().closeContextMenu();
	}
	

	public void handleIntent() {
		if (!m_fromCreate) {
			ConferenceProfileManager pManager = ConferenceProfileManager
					.getInstance();
			pManager.loadProfiles("");
			m_adapter.notifyDataSetChanged();
		} 
		
		else {
			m_fromCreate = false;
		}
		
		setUpLayout();

		// getArguments() is used without a null check here and in setUpLayout, so the fragment
		// must be created with arguments. A missing GOTO_INFO key reads as false.
		Bundle bundle = getArguments();
		Boolean shouldGoToInfo = bundle.getBoolean("GOTO_INFO");
		if (shouldGoToInfo) {

			Long profileId = -1l;
			Boolean found = false;
			String firstName = bundle.getString("FIRST_NAME");
			String lastName = bundle.getString("LAST_NAME");

			// Clearing prevents the jump from repeating on the next resume. Because this is the
			// same bundle, later setUpLayout calls get -1 for the caption and verification-source
			// keys.
			getArguments().clear();

			// Scans every group in map order for the first profile whose first and last names both
			// equal the requested ones. The found flag stops the outer loop after the inner break.
			for (Map.Entry<String, TreeSet<ConferenceProfile>> entry : m_adapter
					.getItems().entrySet()) {
				if (found) {
					break;
				}
				for (ConferenceProfile profile : entry.getValue()) {
					Name name = profile.getName();
					if (name.getFirstName().equals(firstName)
							&& name.getLastName().equals(lastName)) {
						profileId = profile.getID();
						found = true;
						break;
					}
				}
			}

			// -1 stays as the marker for no match, in which case nothing is opened.
			if (profileId > -1) {
				FavoriteInfoFragment infoFramgment = new FavoriteInfoFragment();
				Bundle args = new Bundle();
				args.putLong(
						"com.rendavo.android.mobileassistant.profileid",
						profileId);
				infoFramgment.setArguments(args);
				startTabFragment(infoFramgment);
				
			}
			return;
		}
	}

	private void setUpLayout() {
		Bundle bundle = getArguments();		
		// A missing key yields -1, which takes the captioned branch unless -1 equals NO_CAPTION.
		int nocaption = bundle.getInt(TabsFavoritesHistoryActivity.NO_CAPTION_INTENT_EXTRA, -1);
		if (nocaption == TabsFavoritesHistoryActivity.NO_CAPTION) {
			m_rlHeader.setVisibility(View.GONE);
			if (m_parentLayout != null) {
				// In caption-less mode with no favorites, the list is hidden, the branded
				// background is applied and a hint is shown in the second empty view.
				if (m_adapter.getItems() != null && m_adapter.getItems().isEmpty()) 
				{
					m_listView.setVisibility(View.GONE);
					switchBackground();
					TextView emptyText = (TextView) view.findViewById(R.id.empty_list_view_2);
					m_listView.setEmptyView(emptyText);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(getString(R.string.confCodeLengthHint));
				}
			}
		} 
		else {			
			m_rlHeader.setVisibility(View.VISIBLE);	
			TextView emptyText = (TextView) view.findViewById(R.id.empty_list_view);
			m_listView.setEmptyView(emptyText);
			emptyText.setText(R.string.emptyFavoritesList);
		}
		int i = bundle.getInt("com.rendavo.android.mobileassistant.verificationsource", -1);
		// The bounds check keeps a missing (-1) or out-of-range ordinal from indexing values(),
		// and in that case the current source is kept.
		if (i>=0 && i<AccountVerificationActivity.VerificationSource.values().length) {
			m_verSource = AccountVerificationActivity.VerificationSource.values()[i];
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onContextItemSelected(MenuItem menuItem) {
		// do not execute if not visible in pager
		if (!this.getUserVisibleHint())
			return false;

		switch (menuItem.getItemId()) {
		case R.id.add_favorite_from_history: {
			Bundle bundle = new Bundle();
			// The title extra is passed to HistoryFragment as its arguments.
			bundle.putString("com.rendavo.android.mobileassistant.history_title_extra", getString(R.string.AddFavorite));
			HistoryFragment f = new HistoryFragment();
			f.setArguments(bundle);
			startTabFragment(f);
			return true;
		}
		case R.id.add_favorite_manually: {
			Intent intent = new Intent(getActivity(), AddFavoritesManuallyActivity.class) ;
			intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
			startActivity(intent);
			return true;
		}
		}
		return super.onContextItemSelected(menuItem);
	}

	

	/**
	 * Opens the manual add screen with the current verification source ordinal.
	 */
	protected View.OnClickListener m_addButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					AddFavoritesManuallyActivity.class);
			intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());

			startActivity(intent);
		}
	};

	/**
	 * Flattens the map so each key becomes one header row followed by its profiles in set order.
	 * For example, with "A" holding two profiles and "B" one, the rows are 0 "A", 1–2 A's
	 * profiles, 3 "B" and 4 B's profile, so the count is 5.
	 */
	private static class SimpleMapCustomAdapter extends BaseAdapter {

		static class LVOViewHolder {
			public TextView labelText;
			public TextView valueText;
			public TextView labelText2;
			public TextView valueText2;
			/**
			 * Updated on every bind so a recycled row always points at the item currently shown in
			 * it.
			 */
			public Object tag;
		}

		private LayoutInflater m_Inflater;
		private TreeMap<String, TreeSet<ConferenceProfile>> m_items;
		private Set<String> m_headers;
		
		private FavoritesFragment m_parentFragment;

		public SimpleMapCustomAdapter(FavoritesFragment parent,
				TreeMap<String, TreeSet<ConferenceProfile>> items) {

			m_parentFragment = parent;
			m_Inflater = LayoutInflater.from(m_parentFragment.getActivity());
			m_items = items;
			m_headers = m_items.keySet();
		}

		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returns false, so this listener does not consume the long click.
				return false;
			}
		};
		
		private View.OnClickListener m_valueClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast requires the clicked view's tag to be an LVOViewHolder whose tag field
				// holds a ConferenceProfile.
				ConferenceProfile tag = (ConferenceProfile) ((LVOViewHolder)v.getTag()).tag;
				long profileId = tag.getID();
				String confcode = tag.getConferenceCode();
				// Any source except JoinMeeting opens the info fragment. JoinMeeting starts
				// AccountVerificationActivity with the source and profile id, then logs the
				// conference code.
				if (!m_parentFragment.m_verSource.equals(AccountVerificationActivity.VerificationSource.JoinMeeting)) {
					FavoriteInfoFragment infoFramgment = new FavoriteInfoFragment();

					Bundle args = new Bundle();
					args.putLong("com.rendavo.android.mobileassistant.profileid", profileId);

					infoFramgment.setArguments(args);
					m_parentFragment.startTabFragment(infoFramgment);
				} 
				else {
					Intent intent = new Intent(m_parentFragment.getActivity(), AccountVerificationActivity.class);
					intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_parentFragment.m_verSource.ordinal());
					intent.putExtra("com.rendavo.android.mobileassistant.profileid", profileId);					
					m_parentFragment.startActivity(intent);
					LoggerUtils.logEntryMethod(confcode, "from favorites");
				}
			}
		};

		public View getView(int position, View view, ViewGroup parent) {

			final Object item = getItem(position);
			final int itemType = getItemViewType(position);
			LVOViewHolder holder;

			if (view == null) {

				// A null item, which only occurs past the last row, is inflated with the profile
				// layout.
				if (item == null || itemType == ITEM) {
					view = m_Inflater.inflate(R.layout.list_item_favorite,
							parent, false);
					RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.layout_parent);
					layout.setOnClickListener(m_valueClickListener);
					layout.setOnLongClickListener(m_listenerLong);
				} else {
					view = m_Inflater.inflate(R.layout.list_item_simple_header,
							parent, false);
				}

				holder = new LVOViewHolder();
				holder.labelText = (TextView) view.findViewById(R.id.label_left);
				holder.valueText = (TextView) view
						.findViewById(R.id.label_right_up);
				holder.labelText2 = (TextView) view
						.findViewById(R.id.label_right);
				holder.valueText2 = (TextView) view
						.findViewById(R.id.label_right_down);
				view.setTag(holder);

			} else {
				// A recycled view is reused as is. With getViewTypeCount returning 2, ListView
				// hands back a view of the same type.
				holder = (LVOViewHolder) view.getTag();
			}

			if (item != null && holder != null) {
				holder.tag = item;
				if (holder.labelText != null) {
					if (itemType == HEADER) {
						holder.labelText.setText((String) item);
					} 
					else {
						holder.labelText.setText(((ConferenceProfile) item).getName().toString());						
						holder.labelText.setGravity(Gravity.CENTER_VERTICAL);
						// The single-argument setTextSize uses scaled-pixel units.
						holder.labelText.setTextSize(16); 	
						holder.labelText2.setVisibility(View.GONE);
						holder.valueText2.setVisibility(View.GONE);
						holder.labelText.setEllipsize(TextUtils.TruncateAt.END);
						holder.labelText.setSingleLine(true);
					}
				}
				if (holder.valueText != null) {
					if (itemType != HEADER) {
						holder.valueText.setText(((ConferenceProfile) item)
								.getConferenceCode());
						holder.valueText.setGravity(Gravity.CENTER_VERTICAL);
						holder.valueText.setTextSize(16);
					} 
					
				}
			
			}
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			// The exact class is compared, so only String items are treated as headers.
			if (item != null && item.getClass().equals(String.class)) {
				return HEADER;
			} else {
				return ITEM;
			}
		}

		public Object getItemAt(int arrayposition,
				TreeSet<ConferenceProfile> value) {
			// A TreeSet has no index access, so this walks the set up to the requested element. An
			// index past the end returns null.
			if (arrayposition <= value.size() - 1) {
				int i = 0;
				for (ConferenceProfile profile : value) {
					if (i == arrayposition) {
						return profile;
					}
					i++;
				}
			}
			return null;
		}

		@Override
		public int getCount() {
			int count = 0;
			for (String header : m_headers) {
				// The +1 counts the header row of each group.
				count += m_items.get(header).size() + 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Subtracts each group's size plus one until the position lands inside a group. With
			// the example above, position 4 minus 3 becomes 1 in "B", which is that group's
			// profile at index 0. Position 0 within a group is its header.
			for (String key : m_headers) {
				TreeSet<ConferenceProfile> value = m_items.get(key);
				int size = value.size() + 1;
				if (position == 0) {
					return key;
				} else if (position < size) {
					return getItemAt(position - 1, value);
				} else {
					position -= size;
				}
			}
			// Reached only for positions at or beyond getCount().
			return null;
		}

		public TreeMap<String, TreeSet<ConferenceProfile>> getItems() {
			return m_items;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids are not stable across data changes.
			return position;
		}

		public final static int HEADER = 0;
		public final static int ITEM = 1;

		@Override
		public int getViewTypeCount() {
			// Matches the two view types, HEADER 0 and ITEM 1, returned by getItemViewType.
			return 2;
		}
	}

	@Override
	protected void performSearch(String query) {
		// The returned map is not used. The adapter only re-reads its own map on notify.
		ConferenceProfileManager.getInstance().getProfiles(query);
		m_adapter.notifyDataSetChanged();
	}

	
	public void switchBackground() {
		Resources res = getResources();
		int color = BrandManager.getInstance().getBackgroundColor();
		Drawable drawable = res.getDrawable(R.drawable.homescreen_tile);
		// DST_ATOP draws the tile over the brand color, with the result limited to the color's
		// alpha.
		drawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
			m_parentLayout.setBackground(drawable);
	}
	

}
