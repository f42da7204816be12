/*
 * Shows a searchable list of support contacts, grouped by region, and lets the user dial a number
 * or send an email for a chosen country. onCreate parses an XML resource into m_infos, falling
 * back to one built-in entry if nothing parses. It then copies that data into m_filteredInfos and
 * gives that same map to a nested adapter, which flattens it into region header rows and country
 * rows. performSearch rebuilds m_filteredInfos in place, so the adapter sees the result after
 * notifyDataSetChanged. Tapping a country row opens a context menu, and the selection stored by
 * onCreateContextMenu is consumed by onContextItemSelected.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.SupportInfo;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobilemeet.R;

import daldario.common.util.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SupportInfoActivity extends BaseSearchActivity
{       
    /**
     * Request codes passed to startActivityForResult; onActivityResult only forwards to super, so
     * neither result is acted on here.
     */
    private static final int REQUEST_DIAL_NUMBER = 3201;
    private static final int REQUEST_EMAIL_SEND = 3200;
    /**
     * Set in onCreate from AppClass.getInstance() and used only to build m_parameterHelper.
     */
    private static Context m_context;
    private RequestParameters m_parameterHelper;
    public static final String US_LABEL = "United States";
    /**
     * Full, unfiltered data keyed by region name; fillSupportInfos replaces it as a whole.
     */
    private Map<String, List<SupportInfo>> m_infos = new HashMap<String, List<SupportInfo>>();
    /**
     * The map the adapter displays. It is only cleared and refilled, never reassigned, because the
     * adapter keeps this exact reference and its key set.
     */
    private Map<String, List<SupportInfo>> m_filteredInfos = new HashMap<String, List<SupportInfo>>();
    private ListView m_listView;
    private TextView m_tvHeadline;
	private SupprtInfoCustomAdapter m_adapter;
	/**
	 * Written by onCreateContextMenu and read, then cleared, by onContextItemSelected.
	 */
	private SupportInfo m_lastSelectedInfo = null;
	private SupportInfoActivity m_me;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		m_me = this;
		
		// set headline
		m_tvHeadline = (TextView) findViewById(R.id.label_search_headline);
		m_tvHeadline.setText(R.string.support);

		// get the listview loaded
		m_listView = (ListView) findViewById(R.id.search_list);

		// Fills m_filteredInfos before the adapter wraps it, so the first layout already has rows.
		fillSupportInfos();
		
		// build an adapter to handle sections and items
		m_adapter = new SupprtInfoCustomAdapter(this, m_filteredInfos);
		
		// load the data
		m_listView.setAdapter(m_adapter);
		
		// parameter helpers
		m_context = AppClass.getInstance();
		// Used only when composing email subject and body, which happens after user interaction,
		// so creating it last is enough.
		m_parameterHelper = new RequestParameters(m_context);
	}
	
	/**
	 * Loads the data into m_infos and mirrors it into the displayed map.
	 */
	private void fillSupportInfos() 
	{
		// load support info from resource xml; info is categorized by region first, country second
		m_infos = parseSupportInfo();
		
		// if the resource was totally busted, make sure the skeleton struct is at least filled in at defaults
		if (m_infos.keySet().size() < 1)
		{
			Logger.s_def.log("warning", "got no results from support info parser. using default US info");
			m_infos = new TreeMap<String, List<SupportInfo>>();
			List<Phone> phones = new ArrayList<Phone>();
			phones.add(new Phone("toll free", "+1", "800 555 0199"));
			SupportInfo usSupportInfo = new SupportInfo("USA", "support@helpdesk.example", phones);
			List<SupportInfo> supportInfoList = new ArrayList<SupportInfo>();
			supportInfoList.add(usSupportInfo);
			m_infos.put("North America", supportInfoList);
		}
		// Copies the entries but shares the List objects; performSearch builds new lists for
		// filtered sections, so these originals are not changed by searching.
		m_filteredInfos.putAll(m_infos);
	}
	
	/**
	 * Pull-parser state machine expecting region elements holding regionName and country; each
	 * country holds countryName, email and phone; each phone holds label, countryCode and number.
	 * Text is captured on TEXT events and applied when the matching end tag arrives. Example:
	 * <regionName>Europe</regionName> sets currentRegion to "Europe", and </region> stores the
	 * list under "Europe".
	 */
	private Map<String, List<SupportInfo>> parseSupportInfo() 
	{
		Map<String, List<SupportInfo>> theMap = new TreeMap<String, List<SupportInfo>>();
		String currentRegion = null;
		List<SupportInfo> currentList = null;
		SupportInfo currentSupportInfo = null;
		Phone currentPhone = null;
		String currentText = null;
		
		XmlResourceParser xmlResPar = getResources().getXml(R.xml.supportinfo);
		if (xmlResPar != null)
		{
			try
			{
				// The parser starts at START_DOCUMENT; the loop advances one event per pass until
				// END_DOCUMENT.
				int eventType = xmlResPar.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{        
				    String name = null;
				    if (eventType == XmlPullParser.START_TAG) 
				    {
				         name = xmlResPar.getName();
				         // Each start tag of a container creates a fresh object, which its child
				         // elements fill when their end tags are reached.
				         if (name.equals("country"))
				        	 currentSupportInfo = new SupportInfo();
				         else if (name.equals("phone"))
				        	 currentPhone = new Phone();
				         else if (name.equals("region"))
				        	 currentList = new ArrayList<SupportInfo>();
				    }
				    else if (eventType == XmlPullParser.END_TAG) 
				    {
				        name = xmlResPar.getName();
				        if (name.equals("region"))
				        {       
				            // A later region with the same regionName replaces the earlier list,
				            // because this is a TreeMap put.
				            theMap.put(currentRegion, currentList);
				        }
				        else if (name.equals("country"))
				        {
				        	// A country joins its region's list only when it closes, after its
				        	// child fields are set.
				        	currentList.add(currentSupportInfo);
				        }
				        else if (name.equals("phone"))
				        {
				        	currentSupportInfo.addPhone(currentPhone);
				        }
				        else if (name.equals("number"))
				        {
				        	currentPhone.setNumber(currentText);
				        	// Resetting to an empty string means a following element with no text
				        	// gets "" rather than the previous element's text.
				        	currentText = "";
				        }
				        else if (name.equals("countryCode"))
				        {
				        	currentPhone.setCountryCode(currentText);
				        	currentText = "";
				        }
				        else if (name.equals("label"))
				        {
				        	currentPhone.setLabel(currentText);
				        	currentText = "";
				        }
				        else if (name.equals("email"))
				        {
				        	currentSupportInfo.setEmail(currentText);
				        	currentText = "";
				        }
				        else if (name.equals("countryName"))
				        {
				        	currentSupportInfo.setCountryName(currentText);
				        	currentText = "";
				        }
				        else if (name.equals("regionName"))
				        {
				        	currentRegion = currentText;
				        	currentText = "";
				        }
				    } 
				    else if (eventType == XmlPullParser.TEXT)
				    {
				        // Holds the most recent text; the next recognised end tag consumes it.
				        currentText = xmlResPar.getText();
				    }
				    eventType = xmlResPar.next();
				}
			}
			catch (XmlPullParserException e)
			{
				// Regions already closed before the error stay in theMap and are returned.
				Logger.s_def.log("error", "hit error parsing support info resource");
				// intentional fall-through to return current map
			}
			catch (IOException e)
			{
				Logger.s_def.log("error", "couldn't read from support info resource");
				// intentional fall-through to return current map
			}
			finally
			{
				// Closes the parser whether parsing succeeded or threw.
				xmlResPar.close();
			}
		}
				
		// return whatever we were able to get
		return theMap;
	}

	@Override
	public void onResume()
	{
        super.onResume();
	}
    
    /**
     * Only views whose tag is a ViewHolder get menu items. Any other view clears the stored
     * selection, so the menu shows just its header.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.pleaseChoose);
		menu.setHeaderIcon(R.drawable.menu_icon_more);
		
		// store the currently-selected support info, if any
		Object tag = v.getTag();	
		if (tag != null)
		{
			SupprtInfoCustomAdapter.ViewHolder holder = (SupprtInfoCustomAdapter.ViewHolder) tag;
			if (tag != null)
			{
				// Item rows have a SupportInfo in holder.tag, set by getView.
				SupportInfo si = (SupportInfo) holder.tag;
				m_lastSelectedInfo = si;
				
				// add sub-menu options for each phone number
				int index = 0;
				for (Phone p : si.getPhones())
				{
					String phoneStr = p.toPartialFormat();
					String title = "Call " + phoneStr;
					menu.add(Menu.NONE, index, index, title);
					index++;
				}
				
				// add sub-menu option for email
				menu.add(Menu.NONE, index, index, "Email");
			}
		}
		else
		{
			m_lastSelectedInfo = null;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{         		
		SupportInfo si = m_lastSelectedInfo;
		if (si != null)
		{
			int id = item.getItemId();
			
			// if the item's id falls after phones, it's an email
			int allItems = si.getPhones().size() + 1;
			// With two phones, allItems is 3, so id 2 selects email and ids 0 and 1 fall through
			// to the phone list.
			if (id == allItems - 1)
			{
				sendEmail(si.getEmail());
			}
			else
			{
				// otherwise, if item's id ranges up to # phones, it's a phone
				Phone p = si.getPhones().get(id);
				if (p != null)
				{
					callPhone(p);
				}
			}
			
			// clear the last info
			m_lastSelectedInfo = null;
		}
		
		// Reports the item as handled even when no selection was stored.
		return true;
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	private void callPhone(Phone p)
	{
		String dialNumber = p.toDialString();
		
		// create a call intent that launches the dialer and waits for a result
		Intent callintent = new Intent(Intent.ACTION_DIAL);
		callintent.setData(Uri.parse("tel:" + dialNumber));
		startActivityForResult(callintent, REQUEST_DIAL_NUMBER);
	}
	
	/**
	 * Does nothing when the address is null or empty.
	 */
	private void sendEmail(String email)
	{
		if (email != null && email.length() > 0)
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			
			// subject/body can be passed in to the intent
			String[] contacts = new String[]{email};
			intent.putExtra(Intent.EXTRA_EMAIL, contacts);
			String subject = prepareEmailSubject();
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The body is passed as text converted from HTML by Html.fromHtml.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(prepareEmailBody()));
			
			// set the type to 'email'
			intent.setType("message/rfc822");

			try 
			{
				startActivityForResult(Intent.createChooser(intent, "Send mail"), REQUEST_EMAIL_SEND);
			}
			catch (Exception e) // android.content.ActivityNotFoundException
			{
				// no email application available, display the message
				String message = "Unable to send the email. No application has been installed" +
						" to support this operation.";
				// If no app can take the intent, an alert owned by this activity explains why.
				AlertDialog alert = new AlertDialog.Builder(m_me).create();
				alert.setMessage(message);
				alert.setTitle("Application Missing Error");
				alert.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
					{				
						dialog.dismiss();
					} } );				
				alert.show();
			}
		}
	}
	
	private String prepareEmailSubject()
	{
		String appVer = m_parameterHelper.getAppVersion();
		// The subject carries the app version read from the parameter helper.
		return "MobileMeet Android Feedback: Version " + appVer;
	}
	
	/**
	 * Example result: "Conference Code: 123, OS Details: Android 9, Build Details: 2.1v45".
	 */
	private String prepareEmailBody()
	{
		String os = m_parameterHelper.getOSName();
		String osVer = m_parameterHelper.getOsVersion();
		String appVer = m_parameterHelper.getAppVersion();
		String appBuild = m_parameterHelper.getAppVersionNumber();
		String body;
		
		// try to get the conference code
		try
		{
			AccountManager accountManager = AccountManager.getInstance();
			RendavoAccount account;
			account = accountManager.getActiveAccount();
			String conferenceCode = account.getConferenceID();			
			body = "Conference Code: " + conferenceCode + ", OS Details: " + os + " " 
					+ osVer + ", Build Details: " + appVer + "v" + appBuild;
		}
		catch (Exception e)
		{
			// if we can't get the conference code, just give everything else
			body = "OS Details: " + os + " " + osVer + ", Build Details: " + appVer + "v" + appBuild; 
		}
		
		return body;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only the country name is matched; email and phone numbers are not searched.
	 */
	private boolean supportInfoContainsQuery(SupportInfo item, String query)
	{
		return supportFieldContainsQuery(item.getCountryName(), query);
	}
	
	/**
	 * Case-insensitive substring test with null treated as empty. An empty query matches every
	 * field, so clearing the search restores all rows. Example: "GER" matches "Germany".
	 */
	private boolean supportFieldContainsQuery(String field, String query)
	{
		if (field == null) field = "";
		if (query == null) query = "";
		return field.toLowerCase().contains(query.toLowerCase());
	}
	
    /**
     * Regions with no matching countries are left out entirely, so their header rows disappear.
     * The HashMap ordering does not matter because the adapter sorts headers itself.
     */
    @Override
    protected void performSearch(final String query)
    {
    	// remove all results from previous searches
    	m_filteredInfos.clear();
    	
		// build a new list of results based on the given query
		for (String header : m_infos.keySet())
		{
			List<SupportInfo> filteredSection = new ArrayList<SupportInfo>();
			List<SupportInfo> section = m_infos.get(header);
			for (SupportInfo item : section)
			{				
				// check the country name against the query
				if (supportInfoContainsQuery(item, query))
				{
					filteredSection.add(item);					
				}
			}
			
			if (!filteredSection.isEmpty())
			{
				m_filteredInfos.put(header, filteredSection);
			}
		}
		
		// The adapter reads m_filteredInfos live, so this refresh is enough to redraw the list.
		m_adapter.notifyDataSetChanged();
    }
	
    // <header, items>
    //
	// Adapter to handle two different datatypes in the listview.
	private static class SupprtInfoCustomAdapter extends BaseAdapter 
	{
		public final static int HEADER = 0;
		public final static int ITEM = 1;
		private LayoutInflater m_inflater;
		private UtilityManager m_utilManager = UtilityManager.getInstance();
		private SupportInfoActivity m_parentActivity;
		/**
		 * Reused across rows and reset for each row.
		 */
		private StringBuilder m_stringBuilder = new StringBuilder();
		private Map<String, List<SupportInfo>> m_items;
		/**
		 * A live key-set view of m_items, so it follows the clears and puts done by performSearch.
		 */
		private Set<String> m_headers;
		/**
		 * Returning false leaves the long click unconsumed.
		 */
		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) 
			{
				// long clicks are not consumed
				return false;
			}
		};
		
		private View.OnClickListener m_valueClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// build a context menu allowing the user to call or email
				m_parentActivity.registerForContextMenu(v);
				m_parentActivity.openContextMenu(v);
			}
		};
		
		public SupprtInfoCustomAdapter(SupportInfoActivity parent, Map<String, List<SupportInfo>> items) 
		{
			m_parentActivity = parent;
			m_inflater = LayoutInflater.from(m_parentActivity);
			m_items = items;
			m_headers = m_items.keySet();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Object itemAtPosition = getItem(position);
			int type = getItemViewType(position);
			ViewHolder holder;
			
			// Only item rows get click listeners; header rows stay inert. Recycling respects the
			// split because the type count is 2 and getItemViewType separates Strings from infos.
			if (convertView == null) 
			{
				if (itemAtPosition == null || type != HEADER) 
				{
					convertView = m_inflater.inflate(R.layout.list_item_history_partial, parent, false);
					convertView.setOnClickListener(m_valueClickListener);
					RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.layout_parent);
					rl.setOnClickListener(m_valueClickListener);
					rl.setOnLongClickListener(m_listenerLong);
				} 
				else 
				{
					convertView = m_inflater.inflate(R.layout.list_item_simple_header, parent, false);
				}
				
				holder = new ViewHolder();
				// Header layouts may lack the right-hand labels, but header rows use only
				// tvCountryNameOrHeader.
				holder.tvCountryNameOrHeader = (TextView) convertView.findViewById(R.id.label_left);
				holder.tvPhonesAndLabels = (TextView) convertView.findViewById(R.id.label_right_up);
				holder.tvEmail = (TextView) convertView.findViewById(R.id.label_right_down);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (itemAtPosition != null && holder != null)
			{
				// Stored for onCreateContextMenu, which reads it back from the row's tag.
				holder.tag = itemAtPosition;
				
				if (type == HEADER)
				{
					// region name as header
					String header = (String) itemAtPosition;
					// Text is cropped to fixed widths: 20 for headers, 15 for country names, 31
					// for email and 40 for phones.
					header = m_utilManager.cropRightUIString(header, 20);
					holder.tvCountryNameOrHeader.setText(header);
				}
				else
				{
					SupportInfo si = (SupportInfo) itemAtPosition;
					
					// country name in top-left
					String countryName = si.getCountryName();
					countryName = m_utilManager.cropRightUIString(countryName, 15);
					holder.tvCountryNameOrHeader.setText(countryName);
					
					// email address on bottom-right
					String emailsStr = si.getEmail();
					emailsStr = m_utilManager.cropRightUIString(emailsStr, 31);
					holder.tvEmail.setText(emailsStr);
					
					// phone numbers/labels in top-right
					m_stringBuilder.setLength(0);
					List<Phone> phones = si.getPhones();
					if (phones != null)
					{
						int numPhones = phones.size();
						int i = 0; 
						for (Phone p : phones)
						{
							String label = p.getLabel();
							// An empty label adds no prefix. Example: phones ("toll free", X) and
							// ("", Y) give "toll free X or Y".
							if (label.length() > 0)
							{
								m_stringBuilder.append(label);
								m_stringBuilder.append(" ");
							}
							String phoneStr = p.toPartialFormat();
							m_stringBuilder.append(phoneStr);
							// " or " goes between phones only, never after the last one.
							if (i < numPhones - 1)
							{
								m_stringBuilder.append(" or ");
							}
							i++;
						}
					}
					if (m_stringBuilder.length() > 0)
					{
						String phonesStr = m_stringBuilder.toString();
						phonesStr = m_utilManager.cropRightUIString(phonesStr, 40);
						holder.tvPhonesAndLabels.setText(phonesStr);
					}
					else
					{
						// Set explicitly so a recycled view does not keep the previous row's
						// phones.
						holder.tvPhonesAndLabels.setText("");
					}
				}
			}
			
			return convertView;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2; // HEADER and ITEM
		}

		@Override
		public int getItemViewType(int position) 
		{
			Object item = getItem(position);
			// Headers are the only String items, so class equality tells the two row kinds apart.
			return item.getClass().equals(String.class) ? HEADER : ITEM;
		}

		public Object getItemAt(int position, List<SupportInfo> section)
		{
			// Returns null when the index is past the end of the section.
			return (position <= section.size() - 1) ? section.get(position) : null;
		}
		
		@Override
		public int getCount() 
		{
			int total = 0;

			// The keys are sorted each call so that the count and getItem walk the regions in the
			// same order.
			Set<String> uniqueDates = new TreeSet<String>(m_headers);
			for (String header : uniqueDates) 
			{
				List<SupportInfo> section = m_items.get(header);
				// Example: regions of 1 and 2 countries give (1+1)+(2+1) = 5.
				total += section.size() + 1; // add one for the header
			}

			return total;
		}

		@Override
		public Object getItem(int position) 
		{
			// index on header or item, whichever is desired
			Object result = null;
			
			// sort keys so we look through A-Z
			Set<String> uniqueDates = new TreeSet<String>(m_headers);
			// Walks regions in sorted order, subtracting each region's span until the position
			// falls inside one. Example: position 3 with spans 2 and 3 becomes 1 in the second
			// region, which gives its first country.
			for (String header : uniqueDates) 
			{
				List<SupportInfo> section = m_items.get(header);
				int size = section.size();
				int sizeWithHeader = size + 1; // add one for the header

				if (position == 0) 
				{
					// first item of each batch is always the header
					return header;
				} 
				else if (position < sizeWithHeader) 
				{
					// now that 0-index position has been accounted for (an artificial header item),
					// subtract one to account for it in the getItemAt method below
					result = getItemAt(position - 1, section);
					break;
				} 
				else 
				{
					position -= sizeWithHeader;
				}
			}

			return result;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		static class ViewHolder 
		{
			Object tag;
			TextView tvCountryNameOrHeader, tvPhonesAndLabels, tvEmail;
		}
	}
}
