/*
 * Shows the conference history from ConferenceProfileManager.getHistoryFromNow as a list, with a
 * header row for each map key followed by that key's entries. A tap on an entry does one of three
 * things: for the JoinMeeting verification source it opens AccountVerificationActivity; when a
 * title extra was supplied it starts the add-favorite flow; otherwise it opens
 * HistoryInfoActivity. The add-favorite flow may first fetch a dial-in number through
 * DialInNumberDownloadActivity, then opens AddFavoritesManuallyActivity and finishes this screen.
 * A long press opens a context menu that deletes an entry after confirmation. handleIntent runs on
 * every resume, so the flags the click listener reads follow the current intent.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class HistoryActivity extends OptionsMenuActivity {
	public static final String HISTORY_TITLE_EXTRA = "com.rendavo.android.mobileassistant.history_title_extra";
	/**
	 * Request code that ties the DialInNumberDownloadActivity result back to this screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_NUMBER = 1010;
	public static final String ADD_FAVORITE_FROM_HISTORY_EXTRA = "com.rendavo.android.mobileassistant.add_favorite_from_history_extra";
	private SimpleMapCustomAdapter m_adapter;
	private HistoryActivity m_me;
	private ListView m_listView;
	private TextView m_tvHeadline;
	/**
	 * Entry picked from the context menu, kept in a field because the dialog's OK callback runs
	 * later and needs its ID.
	 */
	private ConferenceHistory m_historyTemp = new ConferenceHistory();
	/**
	 * Defaults to AddAccount and is replaced only when the intent carries an in-range ordinal.
	 */
	AccountVerificationActivity.VerificationSource m_verSource = AccountVerificationActivity.VerificationSource.AddAccount;
	/**
	 * Set by handleIntent when a title extra is present; it turns entry taps into the add-favorite
	 * flow instead of opening details.
	 */
	boolean m_isAddFavoriteFromHistory = false;
	boolean m_isFromTabFavoritesHistoryActivity = false;
	/**
	 * History ID handed to AddFavoritesManuallyActivity; stays -1 until
	 * processAddFavoriteFromHistory finds an entry.
	 */
	private long m_historyID = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history);
		m_me = this;
		
		m_tvHeadline = (TextView)findViewById(R.id.label_history_headline);
		m_listView = (ListView)findViewById(R.id.search_list);
		// set empty text view
		TextView tv = (TextView)findViewById(R.id.empty_list_view);
		m_listView.setEmptyView(tv);
		tv.setText(R.string.emptyHistoryList);
		ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
		TreeMap<String, TreeSet<ConferenceHistory>> dataSource = 
			prManager.getHistoryFromNow(this, "");
		// The adapter keeps this same map, so a later notifyDataSetChanged shows whatever the map
		// holds at that moment.
		m_adapter = new SimpleMapCustomAdapter(this, dataSource);
		m_listView.setAdapter(m_adapter);
		registerForContextMenu(m_listView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    
		// The intent is read before the refresh so the headline and tap behaviour match it when
		// rows are drawn.
		handleIntent();
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Flattens the map into list rows, with each key becoming a header row followed by its set's
	 * entries in iteration order. For example, key A with two entries and key B with one give five
	 * rows: 0 = A, 1 and 2 = A's entries, 3 = B, 4 = B's entry.
	 */
	private static class SimpleMapCustomAdapter extends BaseAdapter {
		
		private LayoutInflater m_Inflater;
		private TreeMap<String, TreeSet<ConferenceHistory>> m_items;
		/**
		 * A live key view of m_items, so it always reflects the map's current keys.
		 */
		private Set<String> m_headers;
		private HistoryActivity m_parentActivity;

		public static final int HEADER = 0;
		public static final int ITEM_FULL = 1;
		public static final int ITEM_PART = 2;
		UtilityManager m_utilManager = UtilityManager.getInstance();
		private DateFormat m_dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		private DateFormat m_timeFormat = DateFormat.getTimeInstance();
		
		public SimpleMapCustomAdapter(HistoryActivity activity, 
				TreeMap<String, TreeSet<ConferenceHistory>> dataItems) {
			m_parentActivity = activity;
			m_Inflater = LayoutInflater.from(m_parentActivity);
			m_items = dataItems;
			m_headers = m_items.keySet();
		}
		
		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {		
			@Override
			public boolean onLongClick(View v) {
				// Returning false reports the long press as not handled.
				return false;
			}

		};
		
		private View.OnClickListener m_valueClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The holder's tag is the row's item, set in getView, so the click resolves to
				// that row's ConferenceHistory.
				ViewHolder holder = (ViewHolder)v.getTag();
				ConferenceHistory history = (ConferenceHistory)holder.tag;
				long historyID = history.getID();
				Intent intent;
				// JoinMeeting sends the source ordinal and history ID to verification. Other
				// sources either run the add-favorite flow and return, or open the details screen
				// with the ID.
				if (!m_parentActivity.m_verSource.equals(AccountVerificationActivity.VerificationSource.JoinMeeting)) {
					if (m_parentActivity.m_isAddFavoriteFromHistory) {
						m_parentActivity.processAddFavoriteFromHistory(historyID);
						return;
					}
					intent = new Intent(m_parentActivity, HistoryInfoActivity.class);
				}
				else {
					intent = new Intent(m_parentActivity, AccountVerificationActivity.class);
					intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", 
							m_parentActivity.m_verSource.ordinal());
				}
				intent.putExtra(HistoryInfoActivity.HISTORY_ID_EXTRA, historyID);
				m_parentActivity.startActivity(intent);
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Object item = getItem(position);
			int type = getItemViewType(position);
			// A new view is inflated only when no recycled one is given; Android recycles views
			// per view type, so a reused view already has the right layout and holder.
			if (convertView == null) {
				if (item == null || type != HEADER) {
					if (type == ITEM_PART) {
						convertView = m_Inflater.inflate(R.layout.list_item_history_partial, parent, false);
						convertView.setOnClickListener(m_valueClickListener);
					}
					else {
						convertView = m_Inflater.inflate(R.layout.list_item_history_full, parent, false);
						convertView.setOnClickListener(m_valueClickListener);
					}
					RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.layout_parent);
					rl.setOnClickListener(m_valueClickListener);
					rl.setOnLongClickListener(m_listenerLong);
				}
				else {
					convertView = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
				}
				// Labels missing from the chosen layout stay null, and the null checks below skip
				// them.
				holder = new ViewHolder();
		        holder.tvName = (TextView)convertView.findViewById(R.id.label_left_up);
		        holder.tvCode = (TextView)convertView.findViewById(R.id.label_left);
		        holder.tvDate = (TextView)convertView.findViewById(R.id.label_right_up);
		        holder.tvTime = (TextView)convertView.findViewById(R.id.label_right_down);

				convertView.setTag(holder);
			}
			else {
				
				holder = (ViewHolder)convertView.getTag();
			}

			// A position past the data yields a null item, and the view is returned unfilled.
			if (item == null || holder == null) {
				return convertView;
			}
			holder.tag = item;
			ConferenceHistory h = null;
			if (type != HEADER) {
				h = (ConferenceHistory) item;
	        }
			if (holder.tvCode != null)
			{
				if (type == HEADER)
				{
					// The header key is shown without its first character; for example, key
					// "Xtoday" displays "today".
					String headerStr = ((String)item).substring(1);
					holder.tvCode.setText(headerStr);
				}
				else
				{
					// set code
					String txt = m_utilManager.cropRightUIString(h.getProfile().getConferenceCode());
					holder.tvCode.setText(txt);
				}	
			}
			if (holder.tvName != null)
			{
				// set name
				String txt = m_utilManager.cropRightUIString(h.getProfile().getName().toString(), 35);
				holder.tvName.setText(txt);
				
			}
			if (holder.tvDate != null)
			{
				// set date
				holder.tvDate.setText(m_dateFormat.format(h.getStartDate()));
			}
			if (holder.tvTime != null)
			{
				// set time
				holder.tvTime.setText(m_timeFormat.format(h.getStartDate()));
			}
	        
			return convertView;
		}
		
		static class ViewHolder {
			TextView tvName;
			TextView tvCode;
			TextView tvDate;
			TextView tvTime;
			Object tag;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the three constants, because getItemViewType may only return values from
			// 0 to count minus 1.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			// Header rows are the String keys and entry rows are ConferenceHistory objects. An
			// entry whose profile name is empty uses the partial layout.
			if (item.getClass().equals(String.class)) {
				return HEADER;
	        } else {
	        	String name = ((ConferenceHistory) item).getProfile().getName().toString();
	        	if ("".equals(name)) {
	        		return ITEM_PART;
	        	}
	        	else {
	        		return ITEM_FULL;
	        	}	            
	        }
		}
		
		/**
		 * TreeSet has no index access, so this walks the set. Position 1 in a two-entry set
		 * returns the second entry; positions from the size upward return null.
		 */
		public Object getItemAt(int position, TreeSet<ConferenceHistory> section) {
			if  (position > section.size() - 1) return null;
			int i = 0;
			for (ConferenceHistory item : section) {
		    	if (i == position) {
		    		return item;
		    	}
		    	i++;
		    }
			return null;
		}
		
		@Override
		public int getCount() {
			// Each section adds its entry count plus one for its header row; this walks every key
			// on every call.
			int count = 0;
			Iterator<String> it = m_headers.iterator();
			while(it.hasNext()) {
				String key = it.next();
				TreeSet<ConferenceHistory> section = m_items.get(key);
				count += (section.size() + 1);
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Subtracts each section's row count until the position falls inside a section. For
			// sections A(2) and B(1), position 4 skips A's 3 rows to become 1, which lands inside
			// B's 2 rows and returns B's entry 0. Positions past the end return null.
			Iterator<String> it = m_headers.iterator();
			while(it.hasNext()) {
				String key = it.next();
				TreeSet<ConferenceHistory> section = m_items.get(key);
				int size = section.size() + 1;
				if (position == 0) {
					return key;
				}
				if (position < size) {
					return getItemAt(position - 1, section);
				} else {
					position -= size;
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The ID is just the position, so it does not stay with an entry when rows change.
			return position;
		}

	}
	
	private void handleIntent() {	
		Intent intent = getIntent();
		int noCaption = intent.getIntExtra(TabsFavoritesHistoryActivity.NO_CAPTION_INTENT_EXTRA, -1);
		// The no-caption marker hides the headline; otherwise the headline is shown with the title
		// extra when there is one.
		if (noCaption == TabsFavoritesHistoryActivity.NO_CAPTION) {
			m_isFromTabFavoritesHistoryActivity = true;
			m_tvHeadline.setVisibility(View.GONE);
		}
		else {
			m_tvHeadline.setVisibility(View.VISIBLE);
			String title = intent.getStringExtra(HISTORY_TITLE_EXTRA);
			if (title != null) {
				m_tvHeadline.setText(title);
				m_isAddFavoriteFromHistory  = true;
			}
		}
		int vsInt = intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);
		// A missing extra reads as -1, and any value outside the enum's range keeps the current
		// source.
		if (vsInt >= 0 && vsInt < AccountVerificationActivity.VerificationSource.values().length)
			m_verSource = AccountVerificationActivity.VerificationSource.values()[vsInt];
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_history_menu, menu);
		menu.setHeaderTitle(R.string.deleteHistory);
		menu.setHeaderIcon(R.drawable.menu_icon_more);		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// This is the flattened row index, the same one the adapter uses.
		int position = info.position;
		int type = m_adapter.getItemViewType(position);
		Object element = m_adapter.getItem(position);
		// Header rows consume the selection and delete nothing.
		if (type == SimpleMapCustomAdapter.HEADER)
			return result;
		m_historyTemp = (ConferenceHistory)element;
		switch (item.getItemId()) {

		case R.id.delete_history_mnu_item:
			
			final HistoryActivity obj = m_me;
			
			AlertDialog deleteAlert = new AlertDialog.Builder(m_me).create();
			deleteAlert.setMessage("This record will be deleted.");

			deleteAlert.setButton("OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {

			    	  ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
						
					  // On success the list is refreshed; on failure an error alert is shown and
					  // the list is left as it is.
					  boolean result = prManager.removeHistory(m_historyTemp.getID());
					  if (result) {
						  m_adapter.notifyDataSetChanged();
					  }
					  else {
						  String mes = "Unable to delete this record.";			
						  AlertMessage alert = new AlertMessage(obj, "Error", mes, "OK");
						  alert.showAlert();
					  }  

			      }
			    }); 	
			
			deleteAlert.setButton2("Cancel", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	  dialog.dismiss();  			
			      }
			    }); 
			deleteAlert.show();
			
			  break;
		default:
			// Items other than delete go to the superclass.
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	} //end onContextItemSelected
	
	/**
	 * An unknown ID does nothing. If the entry already has a dial-in number, or the device is
	 * offline, it goes straight to the add-favorite screen; otherwise a number is downloaded
	 * first, and onActivityResult continues the flow.
	 */
	protected void processAddFavoriteFromHistory(long historyID) {
		ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
		ConferenceHistory history = prManager.getHistoryById(historyID);
		if (history != null) {
			m_historyID = historyID;
			if (history.getProfile().getDialInNumber().getNumber().length() > 0) {
				goToAddFavoriteScreen(null);
			}
			else {
				boolean isOnline = 
					CommunicationManager.getInstance().isOnline(m_me);
				if (isOnline) {
					Intent intent = new Intent(m_me, DialInNumberDownloadActivity.class);
					startActivityForResult(intent, REQUEST_NUMBER);
				}
				else {
					goToAddFavoriteScreen(null);
				}
			}
		}
	}

	/**
	 * The download result intent is reused when given, so its extras travel to the add-favorite
	 * screen along with the ID and flag. finish() removes this list from the back stack.
	 */
	private void goToAddFavoriteScreen(Intent intent) {
		if (intent == null)
			intent = new Intent(m_me, AddFavoritesManuallyActivity.class);
		else
			intent.setClass(m_me, AddFavoritesManuallyActivity.class);
		intent.putExtra(HistoryInfoActivity.HISTORY_ID_EXTRA, m_historyID);
		intent.putExtra(ADD_FAVORITE_FROM_HISTORY_EXTRA, true);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result continues; a cancelled download leaves the user on the list.
		if (requestCode == REQUEST_NUMBER && resultCode == RESULT_OK) {
			goToAddFavoriteScreen(data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return OptionsMenuActivity.createOptionsMenu(menu, this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return OptionsMenuActivity.recreateOptionsMenu(menu, this);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		OptionsMenuActivity.clearOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The share item is treated as handled here and is not passed to the shared options
		// handler.
		case R.id.share_mnu_item:
			result = true;
			break;
		default:
			result = OptionsMenuActivity.optionsItemSelected(item, this);
			break;
		} 
		return result;
	}
}
