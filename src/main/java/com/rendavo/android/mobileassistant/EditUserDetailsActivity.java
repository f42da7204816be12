/*
 * Edits the signed-in user's first name, last name, email and phone list, working against the
 * shared UserManager singleton. onCreate binds the temp phone collection to an adapter that
 * appends one extra "Other" row, and keeps a de-duplicated snapshot of it for Cancel. Tapping a
 * row opens PhoneEntryActivity with request code 0; onActivityResult then moves temp phones into
 * the user phones, sets them on UserInfo and calls Store. Done requires at least one non-empty
 * user phone, validates the fields, commits everything through Store and finishes. Cancel writes
 * the snapshot back before finishing, and the context menu deletes or blanks a phone.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.EmailValidator;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.List;

public class EditUserDetailsActivity extends PassProtectedActivity
{

	/**
	 * Intent extra keys shared with PhoneEntryActivity; the phone label tells it which entry to
	 * edit.
	 */
	public static final String PHONE_LABEL_EXTRA = "com.rendavo.android.mobileassistant.phonelabel";
	/**
	 * Set to true on every launch from the temp-phone adapter and the no-phone dialog.
	 */
	public static final String USE_TEMP_PHONES_COLLECTION_EXTRA = "com.rendavo.android.mobileassistant.use_temp_phones_collection";
	public static final String SELECTED_EDIT_BOX_EXTRA = "com.rendavo.android.mobileassistant.selected_edit_box";
	/**
	 * Read in onCreate to choose which edit box gets focus: -1 first name, 1 email.
	 */
	public static final String EDIT_USER_SOURCE_VIEW = "com.rendavo.android.mobileassistant.edit_user_source_view";
	/**
	 * Dialog ids handled by onCreateDialog, which this class calls directly rather than through
	 * showDialog.
	 */
	public final static int DIALOG_NO_MOBILE_ID = 7;
	public final static int DIALOG_DELETE_MOBILE_ID = 8;

	private EditText m_edFirstName;
	private EditText m_edLastName;
	private EditText m_edEmail;

	/**
	 * Reassigned between the temp and user phone lists in several places, but the adapter keeps
	 * the list it got at construction, so reassigning this field does not change what the list
	 * view shows.
	 */
	private List<Phone> m_phoneItems;
	
	//The matching adapter for the list content.
	private PhonesListCustomAdapter m_phonesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.edit_user_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();		
		switchBackground();
	
		// The temp collection is what the adapter shows and what PhoneEntryActivity edits when
		// USE_TEMP_PHONES_COLLECTION_EXTRA is set.
		m_phoneItems = UserManager.getInstance().getTempPhones();
		
		// Builds the Cancel snapshot, adding each phone once by equals. m_phoneItemsCopy is
		// initialised at its declaration, which runs before onCreate, so it is never null here.
		for(Phone p : m_phoneItems)
		{
			if(!m_phoneItemsCopy.contains(p))
				m_phoneItemsCopy.add(p);
		}
		
		PhoneNumbersActivity.loadInitalItems(m_phoneItems);

		// The subclass passes the txtOther string as the extra row label, so the list shows one
		// more row than there are phones.
		m_phonesAdapter = new TempPhonesListCustomAdapter(this, R.layout.phones_list_item, m_phoneItems);

		final ListView phones_list = (ListView) findViewById(R.id.phones_list);
		phones_list.setAdapter(m_phonesAdapter);
		// Lets a long press on a row reach onCreateContextMenu; the rows' long-click listener
		// returns false so it does not consume the press.
		registerForContextMenu(phones_list);


		m_edFirstName = (EditText) this.findViewById(R.id.edit_firstname);
		m_edLastName = (EditText) this.findViewById(R.id.edit_lastname);
		m_edEmail = (EditText) this.findViewById(R.id.edit_email);

		TextView editDoneMeetingTitle = (TextView) findViewById(R.id.infoText);
		editDoneMeetingTitle.setText(R.string.BTNedit);
		
		ImageButton btnDone = (ImageButton) findViewById(R.id.btn_info_ico_left);

		btnDone.setOnClickListener(m_onDoneListener);

		ImageButton btnCancel = (ImageButton) findViewById(R.id.btn_details_right);
		btnCancel.setOnClickListener(m_onCancelListener);

		// Runs after the edit boxes are looked up, since it writes into them.
		fillInitialContent();

		// Defaults to 0 when the extra is absent, which leaves focus untouched.
		int source_view = getIntent().getIntExtra(EDIT_USER_SOURCE_VIEW, 0);

		// Focus the edit box that matches the view the user came from
		switch (source_view)
		{
			case -1:
				m_edFirstName.requestFocus();
				break;
			case 1:
				m_edEmail.requestFocus();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Checks the stored user phones, not the temp list. Back is allowed only if some number is
		// non-null and non-empty; with numbers null and "" the no-phone dialog opens instead.
		m_phoneItems = UserManager.getInstance().getUserPhones();
		
		boolean containsNotEmptyPhone = false;
		for (Phone phone : m_phoneItems)
		{
			if (phone.getNumber() != null && phone.getNumber().length() > 0)
			{
				containsNotEmptyPhone = true;
				break;
			}
		}		
		
		if(containsNotEmptyPhone)
		{
			super.onBackPressed();
		}
		else
		{
			onCreateDialog(DIALOG_NO_MOBILE_ID);
		}
		
	}

	protected void onNewIntent(Intent intent)
	{
		// Replaces the held intent so later getIntent calls see the new extras.
		setIntent(intent);
		m_phoneItems = UserManager.getInstance().getTempPhones();
		PhoneNumbersActivity.loadInitalItems(m_phoneItems);
		// Redraws the rows from the adapter's own list.
		m_phonesAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume()
	{
		// Runs on every return from PhoneEntryActivity as well, so the list and the brand colour
		// are refreshed each time.
		super.onResume();
		
		//Force refresh list view
		m_phoneItems = UserManager.getInstance().getTempPhones();
		PhoneNumbersActivity.loadInitalItems(m_phoneItems);
		m_phonesAdapter.notifyDataSetChanged();
		
		switchBackground();
	}

	/**
	 * Tints the home tile drawable with the brand background colour. With DST_ATOP the tile's
	 * pixels are kept where it is opaque, the brand colour fills where it is transparent, and the
	 * result takes the brand colour's alpha.
	 */
	public void switchBackground()
	{
		final Context ctx = this;

		final Resources resources = ctx.getResources();
		
		BrandManager branding = BrandManager.getInstance();
		final int bgColor = branding.getBackgroundColor();
		final Drawable bg = resources.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout rl_edit_det = (RelativeLayout) findViewById(R.id.edit_user_details);													 
		bg.setColorFilter(bgColor, PorterDuff.Mode.DST_ATOP);
													 
		rl_edit_det.setBackground(bg);
	}
	
	/**
	 * Snapshot of the temp phones at creation; Cancel stores it back when it is non-empty.
	 */
	private ArrayList<Phone> m_phoneItemsCopy = new ArrayList<Phone>();
	
	/**
	 * Loads the stored name and email into the edit boxes; unsaved text is not preserved here.
	 */
	private void fillInitialContent()
	{
		UserManager um = UserManager.getInstance();
		m_edFirstName.setText(um.getUserName().getFirstName());
		m_edLastName.setText(um.getUserName().getLastName());
		m_edEmail.setText(um.getUserEmail());
		m_phoneItems = UserManager.getInstance().getUserPhones();
	}
	
	private void goToUserDetailsScreen()
	{
		finish();
	}

	/**
	 * Order of checks: a non-empty phone, then first and last name, then email. Only when all pass
	 * are changes committed.
	 */
	private View.OnClickListener m_onDoneListener = new View.OnClickListener()
	{

		public void onClick(View v)
		{

			m_phoneItems = UserManager.getInstance().getUserPhones();

			boolean containsNotEmptyPhone = false;
			for (Phone phone : m_phoneItems)
			{
				if (phone.getNumber() != null && phone.getNumber().length() > 0)
				{
					containsNotEmptyPhone = true;					
					break;
				}
			}			

			if (containsNotEmptyPhone)
			{
				// This runs before the field checks, so the default selection sticks even when a
				// check below rejects the input.
				if(UserManager.getInstance().getUserSelectedPhone() == null)
				{
					//Silently set the first non-empty phone as default
					for(Phone p : m_phoneItems)
					{
						if (p.getNumber() != null && p.getNumber().length() > 0)
						{
							UserManager.getInstance().setUserSelectedPhone(p);							
							break;
						}
					}					
				}
				
				String lastName = m_edLastName.getText().toString();
				String firstName = m_edFirstName.getText().toString();
				String email = m_edEmail.getText().toString();
				EmailValidator emailValidator = new EmailValidator();

				// StringUtils.isEmpty is true only for null or "", so a name of spaces passes.
				if (org.apache.commons.lang.StringUtils.isEmpty(firstName) && org.apache.commons.lang.StringUtils.isEmpty(lastName))
				{
					String cantBeBlank = getString(R.string.nameNotValid);
					final AlertMessage am1 = new AlertMessage(EditUserDetailsActivity.this, getString(R.string.Error), cantBeBlank,
							 getString(R.string.BTNok));
					am1.showAlert();
				}
				else if (org.apache.commons.lang.StringUtils.isEmpty(firstName))
				{
					String cantBeBlank = getString(R.string.firstNotValid);
					final AlertMessage am1 = new AlertMessage(EditUserDetailsActivity.this, getString(R.string.Error), cantBeBlank,
							 getString(R.string.BTNok));
					am1.showAlert();
				}
				else if (org.apache.commons.lang.StringUtils.isEmpty(lastName))
				{
					String cantBeBlank = getString(R.string.lastNotValid);
					final AlertMessage am1 = new AlertMessage(EditUserDetailsActivity.this, getString(R.string.Error), cantBeBlank,
							 getString(R.string.BTNok));
					am1.showAlert();
				}
				else if (org.apache.commons.lang.StringUtils.isEmpty(email) || !emailValidator.validate(email))
				{
					String cantBeBlank = getString(R.string.emailNotValid);
					final AlertMessage am1 = new AlertMessage(EditUserDetailsActivity.this, getString(R.string.Error), cantBeBlank,
							 getString(R.string.BTNok));
					am1.showAlert();
				}
				else
				{
					UserManager mgr = UserManager.getInstance();					
					// Copy of the current info taken before any setter runs, handed to Store along
					// with the new values.
					UserInfo oldUserInfo = new UserInfo(UserManager.getInstance().getWholeUserInfo());

					boolean emailChanged = false;
					Name name = new Name();
					name.setFirstName(m_edFirstName.getText().toString());
					name.setLastName(m_edLastName.getText().toString());
					// Compared before setName below; reversing the order would always report no
					// change.
					boolean nameChanged = !name.valueEquals(UserInfo.getName());

					if (!m_edEmail.getText().toString().equals(UserInfo.getEmail()))
					{
						UserInfo.setEmail(m_edEmail.getText().toString());
						emailChanged = true;
					}
					
					//Commit changes
					UserInfo.setName(name);
					UserInfo.setUserSetupFlag(true);
					// Temp phones become the user phones first, so setPhones receives the edited
					// list.
					mgr.replacePhonesWithTempPhones();
					UserInfo.setPhones(mgr.getUserPhones());
					
					// Store reports success as a boolean; on failure the screen stays open with an
					// error and temp phones are kept.
					if (mgr.Store(oldUserInfo))
					{
						// Only a changed name is pushed to the current meeting through
						// MeetingControl.
						if(nameChanged)
						{
							MeetingControl meetingControl = MeetingControl.getInstance();
							meetingControl.renameUserInMeeting(name);
						}
						
						if (emailChanged)
						{
							ValidationManager validationManager = ValidationManager.getInstance();
						}
						
						// Cleared only after a successful save, so a failed save keeps the edits
						// for another try.
						mgr.clearTempPhones();
						//Success save
						goToUserDetailsScreen();
						
					}
					else
					{
						String aText = getString(R.string.errorUnableSave);
						final AlertMessage am1 = new AlertMessage(EditUserDetailsActivity.this, getString(R.string.Error), aText,
								 getString(R.string.BTNok));
						am1.showAlert();
					}
				}

			}
			else
			{
				onCreateDialog(DIALOG_NO_MOBILE_ID);
			}
			
		}
	};

	/**
	 * Restores the phones captured in onCreate. The Store result is not checked, and the screen
	 * closes either way.
	 */
	private View.OnClickListener m_onCancelListener = new View.OnClickListener()
	{

		public void onClick(View v)
		{
          	// With an empty snapshot nothing is stored, and the activity just finishes.
          	if(!m_phoneItemsCopy.isEmpty())
          	{ 	
          		UserManager mgr = UserManager.getInstance();
          		UserInfo oldUserInfo = new UserInfo(UserManager.getInstance().getWholeUserInfo());

          		UserInfo.setPhones(m_phoneItemsCopy);
          		mgr.Store(oldUserInfo);    
          		m_phonesAdapter.notifyDataSetChanged();
          	}
			goToUserDetailsScreen();
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu clMenu, View v, ContextMenu.ContextMenuInfo mInfo)
	{

		super.onCreateContextMenu(clMenu, v, mInfo);

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) mInfo;

		// A position equal to the phone count is the trailing "Other" row, which gets no delete
		// menu.
		if (acmi.position == m_phonesAdapter.m_items.size())
			return;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_phone_menu, clMenu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int listItemPosition = menuInfo.position;

		switch (item.getItemId())
		{
			case R.id.delete_phone_mnu_item:
				// Works on the list the adapter holds, so removals show up in the rows.
				m_phoneItems = m_phonesAdapter.m_items;
				// Same guard as the context menu: the "Other" row has no phone to delete.
				if (listItemPosition == m_phoneItems.size())
					return true;

				Phone Selectedphone = m_phoneItems.get(listItemPosition);

				String label = Selectedphone.getLabel();
				if (label != null)
				{
					// Home, work and mobile entries are kept but blanked, with empty country code
					// and number, so those standard slots stay listed; any other label is removed
					// outright.
					if (label.equalsIgnoreCase(Phone.HOME_LABEL) || label.equalsIgnoreCase(Phone.WORK_LABEL)
						 || label.equalsIgnoreCase(Phone.MOBILE_LABEL))
					{
						Selectedphone.setCountryCode(new String());
						Selectedphone.setNumber(new String());
						
						UserManager mgr = UserManager.getInstance();
						UserInfo oldUserInfo = new UserInfo(UserManager.getInstance().getWholeUserInfo());
						mgr.replacePhonesWithTempPhones();
						UserInfo.setPhones(mgr.getUserPhones());
						// Both branches persist through the same replace, setPhones and Store
						// sequence used after PhoneEntryActivity returns.
						mgr.Store(oldUserInfo);
						
						m_phonesAdapter.notifyDataSetChanged();
					}
					else
					{
						m_phoneItems.remove(Selectedphone);
						
						UserManager mgr = UserManager.getInstance();
						UserInfo oldUserInfo = new UserInfo(UserManager.getInstance().getWholeUserInfo());
						mgr.replacePhonesWithTempPhones();
						UserInfo.setPhones(mgr.getUserPhones());
						mgr.Store(oldUserInfo);
						
						m_phonesAdapter.notifyDataSetChanged();
					}
				}				
				else
				{
					// A phone with no label is left untouched.
					return true;
				}
				
				return true;
			default:
				return super.onContextItemSelected(item);
		}

	}	
	
	/**
	 * ArrayAdapter over a phone list plus an optional trailing row when fakeLabel is non-null.
	 * With 3 phones and a label, getCount is 4; position 3 is ITEM_TYPE_FAKE, and getItem(3)
	 * returns null.
	 */
	public static class PhonesListCustomAdapter extends ArrayAdapter<Phone>
	{
		protected List<Phone> m_items;
		protected Activity m_parentActivity;
		protected LayoutInflater m_inflater;

		protected static final int ITEM_TYPE_REAL = 0;
		protected static final int ITEM_TYPE_FAKE = 1;

		protected String m_fakeRowLabel = null;

		public PhonesListCustomAdapter(Activity activity, int resourceId, List<Phone> phones, String fakeLabel)
		{
			super(activity, resourceId, phones);

			m_items = phones;
			m_parentActivity = activity;
			m_fakeRowLabel = fakeLabel;
			m_inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getItemViewType (int position)
		{
			if (position < m_items.size())
			{
				return ITEM_TYPE_REAL;
			}
			else
			{
				return ITEM_TYPE_FAKE;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			// One type each for ITEM_TYPE_REAL and ITEM_TYPE_FAKE, so recycled views are not
			// swapped between the two kinds.
			return 2;
		}

		@Override
		public int getCount()
		{
			return m_items.size() + (m_fakeRowLabel != null ? 1 : 0);
		}

		@Override
		public Phone getItem(int i)
		{
			if (i < m_items.size())
				return super.getItem(i);
			else
				return null;

		}

		/**
		 * Reuses a recycled row's ViewHolder when there is one; otherwise it inflates the row and
		 * caches its two text views in the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Phone phoneEntry = getItem(position);

			ViewHolder holder; 

			int countItems = this.getCount();
			
			View view = convertView;
			
			if (view == null) 
			{
				view = m_inflater.inflate(R.layout.phones_list_item, parent, false);

				holder = new ViewHolder();
				holder.labelText = (TextView) view.findViewById(R.id.label_left);
				holder.phoneText = (TextView) view.findViewById(R.id.label_right);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			RelativeLayout rel_lay_parent = (RelativeLayout) view.findViewById(R.id.layout_parent);
			
			if (rel_lay_parent != null)
			{
				// ITEM_TYPE_REAL is 0, so this picks the first row. With a count of 4, row 0 gets
				// the top background, 1 and 2 the centre one, and 3 the bottom one; a single row
				// gets the top background.
				if (position == ITEM_TYPE_REAL)
				{
					rel_lay_parent.setBackgroundResource(R.drawable.layout_text_arrow_top_states);
				}
				else if (position == (countItems-1))
				{
					rel_lay_parent.setBackgroundResource(R.drawable.layout_text_arrow_bottom_states);
				}
				else
				{						
					rel_lay_parent.setBackgroundResource(R.drawable.layout_text_arrow_center_states);
				}

				// Phone rows open the entry editor for that phone; the null row opens it with no
				// label, to add a phone.
				if (phoneEntry != null)
				{
					rel_lay_parent.setOnClickListener(m_PhoneEntryListener);
					rel_lay_parent.setOnLongClickListener(m_PhoneEntryListenerLong);
				}
				else
				{
					rel_lay_parent.setOnClickListener(m_otherEntryListener);
					rel_lay_parent.setOnLongClickListener(m_PhoneEntryListenerLong);
				}				
			}

			if (phoneEntry != null)
			{
				if (holder != null)
				{
					if (holder.labelText != null)
					{
						// The label goes through cropRightUIString with a limit of 20, and the
						// number text through its one-argument form.
						String labelString = UtilityManager.getInstance().cropRightUIString(phoneEntry.getLabel(), 20);
						holder.labelText.setText(labelString);
					}
					if (holder.phoneText != null)
					{
						String phoneString = UtilityManager.getInstance().cropRightUIString(phoneEntry.toUIString());
						holder.phoneText.setText(phoneString);
					}					
					// Keeps the bound phone on the holder so the click listener can read its
					// label; the extra row sets it to null.
					holder.tag = phoneEntry;
				}
			}					
			else if(m_fakeRowLabel != null)
			{
				if (holder != null)
				{
					if (holder.labelText != null)
					{
						String labelString = UtilityManager.getInstance().cropRightUIString(m_fakeRowLabel, 20);
						holder.labelText.setText(labelString);
					}
					if (holder.phoneText != null)
					{
						holder.phoneText.setText("");
					}					
					holder.tag = null;
				}
			}			

			return view;
		}

		/**
		 * Acts only when the clicked view's class is exactly RelativeLayout, since getClass
		 * equality excludes subclasses. It starts PhoneEntryActivity with request code 0, so the
		 * result comes back to the parent activity.
		 */
		protected View.OnClickListener m_PhoneEntryListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{

				RelativeLayout i_rel_lay_parent = new RelativeLayout(m_parentActivity);
				if (v.getClass().equals(i_rel_lay_parent.getClass()))
				{
					Intent intent = new Intent(m_parentActivity, PhoneEntryActivity.class);
					intent.putExtra(PHONE_LABEL_EXTRA, ((PhoneNumbersActivity.PhonesListCustomAdapter.ViewHolder) v.getTag()).tag.getLabel());
					intent.putExtra("fromEdit", true);
					m_parentActivity.startActivityForResult(intent, 0);
				}
			}
		
		};
		
		protected View.OnClickListener m_otherEntryListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{

				RelativeLayout i_rel_lay_parent = new RelativeLayout(m_parentActivity);
				if (v.getClass().equals(i_rel_lay_parent.getClass()))
				{
					Intent intent = new Intent(m_parentActivity, PhoneEntryActivity.class);
					m_parentActivity.startActivityForResult(intent, 0);
				}
			}		
		};

		/**
		 * Returns false so the long press is not consumed.
		 */
		private View.OnLongClickListener m_PhoneEntryListenerLong = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{

				return false;
			}
		};

		/**
		 * Holds the text views of a recycled row and the phone it currently shows.
		 */
		static class ViewHolder
		{
			TextView labelText;
			TextView phoneText;
			Phone tag;
		}
	}
	
	/**
	 * Adds the txtOther trailing row and swaps both click listeners for versions that also send
	 * USE_TEMP_PHONES_COLLECTION_EXTRA. getView reads these fields when each row is bound, so the
	 * replacements made after the super call take effect.
	 */
	private static class TempPhonesListCustomAdapter extends PhonesListCustomAdapter
	{

		public TempPhonesListCustomAdapter(Activity activity, int resourceId, List<Phone> phones)
		{
			super(activity, resourceId, phones, activity.getString(R.string.txtOther));

			m_PhoneEntryListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{

					RelativeLayout i_rel_lay_parent = new RelativeLayout(m_parentActivity);
					if (v.getClass().equals(i_rel_lay_parent.getClass()))
					{
						RelativeLayout temp_rel_lay_parent = (RelativeLayout) v;

						Intent intent = new Intent(m_parentActivity, PhoneEntryActivity.class);
						intent.putExtra(PHONE_LABEL_EXTRA, ((PhonesListCustomAdapter.ViewHolder) v.getTag()).tag.getLabel());
						intent.putExtra(USE_TEMP_PHONES_COLLECTION_EXTRA, true);
						intent.putExtra("fromEdit", true);
						m_parentActivity.startActivityForResult(intent, 0);
					}
				}
			
			};
			
			m_otherEntryListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{

					RelativeLayout i_rel_lay_parent = new RelativeLayout(m_parentActivity);
					if (v.getClass().equals(i_rel_lay_parent.getClass()))
					{
						RelativeLayout temp_rel_lay_parent = (RelativeLayout) v;

						Intent intent = new Intent(m_parentActivity, PhoneEntryActivity.class);
						intent.putExtra(USE_TEMP_PHONES_COLLECTION_EXTRA, true);
						intent.putExtra("fromEdit", true);
						m_parentActivity.startActivityForResult(intent, 0);

					}
				}			
			};

		}		
	}

	/**
	 * Only request code 0 with RESULT_OK commits; a cancelled entry screen leaves the stored
	 * phones as they were.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			UserManager mgr = UserManager.getInstance();
		  	UserInfo oldUserInfo = new UserInfo(UserManager.getInstance().getWholeUserInfo());
            mgr.replacePhonesWithTempPhones();
            UserInfo.setPhones(mgr.getUserPhones());
            mgr.Store(oldUserInfo);
			m_phonesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds and shows the dialog right away and returns it; an unknown id returns null with
	 * nothing shown.
	 */
	@Override
	protected AlertDialog onCreateDialog(final int i_dialogType)
	{

		AlertDialog dlg = null;

		AlertDialog.Builder builder = null;

		switch (i_dialogType)
		{
			case DIALOG_NO_MOBILE_ID:
				builder = new AlertDialog.Builder(this);

				builder.setTitle("Error");
				// Cannot be dismissed by back; OK opens PhoneEntryActivity in temp-phone mode with
				// request code 0, and onActivityResult handles what it returns.
				builder.setMessage(R.string.phoneNotValid).setCancelable(false)
					.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(EditUserDetailsActivity.this, PhoneEntryActivity.class);	
							intent.putExtra(USE_TEMP_PHONES_COLLECTION_EXTRA, true);
							intent.putExtra("fromEdit", true);
							startActivityForResult(intent, 0);
							dialog.cancel();
						}
					});

				dlg = builder.create();
				dlg.show();
				break;

			case DIALOG_DELETE_MOBILE_ID:
				builder = new AlertDialog.Builder(this);

				builder.setTitle("Error");
				// Shows the same message as the no-phone case, but OK only closes the dialog.
				builder.setMessage(R.string.phoneNotValid).setCancelable(false)
					.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

				dlg = builder.create();
				dlg.show();
				break;

			default:
				break;
		}
		return dlg;
	}
}
