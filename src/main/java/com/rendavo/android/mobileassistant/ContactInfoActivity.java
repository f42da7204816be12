/*
 * Lets the user pick one e-mail address or one phone number of a contact and returns that choice
 * to the calling activity. onCreate reads a mode extra to pick e-mail or phone mode, then binds
 * the matching adapter to the single ListView. On every onResume the contact handed over through
 * UtilityManager is copied into the shared vector, and the adapter is notified. Tapping a row
 * builds a result Intent holding the contact name and the chosen entry, sets RESULT_OK and
 * finishes. onCreate must run before onResume, because handleIntent uses whichever adapter
 * onCreate created.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.Email;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Vector;

public class ContactInfoActivity extends PassProtectedActivity
{
/**
 * These vectors are handed to the adapters by reference, so handleIntent must refill them in place
 * (clear and addAll); assigning a new Vector would leave the adapter showing the old one.
 */
private Vector<Email> m_emails = new Vector<Email>();
private Vector<Phone> m_phones = new Vector<Phone>();
private ListCustomAdapter m_adapter;
private ListPhonesCustomAdapter m_adapterPhones;

/**
 * Starts as an empty Contact and is replaced when a passed contact exists; the row click listeners
 * read its name for the result Intent.
 */
Contact m_contact = new Contact();
private TextView m_tvName;
private ListView m_listView;

/**
 * Keys for the extras of the result Intent that the row click listeners pass to setResult.
 */
public static final String CONTACT_NAME_EXTRA = "com.rendavo.android.mobileassistant.contactname";
public static final String CONTACT_EMAIL_TYPE_EXTRA = "com.rendavo.android.mobileassistant.contactemailtype";
public static final String CONTACT_EMAIL_ADDRESS_EXTRA = "com.rendavo.android.mobileassistant.contactemailaddress";
public static final String CONTACT_PHONE_TYPE_EXTRA = "com.rendavo.android.mobileassistant.contactphonetype";
public static final String CONTACT_PHONE_NUMBER_EXTRA = "com.rendavo.android.mobileassistant.contactphonenumber";

public static final int RESULT_VERIFY = 3;

/**
 * Fixed in onCreate; it decides which adapter exists, so exactly one of m_adapter and
 * m_adapterPhones is non-null.
 */
