/*
 * Shows the user's phone numbers as a list, opens an entry screen to edit or add one, and clears
 * or removes numbers from a long-press menu. The list comes from UserManager, and loadInitalItems
 * makes sure a mobile, home and work entry exist. That padding is rerun, followed by
 * notifyDataSetChanged, on resume, on a new intent and on RESULT_OK from PhoneEntryActivity.
 * PhonesListCustomAdapter draws each Phone plus one trailing row labelled with the txtOther
 * string, and sends taps to PhoneEntryActivity. The back button closes the screen only once some
 * entry has a non-empty number; otherwise an error dialog leads to the entry screen.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneNumbersActivity extends PassProtectedActivity
{
	/**
	 * Dialog ids for onCreateDialog, which this class calls directly and which shows the dialog
	 * itself.
	 */
	public static final int DIALOG_NO_MOBILE_ID = 7;
	public static final int DIALOG_DELETE_MOBILE_ID = 8;
	/**
	 * Request code for every launch of PhoneEntryActivity; onActivityResult reloads the list only
	 * for this code together with RESULT_OK.
	 */
	public static final int REQUEST_NUMBER = 0;
	/**
	 * Intent extra that carries the tapped phone's label to PhoneEntryActivity; the Other row
	 * launches without it.
	 */
	public static final String PHONE_LABEL_EXTRA = "com.rendavo.android.mobileassistant.phonelabel";
	private PhonesListCustomAdapter m_phonesAdapter;
	/**
	 * List fetched from UserManager and padded again by loadInitalItems on each refresh; the
	 * context menu handlers index into it by item id.
	 */
	private List<Phone> m_phoneItems;
	/**
	 * Backing list of the adapter, taken once in onCreate from sortUserPhones.
	 */
	private List<Phone> m_phoneItemsSorted;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phones);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        
        switchBackground();
        
        m_phoneItems = UserManager.getInstance().getUserPhones();
        m_phoneItemsSorted = UserManager.getInstance().sortUserPhones(this.m_phoneItems);

		// The last argument turns on the trailing Other row; with null, getCount would equal the
		// phone count.
		m_phonesAdapter = new PhonesListCustomAdapter(this, R.layout.phones_list_item, m_phoneItemsSorted, getString(R.string.txtOther));
		ListView lv = (ListView) findViewById(R.id.phones_list);
		LayoutInflater inflator = getLayoutInflater();
		
		
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.titleLeftButton);
		ImageButton btnEdit = (ImageButton) this.findViewById(R.id.titleRightButton);
		TextView titleText = (TextView) this.findViewById(R.id.titleText);
		// View.INVISIBLE hides the button but keeps its space in the title bar.
		btnEdit.setVisibility(View.INVISIBLE);
		titleText.setText(R.string.txtPhoneNum);
		
        // The tip header is added before setAdapter and marked not selectable, so adapter position
        // 0 is the first phone and the header gets a negative id in context menu info.
        lv.addHeaderView(inflator.inflate(R.layout.listview_header_tip, null, false), null, false);
        lv.setAdapter(m_phonesAdapter);
        loadInitalItems(m_phoneItems);


		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(lv);
		
        if(btnBack != null)
        {
        	 btnBack.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 // Refetches so that numbers saved since onCreate are counted.
            	 m_phoneItems = UserManager.getInstance().getUserPhones();
            	 boolean m_valEnter = false;
                // Example: placeholders whose numbers are null or empty keep m_valEnter false,
                // while one entry with number "5" sets it and ends the loop.
                for(Phone p : m_phoneItems){
                	if(p.getNumber()!=null){
                		if(p.getNumber().length()>0)
                		{
                			m_valEnter = true;
                			break;
                		}
                	}
                }
             	
             	// Leave only once at least one number has been entered
             	if(m_valEnter){
          		    finish();		
                }
                else {
                	// Builds and shows the dialog at once; its OK button opens PhoneEntryActivity.
                	onCreateDialog(DIALOG_NO_MOBILE_ID);
                }
             }
         });
        }
    }

	@Override
	public void onResume()
	{
		super.onResume();
		// Refetches and pads the list on each resume, then redraws the rows and reapplies the
		// brand background.
		m_phoneItems = UserManager.getInstance().getUserPhones();
		loadInitalItems(m_phoneItems);
		m_phonesAdapter.notifyDataSetChanged();
		switchBackground();
	}
    /**
     * Uses the conference colour when the last validation response carries a conference code,
     * otherwise the default brand colour, then applies it to the homescreen tile as a DST_ATOP
     * colour filter and sets the tile on layout_parent. Running it from onResume as well as
     * onCreate picks up a changed validation result when the screen returns.
     */
    public void switchBackground() {
		ValidationManagerResponse response = ValidationManager.getInstance().getLastValidationResponse();
		if(response != null && response.getConfCode() != null ){
			String confCode = response.getConfCode();
			Resources res = getResources();
			int color = BrandManager.getInstance().getBackgroundColorForConference(confCode);
			Drawable drawable =  res.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_parent);
			drawable.setColorFilter(color,  android.graphics.PorterDuff.Mode.DST_ATOP);
			layout.setBackground(drawable);
		}else{
			Resources res = getResources();
			int color = BrandManager.getInstance().getBackgroundColor();
			Drawable drawable =  res.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_parent);
			drawable.setColorFilter(color,  android.graphics.PorterDuff.Mode.DST_ATOP);
			layout.setBackground(drawable);

		}
	}
	/**
	 * Pads a mutable list so it holds at least one mobile, home and work entry, inserting an empty
	 * Phone that carries only the label for each one missing, then sorts by label ignoring case.
	 * Every label must be non-null, since equals is called on it; duplicate labels add nothing.
	 * Example: a list with only a work phone gets mobile at 0 and home at 1 before the sort.
	 */
	public static void loadInitalItems(List<Phone> phoneList){
        boolean hasHomeNumber = false;
        boolean hasMobileNumber = false;
        boolean hasWorkNumber = false;
        
        for(Phone p:phoneList){
			if(p.getLabel().equals(Phone.HOME_LABEL)){
				hasHomeNumber = true;
			}
			else if(p.getLabel().equals(Phone.MOBILE_LABEL)){
				hasMobileNumber = true;
			}
			else if(p.getLabel().equals(Phone.WORK_LABEL)){
				hasWorkNumber = true;
			}
			
        }
        
        if(hasMobileNumber == false){
        	Phone mobile = new Phone();
        	mobile.setLabel(Phone.MOBILE_LABEL);
    		// Insert indexes stay in range: when home goes in at 1 the list holds at least the
    		// mobile entry, and when work goes in at 2 it holds at least mobile and home.
    		phoneList.add(0,mobile);    		
        }
         
        if(hasHomeNumber == false){
			Phone home = new Phone();
			home.setLabel(Phone.HOME_LABEL);
			phoneList.add(1,home);
		}
        
		if(hasWorkNumber == false){
			Phone work = new Phone();
			work.setLabel(Phone.WORK_LABEL);
			phoneList.add(2,work);
		}   

        // The sort sets the final order, so the insert positions matter only for staying in range.
        Collections.sort(phoneList, new Comparator<Phone>() {
			@Override
			public int compare(Phone object1, Phone object2) {
				return object1.getLabel().compareToIgnoreCase(object2.getLabel());
			}
		});
	}

	/**
	 * Shows each Phone of m_items and, when m_fakeRowLabel is non-null, one extra row past the end
	 * of the list; getItem returns null for that row, and getView uses the null to pick its label
	 * and click handler.
	 */
	public class PhonesListCustomAdapter extends ArrayAdapter<Phone> {

		protected String m_fakeRowLabel = null;
		protected Activity m_parentActivity;
		protected List<Phone> m_items;
		protected LayoutInflater m_inflater;

		protected static final int ITEM_TYPE_REAL = 0;
		protected static final int ITEM_TYPE_FAKE = 1;
		


		public PhonesListCustomAdapter(Activity parentActivity, int textViewResourceId, List<Phone> items, String fakeRowLabel) {
			super(parentActivity, textViewResourceId, items);
			// Same list reference that ArrayAdapter reads, so getCount and getItem agree with
			// super.getItem.
			this.m_items = items;
			this.m_parentActivity = parentActivity;
			this.m_fakeRowLabel = fakeRowLabel;
			this.m_inflater = LayoutInflater.from(m_parentActivity);
		}
		
		/**
		 * Opens PhoneEntryActivity for the tapped phone with its label and fromEdit set. A click
		 * counts only when the view's runtime class is exactly RelativeLayout, compared against a
		 * throwaway instance, and the view's tag must then be the ViewHolder that getView filled
		 * in.
		 */
		protected View.OnClickListener m_PhoneEntryListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only react to clicks on the row layout itself
				RelativeLayout layout_parent = new RelativeLayout(m_parentActivity);
				if(v.getClass().equals(layout_parent.getClass())) {
					Intent intent = new Intent(m_parentActivity, PhoneEntryActivity.class);
					 ViewHolder holder = (ViewHolder) v.getTag();
					intent.putExtra(PHONE_LABEL_EXTRA, holder.tag.getLabel());
					intent.putExtra("fromEdit", true);
					m_parentActivity.startActivityForResult(intent, REQUEST_NUMBER);
				}

			}
		};
		/**
		 * Used for the Other row: opens PhoneEntryActivity with no extras, under the same
		 * exact-class check.
		 */
		protected View.OnClickListener m_otherEntryListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				RelativeLayout layout_parent = new RelativeLayout(m_parentActivity);
				if(v.getClass().equals(layout_parent.getClass())) {
					Intent intent = new Intent(m_parentActivity, PhoneEntryActivity.class);
					m_parentActivity.startActivityForResult(intent, REQUEST_NUMBER);
				}
				
				
			}
		};

		/**
		 * Returning false leaves the long press unconsumed, so the view goes on to request a
		 * context menu from its parents, which reaches the ListView registered in onCreate.
		 */
		private View.OnLongClickListener m_PhoneEntryListenerLong = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		};
		
		/**
		 * Reuses convertView and its ViewHolder when given. The first row gets the top background,
		 * the last row (count minus one, the Other row when present) gets the bottom one, and the
		 * rest get the centre one; with a single row, position 0 wins. Example: three phones plus
		 * Other give count 4, so position 0 is top, 1 and 2 are centre, and 3 is bottom.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Phone tag = getItem(position);
			
			int count = getCount();
			int count2 =count-1;
			ViewHolder holder;
			if (convertView == null) {


				convertView = m_inflater.inflate(R.layout.phones_list_item, parent, false);

				holder = new ViewHolder();

				holder.labelText = (TextView) convertView.findViewById(R.id.label_left);
				holder.phoneText = (TextView) convertView.findViewById(R.id.label_right);

				convertView.setTag(holder);

			}
			else
				holder = (ViewHolder)convertView.getTag();
			RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.layout_parent);
			if (layout != null){
				if(position == 0)
					layout.setBackgroundResource(R.drawable.layout_text_arrow_top_states);				
				else if (position == count2)
					layout.setBackgroundResource(R.drawable.layout_text_arrow_bottom_states);      
				else
			    	layout.setBackgroundResource(R.drawable.layout_text_arrow_center_states);
				if(tag != null) {
					layout.setOnClickListener(m_PhoneEntryListener);
					layout.setOnLongClickListener(m_PhoneEntryListenerLong);
				}
				else {
					layout.setOnClickListener(m_otherEntryListener);
					layout.setOnLongClickListener(m_PhoneEntryListenerLong);
				}
			}
			
			if(tag != null && holder != null) {
				if (holder.labelText != null) {
					// The label goes through cropRightUIString with a limit of 20, the number
					// through its one-argument form.
					String cropLabel = UtilityManager.getInstance().cropRightUIString(tag.getLabel(), 20);
					holder.labelText.setText(cropLabel);
				}
				if (holder.phoneText != null) {
					String phone = UtilityManager.getInstance().cropRightUIString(tag.toUIString());
	                holder.phoneText.setText(phone);
				}
				// Stored so that m_PhoneEntryListener can read this row's label on click.
				holder.tag = tag;
			}
			else if(m_fakeRowLabel != null && holder != null) {
				if (holder.labelText != null) {
					String cropLabel = UtilityManager.getInstance().cropRightUIString(m_fakeRowLabel, 20);
					holder.labelText.setText(cropLabel);
				}
				if (holder.phoneText != null) {
					holder.phoneText.setText("");
				}

				// Cleared so that a recycled holder keeps no phone from an earlier row.
				holder.tag = null;
			}
					
			return convertView;
		}
		@Override
		public Phone getItem(int position) {
			// Positions at or past the list size belong to the Other row and return null.
			if(position < m_items.size())
				return super.getItem(position);
			else
				return null;
		}

		@Override
		public int getCount() {
			// Example: three phones with a fake label give 4; with a null label, 3.
			return m_items.size() + (m_fakeRowLabel != null ? 1 : 0);
		}

		@Override
		public int getViewTypeCount() {
			// Two types keep real rows and the Other row in separate recycling pools, although
			// both inflate the same layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			if(position < m_items.size())
				return ITEM_TYPE_REAL;
			else
				return ITEM_TYPE_FAKE;
		}

		class ViewHolder {
			TextView labelText;
			TextView phoneText;
			Phone tag;
		}

	}
	
	@Override
	protected void onNewIntent(Intent intent){
			// setIntent makes getIntent return this intent from now on; the list is then refreshed
			// as in onResume.
			setIntent(intent);	
		m_phoneItems = UserManager.getInstance().getUserPhones();
		loadInitalItems(m_phoneItems);
		m_phonesAdapter.notifyDataSetChanged();
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater();

		// ArrayAdapter ids are positions, so info.id is the adapter position without the header;
		// the range check skips the header's negative id and the Other row, which sits one past
		// the phones.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		Log.i("context menu", "the menu item is "+info.id);
		Log.i("context menu", "the menu size is "+m_phoneItems.size());
		
		if(info.id >= 0 && info.id <m_phoneItems.size())
		  if (m_phoneItems.get((int) info.id).isValidNumber()) {

			// Only phones that pass isValidNumber get the single delete entry, so any selection
			// reaching onContextItemSelected means delete.
			menu.add(getString(R.string.deletePhone));
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemID = (int) info.id;
		// Looks the phone up in m_phoneItems by the same position-based id used when the menu was
		// built.
		Phone tag = m_phoneItems.get(itemID);
		String l = tag.getLabel();

			if (m_phoneItems.isEmpty()) {

				onCreateDialog(DIALOG_DELETE_MOBILE_ID);
			} else if (l != null && (l.equalsIgnoreCase(Phone.HOME_LABEL) || l.equalsIgnoreCase(Phone.WORK_LABEL) || l.equalsIgnoreCase(Phone.MOBILE_LABEL))) {
				// Default entries are cleared instead of removed
				tag.setCountryCode(new String());
				tag.setNumber(new String());
				m_phonesAdapter.notifyDataSetChanged();

			} else if (l != null) {

				// Any other labelled entry is removed from the list outright; returning true below
				// marks the selection as handled.
				m_phoneItems.remove(tag);
				m_phonesAdapter.notifyDataSetChanged();

			}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case (REQUEST_NUMBER): {
				if (resultCode == Activity.RESULT_OK) {
					// Only a RESULT_OK return refreshes; any other result leaves the list as
					// shown.
					m_phoneItems = UserManager.getInstance().getUserPhones();
					loadInitalItems(m_phoneItems);
					m_phonesAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	/**
	 * Builds the dialog, shows it at once and also returns it; an unknown id returns null and
	 * shows nothing.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {

			case DIALOG_NO_MOBILE_ID:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle(getString(R.string.Error));
				// Not cancelable, so OK is the only way out; it opens PhoneEntryActivity with
				// fromEdit for a result, leaving the user on the entry screen.
				builder1.setMessage(R.string.phoneNotValid).setCancelable(false).setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					 	Intent intent = new Intent(PhoneNumbersActivity.this, PhoneEntryActivity.class);
						intent.putExtra("fromEdit",true);
						startActivityForResult(intent, REQUEST_NUMBER);

						dialog.cancel();
					}
				});
				dialog =  builder1.create();
				dialog.show();
				break;
			case DIALOG_DELETE_MOBILE_ID:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(getString(R.string.Error));
				// Same title and message as the no-mobile dialog, but OK only dismisses it.
				builder2.setMessage(R.string.phoneNotValid).setCancelable(false).setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					 	dialog.cancel();
					}
				});
				dialog =  builder2.create();
				dialog.show();
				break;
				
			default:
				break;
			
		}
		return dialog;
	}
	
    
}
