/*
 * Lists conference history and favourites in a fragment. The rows come from an insertion-ordered
 * map that the profile manager builds for a search text: empty at first, then whatever
 * performSearch receives, which installs a new adapter for each search. The adapter chooses a row
 * layout from each key's exact class and name, then fills the row with cropped name, code, date
 * and time text. A tap on a favourite row resolves the shown code, either to a stored profile or
 * to the latest history entry for that code, and opens account verification with that ID. The
 * brand colour tints the parent layout's background.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * Displays conference history and favorites
 */
public class HistoryAndFavoritesFragment extends BaseSearchFragment {
	private volatile ListView m_listView;
	private LinearLayout m_parentLayout;
	private volatile SimpleMapCustomAdapter m_adapter;
	/**
	 * Its ordinal goes into the verification intent as the source extra.
	 */
	AccountVerificationActivity.VerificationSource m_verSource = AccountVerificationActivity.VerificationSource.JoinMeeting;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		m_listView = (ListView) view.findViewById(R.id.search_list);

		TextView tvEmptyListView_History = (TextView) view.findViewById(R.id.empty_list_view_2);
		// When the adapter has no rows, the list shows the conference-code length hint.
		m_listView.setEmptyView(tvEmptyListView_History);
		tvEmptyListView_History.setText(getString(R.string.confCodeLengthHint));

		// The search header from the base fragment is hidden here and again in onResume.
		if (m_rlHeader != null) {
			m_rlHeader.setVisibility(View.GONE);
		}
		m_parentLayout = (LinearLayout)view.findViewById(R.id.layout_parent);
		// Must follow the lookup of the parent layout, because switchBackground sets that layout's
		// background.
		switchBackground();
		ConferenceProfileManager cpm = ConferenceProfileManager.getInstance();