boolean m_inPhoneMode = false; 
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {    
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.contact_info);
    
    // Must come after setContentView, since switchBackground looks up the contact_info layout.
    switchBackground();
    
    m_listView = (ListView)findViewById(R.id.email_list);
    m_tvName = (TextView)findViewById(R.id.label_name);
    
    Intent intent = getIntent();
    // A missing extra yields -1, which is not PHONE_MODE, so the activity falls back to e-mail
    // mode.
    int mode = intent.getIntExtra("com.rendavo.android.mobileassistant.mode", -1);
    // PHONE_MODE selects phone numbers instead of e-mail addresses
    if (mode == AddContactsActivity.PHONE_MODE)
    	m_inPhoneMode = true;
    else 
    	m_inPhoneMode = false;
    
    if (m_inPhoneMode == false)
    {
    	m_adapter = new ListCustomAdapter(this, m_emails);
    	m_listView.setAdapter(m_adapter);
    }
    else 
    {
    	m_adapterPhones = new ListPhonesCustomAdapter(this, m_phones);
    	m_listView.setAdapter(m_adapterPhones);
    }
  }
  
  @Override
  public void onResume() 
  {
	  super.onResume();

    // Runs on each resume, so the list is reloaded whenever the activity comes back to the
    // foreground, not only at creation.
    handleIntent();
    switchBackground();
  }

  /**
   * Tints the homescreen_tile drawable with the current brand background color and sets it on the
   * root layout. It is also called from onResume, so a brand color change shows up on return.
   */
  public void switchBackground() 
  {
	    Resources res = getResources();
		int color = BrandManager.getInstance().getBackgroundColor();
	    Drawable background = res.getDrawable(R.drawable.homescreen_tile);
	    LinearLayout layout = (LinearLayout)findViewById(R.id.contact_info);
	    
	    // The color is applied through a PorterDuff DST_ATOP color filter on the drawable, not set
	    // as a plain fill.
	    background.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
	    layout.setBackground(background);
	  }
  
  /**
   * Reads the contact from UtilityManager's passed-contact slot, not from the Intent. The name
   * label is capped at 20 through cropRightUIString.
   */
  private void handleIntent()
  {
	  Contact passed = UtilityManager.getInstance().getPassedContact();
	  
	  // With no passed contact, the name label and list keep whatever they showed before.
	  if (passed != null)
	  {
		  m_contact = passed;
		  this.m_tvName.setText(UtilityManager.getInstance().cropRightUIString(m_contact.getName().toString(), 20));

	  
		  if (m_inPhoneMode == false)
		  {	  
			  // Clearing before addAll keeps repeated resumes from appending duplicate entries.
			  m_emails.clear();
			  m_emails.addAll(m_contact.getEmails()); 
			  m_adapter.notifyDataSetChanged();
		  }
		  else
		  {
			  m_phones.clear();
			  m_phones.addAll(m_contact.getPhones());
			  m_adapterPhones.notifyDataSetChanged();
		  }
          
	  }
  
  }
  
  /**
   * Adapter for e-mail rows. It gives each row one of four layouts, so the list draws as a grouped
   * block with distinct top, middle and bottom pieces.
   */
  public static class ListCustomAdapter extends BaseAdapter 
  {    
    protected static final int ITEM_TYPE_TOP = 0;
    protected static final int ITEM_TYPE_CENTER = 1;
    protected static final int ITEM_TYPE_BOTTOM = 2;
    protected static final int ITEM_TYPE_SINGLE = 3;
    
      protected LayoutInflater m_Inflater;
      protected Vector<Email> m_items;
      protected ContactInfoActivity m_parentActivity;
      
      public ListCustomAdapter(ContactInfoActivity myParent, Vector<Email> aItems) 
      {
          m_parentActivity = myParent;
    	  m_Inflater = LayoutInflater.from(m_parentActivity);
          m_items = aItems;          
      }
      
      static class ViewHolder 
      {
        TextView tvLeft;               
        TextView tvRight;
        Object tag;
      }
      
      public int getCount() 
      {
          return m_items.size();
      }
      
      public Object getItem(int position) 
      {
    	  // Same as position < size; positions past the end give null, and getView then leaves the
    	  // row's text untouched.
    	  if (position <= m_items.size() - 1)
    		  return m_items.get(position);
    	  else return null;
      }
      
      public long getItemId(int position) 
      {
          return position;
      }
      
      /**
       * Must match the four ITEM_TYPE constants, so ListView only recycles a view into a row of
       * the same type and the reused layout is already correct.
       */
      public int getViewTypeCount()
      {
    	  return 4;
      }
      
      public int getItemViewType(int position)
      {
      	// Example: 3 items give TOP, CENTER, BOTTOM; 2 items give TOP, BOTTOM; a single item gives
      	// SINGLE. The first check wins, so a lone item is never TOP.
      	int cnt = m_items.size();
      	int type = ITEM_TYPE_CENTER;
      	
      	if (cnt == 1)
      		type = ITEM_TYPE_SINGLE;
      	else if (position == 0)
      		type = ITEM_TYPE_TOP;
      	else if (position == cnt - 1)
      		type = ITEM_TYPE_BOTTOM;
      	return type;
      }
      
      public View getView(int position, View view, ViewGroup parent) 
      {
          View v = view;
          ViewHolder holder;        
          
          Email item = (Email) getItem(position);
          
          int type = this.getItemViewType(position);
          
          // Only freshly inflated views get the click listener and a new ViewHolder; recycled
          // views already carry both from their first inflation.
          if (v == null)
          {
        	  switch (type)
        	  {
				case ITEM_TYPE_TOP: v = m_Inflater.inflate(R.layout.list_item_contact_top, parent, false); break;
				case ITEM_TYPE_CENTER: v = m_Inflater.inflate(R.layout.list_item_contact_center, parent, false); break;
				case ITEM_TYPE_BOTTOM: v = m_Inflater.inflate(R.layout.list_item_contact_bottom, parent, false); break;
				case ITEM_TYPE_SINGLE: v = m_Inflater.inflate(R.layout.list_item_contact, parent, false); break;
				default: break;
        	  }
          	  
              LinearLayout layout = (LinearLayout)v.findViewById(R.id.layout_parent);
              layout.setOnClickListener(m_valueClickListener);
              
              holder = new ViewHolder();
              holder.tvLeft = (TextView)v.findViewById(R.id.label_left);              
              holder.tvRight = (TextView)v.findViewById(R.id.label_right);
              v.setTag(holder);              
          } 
          else 
          {
              holder = (ViewHolder)v.getTag();
          }          
          
          // The tag is rebound on every call, so a recycled row's click resolves to the item now
          // shown, not the one it was first made for.
          holder.tag = item;
          
          // The type label is capped at 12 and the address at 22 through cropRightUIString.
          if (item != null && holder != null)
          {
	          if (holder.tvLeft != null)
	          {
	        	  String leftSide = UtilityManager.getInstance().cropRightUIString(item.getType(), 12);
	        	  holder.tvLeft.setText(leftSide);
	          }
	          
	          if (holder.tvRight != null)
	          {
	        	  String rightSide = UtilityManager.getInstance().cropRightUIString(item.getAddress(), 22);
	        	  holder.tvRight.setText(rightSide);
	          }
          }
          
          return v;
      }
      
      /**
       * Reads the bound Email from the ViewHolder tag of the clicked view, returns the name, type
       * and address as result extras, and closes the activity.
       */
      protected View.OnClickListener m_valueClickListener  = new View.OnClickListener() 
      {
  	    public void onClick(View v) 
  	    {
  	      ViewHolder holder = (ViewHolder)v.getTag();
  	      Email email = (Email)holder.tag;
  	      
  	      Intent intent = new Intent();
  	      intent.putExtra(CONTACT_NAME_EXTRA, m_parentActivity.m_contact.getName().toString());
    	  intent.putExtra(CONTACT_EMAIL_TYPE_EXTRA, email.getType());
    	  intent.putExtra(CONTACT_EMAIL_ADDRESS_EXTRA, email.getAddress());
    	  // RESULT_OK plus finish hands control back to the caller, which reads the CONTACT_*
    	  // extras.
    	  m_parentActivity.setResult(Activity.RESULT_OK, intent);
    	  m_parentActivity.finish();
  	    }
  	  };  
 }

