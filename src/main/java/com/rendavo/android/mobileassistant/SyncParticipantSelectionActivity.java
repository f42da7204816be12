/*
 * Shows the web-only participants of the main conference room, grouped under first-letter headers,
 * so the user can pick one to sync with the participant whose ID arrives in the intent extra.
 * prepareParticipantsList fills the full grouping once, then copies it into the displayed map that
 * the adapter reads through the same reference and its live key set. performSearch rebuilds only
 * the displayed map and notifies the adapter. The adapter flattens each group into one header row
 * followed by its participant rows. Tapping a participant row sends the sync request and returns
 * to TabsMeetingControlActivity.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantComparatorByName;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SyncParticipantSelectionActivity extends BaseSearchActivity {

	/**
	 * Complete grouping built once in onCreate; search reads it and never changes it.
	 */
	private final TreeMap<String, TreeSet<ConferenceParticipant>> m_allPartsToSync;
	/**
	 * Groups currently shown; the adapter holds this same map, so clearing or refilling it here
	 * changes the rows once notifyDataSetChanged is called.
	 */
	private final TreeMap<String, TreeSet<ConferenceParticipant>> m_partsToSync;
	private ListView m_listView;
	SyncParticipantsAdapter m_adapter;
	/**
	 * Source participant for the sync, looked up from the intent extra on every resume; taps do
	 * nothing while it is null.
	 */
	ConferenceParticipant m_confParticipant = null;
	
	public SyncParticipantSelectionActivity() 
	{
		super();
		
		m_allPartsToSync = new TreeMap<String, TreeSet<ConferenceParticipant>>();
		m_partsToSync = new TreeMap<String, TreeSet<ConferenceParticipant>>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		m_tvTitle.setText(R.string.BTNsyncParticipant);
		m_addButton.setVisibility(View.INVISIBLE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		
		m_listView = (ListView)findViewById(R.id.search_list);

		// Must run before the adapter is built, because the adapter takes its header key set from
		// this map when it is constructed.
		prepareParticipantsList();

		m_adapter = new SyncParticipantsAdapter(m_partsToSync, this);
		m_listView.setAdapter(m_adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume rather than once, so a newer intent can supply a different
		// participant.
		handleIntent();
	}	
	
	private void handleIntent() {
		String PID = this.getIntent().getStringExtra("com.rendavo.android.mobileassistant.participantid");
		
		if (PID != null)
			m_confParticipant = MeetingControl.getInstance().getParticipantManager().getParticipant(PID);
		else
			m_confParticipant = null;
	}		
	
	private void prepareParticipantsList()
	{
		ConferenceRoom mainRoom = MeetingControl.getInstance().getParticipantManager().getMainRoom();
		
		if(mainRoom != null) {
			final java.util.List<ConferenceParticipant> participantList = mainRoom.getAllWebOnlyParticipants();
			
			Iterator<ConferenceParticipant> partIterator = participantList.iterator();
			
			while(partIterator.hasNext()) {
				ConferenceParticipant participant = partIterator.next();
				
				// Header is the uppercased first character, so "bob" and "Bea" share "B"; names
				// that are empty or start with a digit or symbol go under VERY_FIRST_HEADER.
				String currentHeader;
				String listItemTxt = participant.getDisplayName().toString();
				if(listItemTxt.length() > 0) {
					currentHeader = listItemTxt.substring(0, 1).toUpperCase();
					if(!Character.isLetter(currentHeader.charAt(0))) {
						currentHeader = SyncParticipantsAdapter.VERY_FIRST_HEADER;
					}
				} else {
					currentHeader = SyncParticipantsAdapter.VERY_FIRST_HEADER; 
				}
				
				TreeSet<ConferenceParticipant> groupedPartsToSync;
				
				if(!m_allPartsToSync.containsKey(currentHeader)) {
					// Each group sorts by ParticipantComparatorByName, which also decides which
					// entries count as duplicates.
					groupedPartsToSync = new TreeSet<ConferenceParticipant>(new ParticipantComparatorByName());
					groupedPartsToSync.add(participant);
					m_allPartsToSync.put(currentHeader, groupedPartsToSync);
				} else {
					m_allPartsToSync.get(currentHeader).add(participant);
				}
			}
		}
		// The displayed map starts with the same TreeSet objects as the full map; a filtered
		// search later replaces them with new sets.
		m_partsToSync.putAll(m_allPartsToSync);
	}
	
	private static class SyncParticipantsAdapter extends BaseAdapter {

		public static final int HEADER = 0;
		public static final int ITEM = 1;
		public static final String VERY_FIRST_HEADER = "1A"; // starts with a digit, so it sorts before the letter headers in the TreeMap
		
		private TreeMap<String, TreeSet<ConferenceParticipant>> m_items;
		private Set<String> m_headers;
		private LayoutInflater m_inflater;
		private SyncParticipantSelectionActivity m_parentActivity;
		
		public SyncParticipantsAdapter(TreeMap<String, TreeSet<ConferenceParticipant>> items, SyncParticipantSelectionActivity parentActivity) {
			m_items = items;
			// A live key view, so header changes made in performSearch show up without rebuilding
			// the adapter.
			m_headers = m_items.keySet();
			m_parentActivity = parentActivity;
			m_inflater = LayoutInflater.from(m_parentActivity);
		}
		
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			
			int rowType = getItemViewType(position);
			
			ViewHolder holder;
			
			if(convertView == null) {
				if(rowType == SyncParticipantsAdapter.HEADER) {
					convertView = m_inflater.inflate(R.layout.list_item_simple_header, parent, false);
				} else {
					convertView = m_inflater.inflate(R.layout.list_item_very_simple, parent, false);
					// Only item rows get the click listener; header rows stay inert. Recycled
					// views keep the listener that suits them because getViewTypeCount keeps the
					// two row types apart.
					convertView.setOnClickListener(m_valueClickListener);
				}
				holder = new ViewHolder();
				holder.tvName = (TextView)convertView.findViewById(R.id.label_left);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// The tag is reset on every bind, so a recycled row's click handler reads the
			// participant it currently shows.
			holder.tag = item;
			
			if((item != null) && (holder != null) && (holder.tvName != null)) {
				if(rowType == SyncParticipantsAdapter.HEADER) {
					String headerTxt = (String)item;
					// The catch-all group gets a blank header instead of showing its sort key.
					if(!headerTxt.equalsIgnoreCase(VERY_FIRST_HEADER)) {
						holder.tvName.setText(headerTxt);
					} else {
						holder.tvName.setText(new String());
					}
				} else {
					ConferenceParticipant participant = (ConferenceParticipant)item;
					String DispName = participant.getDisplayName().toString();
					// The display name is shortened by UtilityManager with a limit of 28 before it
					// is shown.
					DispName = UtilityManager.getInstance().cropRightUIString(DispName, 28);
					holder.tvName.setText(DispName);
				}
			}

			return convertView;
		}
		
		@Override
		public int getCount() {
			// It's size 1 for header plus how many items this header has
			int size = 0;
			Iterator<String> headersKeysIterator = m_headers.iterator();

			while(headersKeysIterator.hasNext()) {
				String headerKey = headersKeysIterator.next();
				int currentHeaderItemsSize = m_items.get(headerKey).size();
				size += (currentHeaderItemsSize + 1);
			}
			
			return size;
		}

		@Override
		public Object getItem(int position) {
			Iterator<String> headersKeysIterator = m_headers.iterator();

			while(headersKeysIterator.hasNext()) {
				String currentHeaderKey = headersKeysIterator.next();
				TreeSet<ConferenceParticipant> items = m_items.get(currentHeaderKey);
				int currentHeaderItemsSize = items.size();
				int size = currentHeaderItemsSize + 1;
				int p = 0;
				if(position == p) {
					return currentHeaderKey;
				}
				if(position < size) {
					// Moves past the header row so the index counts from the group's first
					// participant.
					position -= 1;
					return getItemAt(position, items);
				} 
				position -= size;
			}
			return null;
		}

		/**
		 * Walks the sorted set in order to the index, because TreeSet has no indexed access; an
		 * index past the end returns null.
		 */
		public Object getItemAt(int position, TreeSet<ConferenceParticipant> items) {
			if(position > (items.size() - 1)) {
				return null;
			}
			
			Iterator<ConferenceParticipant> itemsIterator = items.iterator();
			int i = 0;
			
			while(itemsIterator.hasNext()) {
				ConferenceParticipant participant = itemsIterator.next();
				
				if(i == position) {
					return participant;
				}
				
				i++;
			}
			
			return null;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object object = getItem(position);
			
			// Headers are the only String rows, so the class alone picks the row type.
			if(object.getClass().equals(String.class)) {
				return HEADER;
			} else {
				return ITEM;
			}
		}

		@Override
		public long getItemId(int position) {
			// The flat position serves as the id, so ids change whenever search changes the rows.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		static class ViewHolder {
			Object tag;
			TextView tvName;
			}
		
		private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder  = (ViewHolder) v.getTag();
				ConferenceParticipant participant = (ConferenceParticipant) holder.tag;
				
				// Needs both the source from the intent and a participant row.
				if (m_parentActivity.m_confParticipant != null && participant != null) {
				
					String sourceeID = m_parentActivity.m_confParticipant.getPID();
					String destinationID = participant.getPID();
					
					// The unsync info is stored on the source participant before the sync request
					// goes out with destination first and source second.
					MeetingControl.getInstance().getParticipantManager().getParticipant(sourceeID).setUnsyncInfo(destinationID);
					MeetingControl.getInstance().requestSyncParticipants(destinationID, sourceeID);
					
					Intent intent = new Intent(m_parentActivity, TabsMeetingControlActivity.class);				
					// CLEAR_TOP pops the activities above an existing TabsMeetingControlActivity,
					// and finish closes this screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_parentActivity.startActivity(intent);
					m_parentActivity.finish();
				}
			}
		};	
	}
	
	@Override
	protected void performSearch(String searchPattern) {
		// A null pattern leaves the current list unchanged.
		if(searchPattern == null) {
			return;
		}
		
		m_partsToSync.clear();
		
		// An empty pattern restores every group.
		if("".equals(searchPattern)) {
			m_partsToSync.putAll(m_allPartsToSync);
		} else {
			Set<Map.Entry<String, TreeSet<ConferenceParticipant>>> entrySet = m_allPartsToSync.entrySet();
			
			Iterator<Map.Entry<String, TreeSet<ConferenceParticipant>>> entrySetIterator = entrySet.iterator();
			
			while(entrySetIterator.hasNext()) {
				Map.Entry<String, TreeSet<ConferenceParticipant>> entry = entrySetIterator.next();
				
				String key = entry.getKey();
				
				TreeSet<ConferenceParticipant> currentSet = m_allPartsToSync.get(key);
				Iterator<ConferenceParticipant> currentSetIterator = currentSet.iterator();
			
				while(currentSetIterator.hasNext()) {
					ConferenceParticipant participant = currentSetIterator.next();
					String name = participant.getDisplayName().toString().toLowerCase();		

					// Matching is a case-insensitive substring test on the display name. Matches
					// keep their original header, and groups with no match get no header.
					if(name.contains(searchPattern.toLowerCase())) {
						if(!m_partsToSync.containsKey(key)) {
							// Matches go into a new set, so the sets in the full grouping stay
							// whole for later searches.
							TreeSet<ConferenceParticipant> partset = new TreeSet<ConferenceParticipant>(new ParticipantComparatorByName());
							partset.add(participant);
							m_partsToSync.put(key, partset);
						} else  {
							m_partsToSync.get(key).add(participant);
						}
					}
				}
			}
		}
		m_adapter.notifyDataSetChanged();
	}	
}