		// The adapter keeps this map for its whole life; performSearch replaces the adapter with one
		// built for the search text.
		m_adapter = new SimpleMapCustomAdapter(this, cpm.getHistoryFromNowSummary(this.getActivity().getApplicationContext(), ""));
		m_listView.setAdapter(m_adapter);
		registerForContextMenu(m_listView);
		return view;

	}

	public void onResume() {
		super.onResume();
		m_rlHeader.setVisibility(View.GONE);
		// Redraws from the adapter's current map; no new map is fetched here.
		m_adapter.notifyDataSetChanged();
	}

	@Override
	protected void performSearch(final String searchText) {
		ConferenceProfileManager cpm = ConferenceProfileManager.getInstance();
		// Each search builds a fresh map and adapter for the text and drops the previous ones.
		m_adapter = new SimpleMapCustomAdapter(this, cpm.getHistoryFromNowSummary(this.getActivity().getApplicationContext(), searchText));
		m_listView.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
	}
	public void switchBackground(){
		Resources resources = getResources();
		int resColor = BrandManager.getInstance().getBackgroundColor();

		Drawable drawable = resources.getDrawable(R.drawable.homescreen_tile);
		// DST_ATOP keeps the tile over the brand colour, which shows through the tile's
		// transparent areas.
		drawable.setColorFilter(resColor, PorterDuff.Mode.DST_ATOP);
		m_parentLayout.setBackground(drawable);


	}

	/**
	 * Maps the profile manager's map to list rows. Each key is one row, and a favourite's Integer
	 * value is a count shown as a suffix when above 1.
	 */
	private static class SimpleMapCustomAdapter extends BaseAdapter {
		/**
		 * View type IDs returned by getItemViewType; they must stay below getViewTypeCount so the
		 * list can recycle rows by type.
		 */
		public static final int HEADER = 0;
		public static final int ITEM_FULL = 1;
		public static final int ITEM_PART = 2;
		public static final int ITEM_FAV = 3;
		private LayoutInflater m_Inflater;
		private DateFormat m_dateFormat;
		private DateFormat m_timeFormat;
		private Set<ConferenceProfile> m_headers;
		private LinkedHashMap<ConferenceProfile, Integer> m_items;
		private HistoryAndFavoritesFragment m_parentFragment;

		public SimpleMapCustomAdapter(HistoryAndFavoritesFragment fragment, LinkedHashMap<ConferenceProfile,Integer> items) {
			m_dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			m_timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			m_parentFragment = fragment;
			m_Inflater = LayoutInflater.from(m_parentFragment.getActivity());
			m_items = items;
			// The live key set of the same map; it has the same size and order as the rows.
			m_headers = m_items.keySet();
		}

		public HistoryAndFavoritesFragment getParent() {
			return m_parentFragment;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// The item, its type and its count are all read before branching, so getValue runs for
			// every position.
			Object o = getItem(position);
			int objectType = getItemViewType(position);
			int value = getValue(position);
			// If there is something to display
			if (rowView == null) {
				if (o != null) {
					// Header rows get a layout and a holder here but no text.
					if (objectType == HEADER) { // header
						rowView = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
						LVOViewHolder holder = new LVOViewHolder();
						holder.labelText = (TextView) rowView.findViewById(R.id.label_left);
						holder.valueText = (TextView) rowView.findViewById(R.id.label_right);
						rowView.setTag(holder);
					} else if (objectType == ITEM_PART) {// partial object
						rowView = m_Inflater.inflate(R.layout.list_item_history_partial, parent, false);
						ViewHolder holder = new ViewHolder();
						holder.tvName = (TextView) rowView.findViewById(R.id.label_left_up);
						holder.tvCode = (TextView) rowView.findViewById(R.id.label_left);
						holder.tvDate = (TextView) rowView.findViewById(R.id.label_right_up);
						holder.tvTime = (TextView) rowView.findViewById(R.id.label_right_down);
						// Set holder.whatever fields with data
						rowView.setTag(holder);
						ConferenceHistory val = (ConferenceHistory) o;
						if (val != null) {
							// History rows crop the name to 35 characters.
							String leftText = UtilityManager.getInstance().cropRightUIString(val.getProfile().getName().toString(), 35);
							holder.tvName.setText(leftText);
							String rightText = UtilityManager.getInstance().cropRightUIString(val.getProfile().getConferenceCode());
							holder.tvCode.setText(rightText);
							if (holder.tvDate != null)
								holder.tvDate.setText(m_dateFormat.format(val.getStartDate()));
							if (holder.tvTime != null)
								holder.tvTime.setText(m_timeFormat.format(val.getStartDate()));
						}
					} else if (objectType == ITEM_FAV) // favorite
					{
						rowView = m_Inflater.inflate(R.layout.list_item_favorite, parent, false);

						LVOViewHolder holder = new LVOViewHolder();
						holder.labelText = (TextView) rowView.findViewById(R.id.label_left);
						holder.valueText = (TextView) rowView.findViewById(R.id.label_right);
						holder.tvDate = (TextView) rowView.findViewById(R.id.label_right_up);
						holder.tvTime = (TextView) rowView.findViewById(R.id.label_right_down);

						rowView.setTag(holder);
						if (holder.tvDate != null)
							holder.tvDate.setTag(holder.tvDate.getGravity());
						// Only favourite rows get the click listener. Recycling matches view
						// types, so a recycled favourite row already has it.
						rowView.setOnClickListener(m_valueClickListener);

						ConferenceProfile val = (ConferenceProfile) o;
						holder.tag = o;
						// Set holder.whatever fields with data
						if (val != null) {
							// Favourite names are cropped to 25 characters, shorter than the 35
							// used for history rows.
							String leftText = UtilityManager.getInstance().cropRightUIString(val.getName().toString(), 25);
							holder.labelText.setText(leftText);
							String rightText = UtilityManager.getInstance().cropRightUIString(val.getConferenceCode());
							holder.valueText.setText(rightText);
							// update duplicates visibility
							if (holder.labelText != null && value > 1) {
								leftText = leftText + " (" + String.valueOf(value) + ")";
								holder.labelText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
								holder.labelText.setText(leftText);
								holder.tvTime.setVisibility(View.GONE);
								holder.tvDate.setGravity(Gravity.CENTER_VERTICAL);
							}
							Date lastUsed = val.getLastUsed();
							if (holder.tvDate != null && (lastUsed != null))
								holder.tvDate.setText(m_dateFormat.format(lastUsed) + ", " + m_timeFormat.format(lastUsed));
						}
					} else if (objectType == ITEM_FULL) // full object
					{
						rowView = m_Inflater.inflate(R.layout.list_item_history_full, parent, false);
						ViewHolder holder = new ViewHolder();
						holder.tvName = (TextView) rowView.findViewById(R.id.label_left_up);
						holder.tvCode = (TextView) rowView.findViewById(R.id.label_left);
						holder.tvDate = (TextView) rowView.findViewById(R.id.label_right_up);
						holder.tvTime = (TextView) rowView.findViewById(R.id.label_right_down);
						// Set holder.whatever fields with data
						rowView.setTag(holder);
						ConferenceHistory val = (ConferenceHistory) o;
						if (val != null) {
							String leftText = UtilityManager.getInstance().cropRightUIString(val.getProfile().getName().toString(), 35);
							holder.tvName.setText(leftText);
							String rightText = UtilityManager.getInstance().cropRightUIString(val.getProfile().getConferenceCode());
							holder.tvCode.setText(rightText);
							if (holder.tvDate != null)
								holder.tvDate.setText(m_dateFormat.format(val.getStartDate()));
							if (holder.tvTime != null)
								holder.tvTime.setText(m_timeFormat.format(val.getStartDate()));
						}
					}
				}
			} else
			// rowView exists
			if (o != null) {
				if (objectType == ITEM_FULL || objectType == ITEM_PART) // history object
				{
					ViewHolder holder = new ViewHolder();
					holder.tvName = (TextView) rowView.findViewById(R.id.label_left_up);
					holder.tvCode = (TextView) rowView.findViewById(R.id.label_left);
					holder.tvDate = (TextView) rowView.findViewById(R.id.label_right_up);
					holder.tvTime = (TextView) rowView.findViewById(R.id.label_right_down);
					// Set holder.whatever fields with data
					rowView.setTag(holder);
					holder.tag = o;
					ConferenceHistory val = (ConferenceHistory) o;
					String leftText = UtilityManager.getInstance().cropRightUIString(val.getProfile().getName().toString(), 35);
					holder.tvName.setText(leftText);
					String rightText = UtilityManager.getInstance().cropRightUIString(val.getProfile().getConferenceCode());
					holder.tvCode.setText(rightText);

					if (holder.tvDate != null)
						holder.tvDate.setText(m_dateFormat.format(val.getStartDate()));
					if (holder.tvTime != null)
						holder.tvTime.setText(m_timeFormat.format(val.getStartDate()));
				} else if (objectType == ITEM_FAV) // favorite
				{
					LVOViewHolder holder = new LVOViewHolder();
					holder.labelText = (TextView) rowView.findViewById(R.id.label_left);
					holder.valueText = (TextView) rowView.findViewById(R.id.label_right);
					holder.tvDate = (TextView) rowView.findViewById(R.id.label_right_up);
					holder.tvTime = (TextView) rowView.findViewById(R.id.label_right_down);
					rowView.setTag(holder);
					ConferenceProfile val = (ConferenceProfile) o;
					holder.tag = o;
					String leftText = UtilityManager.getInstance().cropRightUIString(val.getName().toString(), 25);
					holder
							.labelText.setText(leftText);
					if (val.getConferenceCode() != null) {
						String rightText = UtilityManager.getInstance().cropRightUIString(val.getConferenceCode());
						holder.valueText.setText(rightText);

					} else {
						holder.valueText.setText("");
					}
					// update duplicates visibility
					if (holder.labelText != null && value > 1) {
						leftText = leftText + " (" + String.valueOf(value) + ")";
						holder.labelText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
						holder.labelText.setText(leftText);
						holder.tvTime.setVisibility(View.GONE);
						holder.tvDate.setGravity(Gravity.CENTER_VERTICAL);
					} else {
						holder.tvTime.setVisibility(View.VISIBLE);
						if (holder.tvDate != null && holder.tvDate.getTag() instanceof Integer)
							holder.tvDate.setGravity((Integer) holder.tvDate.getTag());
					}
					Date lastUsed = val.getLastUsed();
					if (holder.tvDate != null && (lastUsed != null))
						holder.tvDate.setText(m_dateFormat.format(lastUsed) + ", " + m_timeFormat.format(lastUsed));
				}
			}

			return rowView;
		}

		private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LVOViewHolder holder = (LVOViewHolder) view.getTag();
				// The code is the text currently shown in the value view, which is the cropped
				// form of the profile's conference code.
				String code = (String) holder.valueText.getText();
				ConferenceProfile cp = ConferenceProfileManager.getInstance().getProfileMatching(code);
                long pid;
				// A stored profile is passed by profile ID. Otherwise the most recent history
				// entry with that code is passed under the history ID extra.
				if (cp != null) {
                    pid = cp.getID();
                    Intent intent = new Intent(m_parentFragment.getActivity(), AccountVerificationActivity.class);
                    intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_parentFragment.m_verSource.ordinal());
                    intent.putExtra("com.rendavo.android.mobileassistant.profileid", pid);
                    m_parentFragment.startActivity(intent);
                    LoggerUtils.logEntryMethod(code, "from history");
				} else {
                    pid = ConferenceProfileManager.getInstance().getLastHistoryByCode(code).getID();
                    Intent intent = new Intent(m_parentFragment.getActivity(), AccountVerificationActivity.class);
                    intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_parentFragment.m_verSource.ordinal());
                    intent.putExtra("com.rendavo.android.mobileassistant.historyid", pid);
                    m_parentFragment.startActivity(intent);
                    LoggerUtils.logEntryMethod(code, "from history");
				}
			}
		};

		@Override
		public int getItemViewType(int position) {
			Object o = getItem(position);
			if (o.getClass().equals(String.class))
				return HEADER;
			if (o.getClass().equals(ConferenceHistory.class)) {
				if( "".equals(((ConferenceHistory)o).getProfile().getName().toString() ))
					return ITEM_PART;
				else
					return ITEM_FULL;
			}
			if (o.getClass().equals(ConferenceProfile.class))
				if ((((ConferenceProfile) o).getName() != null))
					return ITEM_FAV;
				else
					return HEADER;
			return HEADER;
		}

		/**
		 * Walks the set in its iteration order and returns the element at the position. A position
		 * past the end returns null, as does a negative one, because the counter never matches it.
		 * For example, a set of 3 with position 2 returns the third element, and position 3
		 * returns null.
		 */
		public Object getItemAt(int position, TreeSet<?> set) {
			int count = 0;
			if (position <= set.size() - 1) {
				for (Object o : set) {
					if (count == position)
						return o;
					count++;
				}
			}
			return null;
		}

		public int getCount() {
			return m_items.keySet().size();
		}

		public Object getItem(int position) {
			// Copies the key set into a new list on every call, so each lookup costs time
			// proportional to the number of rows. The order is the map's insertion order.
			return new ArrayList<>(m_items.keySet()).get(position);
		}

		/**
		 * Returns the map's value for a profile key. A null item, or a key with no value (unboxing
		 * null throws), is logged and gives 0.
		 */
		public int getValue(int position) {
			try {
				ConferenceProfile o = (ConferenceProfile) getItem(position);
				if (o != null) {
					return m_items.get(o);
				}
			} catch (NullPointerException npe) {
				Logger.defaultLogger.logThrown(npe);
			}
			return 0;

		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover the four type constants, 0 to 3.
			return 4; // Count of different layouts
		}

		static class ViewHolder {
			Object tag;

			TextView tvName;

			TextView tvTime;

			TextView tvDate;

			TextView tvCode;

		}

		static class LVOViewHolder {
			Object tag;

			TextView labelText;

			TextView valueText;

			TextView tvTime;

			TextView tvDate;
		}

	}
}