/**
 * Phone counterpart of ListCustomAdapter with the same four-type row logic. It binds Phone label
 * and number instead of e-mail type and address.
 */
public static class ListPhonesCustomAdapter extends BaseAdapter 
{    
  protected static final int ITEM_TYPE_TOP = 0;
  protected static final int ITEM_TYPE_CENTER = 1;
  protected static final int ITEM_TYPE_BOTTOM = 2;
  protected static final int ITEM_TYPE_SINGLE = 3;
  
    protected LayoutInflater m_Inflater;
    protected Vector<Phone> m_items;
    protected ContactInfoActivity m_parentActivity;
    
    public ListPhonesCustomAdapter(ContactInfoActivity myParent, Vector<Phone> aItems) 
    {
        m_parentActivity = myParent;
  	  m_Inflater = LayoutInflater.from(m_parentActivity);
        m_items = aItems;          
    }
    
    static class ViewHolder 
    {
      TextView tvLeft;               
      TextView tvRight;
      Object tag;
    }
    
    public int getCount() 
    {
        return m_items.size();
    }
    
    public Object getItem(int position) 
    {
  	  if (position <= m_items.size() - 1)
  		  return m_items.get(position);
  	  else return null;
    }
    
    public long getItemId(int position) 
    {
        return position;
    }
    
    public int getViewTypeCount()
    {
  	  return 4;
    }
    
    public int getItemViewType(int position)
    {
    	int cnt = m_items.size();
    	int type = ITEM_TYPE_CENTER;
    	
    	if (cnt == 1)
    		type = ITEM_TYPE_SINGLE;
    	else if (position == 0)
    		type = ITEM_TYPE_TOP;
    	else if (position == cnt - 1)
    		type = ITEM_TYPE_BOTTOM;
    	return type;
    }
    
    public View getView(int position, View view, ViewGroup parent) 
    {
        View v = view;
        ViewHolder holder;        
        
        Phone item = (Phone) getItem(position);
        
        int type = this.getItemViewType(position);
        
        if (v == null)
        {
      	  switch (type)
      	  {
				case ITEM_TYPE_TOP: v = m_Inflater.inflate(R.layout.list_item_contact_top, parent, false); break;
				case ITEM_TYPE_CENTER: v = m_Inflater.inflate(R.layout.list_item_contact_center, parent, false); break;
				case ITEM_TYPE_BOTTOM: v = m_Inflater.inflate(R.layout.list_item_contact_bottom, parent, false); break;
				case ITEM_TYPE_SINGLE: v = m_Inflater.inflate(R.layout.list_item_contact, parent, false); break;
				default: break;
      	  }
        	  
            LinearLayout layout = (LinearLayout)v.findViewById(R.id.layout_parent);
            layout.setOnClickListener(m_valueClickListener);
            
            holder = new ViewHolder();
            holder.tvLeft = (TextView)v.findViewById(R.id.label_left);              
            holder.tvRight = (TextView)v.findViewById(R.id.label_right);
            v.setTag(holder);              
        } 
        else 
        {
            holder = (ViewHolder)v.getTag();
        }          
        
        // As in the e-mail adapter, the tag is rebound on each call so clicks follow view
        // recycling; the label is capped at 12 and the number at 22.
        holder.tag = item;
        
        if (item != null && holder != null)
        {
	          if (holder.tvLeft != null)
	          {
	        	  String leftSide = UtilityManager.getInstance().cropRightUIString(item.getLabel(), 12);
	        	  holder.tvLeft.setText(leftSide);
	          }
        
	          if (holder.tvRight != null)
	          {
	        	  String rightSide = UtilityManager.getInstance().cropRightUIString(item.getNumber(), 22);
	        	  holder.tvRight.setText(rightSide);
	          }
        }

        return v;
    }
    
    /**
     * Returns the contact name plus the phone label and number under the phone extras keys, then
     * finishes with RESULT_OK.
     */
    protected View.OnClickListener m_valueClickListener  = new View.OnClickListener() 
    {
	    public void onClick(View v) 
	    {
	      ViewHolder holder = (ViewHolder)v.getTag();
	      Phone phone = (Phone)holder.tag;
	      
	      Intent intent = new Intent();
	      intent.putExtra(CONTACT_NAME_EXTRA, m_parentActivity.m_contact.getName().toString());
   	      intent.putExtra(CONTACT_PHONE_TYPE_EXTRA, phone.getLabel());
   	      intent.putExtra(CONTACT_PHONE_NUMBER_EXTRA, phone.getNumber());
   	      m_parentActivity.setResult(Activity.RESULT_OK, intent);
   	      m_parentActivity.finish();
	    }
	  };  
}

}
