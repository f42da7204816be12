/*
 * Shows a month grid and, under it, a list of calendar occurrences grouped by day, and keeps both
 * in step with CalendarManager. On resume the activity listens for two local broadcasts. A
 * day-level update refilters the selected day in place. A month-level update reloads three months
 * of data on a worker thread, then refreshes the views on the UI thread. A context menu of
 * accounts and the options menu start the add-meeting form for the selected day. Tapping a row
 * opens event or meeting details, and its action button opens account verification.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.CalendarEvent;
import com.rendavo.android.mobileassistant.models.CalendarInstance;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.CalendarObject;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.SimpleDate;
import com.rendavo.android.mobilemeet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Owns two adapters over CalendarManager data: the grid adapter holds the selected day, and the
 * list adapter flattens day sections into rows. Both are created in onCreate, so every later
 * method assumes onCreate has run.
 */
public class CalendarMonthActivity extends OptionsMenuActivity
{
    /**
     * Month grid; it is also the anchor view when the add menu item asks for the account context
     * menu.
     */
    private GridView m_monthView = null;
    /**
     * Holds the selected day that the filter ranges, the add-meeting extras and goToToday all read
     * or write.
     */
    private CalendarMonthAdapter m_monthAdapter = null;
    /**
     * Day-grouped occurrence list; its empty view switches between the loading indicator and a
     * text message.
     */
    private ListView m_listView = null;
    /**
     * Sectioned list adapter; fullUpdateData invalidates it so the list shows empty until the
     * background load finishes.
     */
    private CalendarListAdapter m_adapter = null;
    
    /**
     * Registered for the context menu, like the list, so both can raise the account picker.
     */
    private RelativeLayout m_parentLayout = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_month_view);
  
        m_monthView = (GridView)findViewById(R.id.monthView);

        m_monthAdapter = new CalendarMonthAdapter(this);
        m_monthView.setAdapter(m_monthAdapter);
             
        m_listView = (ListView)findViewById(R.id.clendar_list);

        // The adapter keeps the map returned here and reads its sections every time it counts or
        // fetches rows.
        m_adapter = new CalendarListAdapter(this, CalendarManager.getInstance().getAllInstances());
        m_listView.setAdapter(m_adapter);
                
        // A long press on the list raises the account chooser built in onCreateContextMenu.
        registerForContextMenu(m_listView);            
        
        m_parentLayout = (RelativeLayout)findViewById(R.id.layout_parent);
        
        registerForContextMenu(m_parentLayout);
        
        // Starts with the plain empty message; the loading view is used only while a flagged
        // reload runs.
        setEmptyViewToNormal();
        m_fromCreate = true;
    }
       
    
    private boolean m_fromCreate = false;
        
    
    
    // this is a flag that prevents onCreateContextMenu from adding multiple copies of submenu items;
    private boolean m_isMenuCreated = false;
                              
               
    /**
     * Hides the text empty view and makes the loading view the list's empty view. With the adapter
     * invalidated, its count is 0, so the loading view is what the user sees during a reload.
     */
    public void setEmptyViewToLoading()
    {
      TextView tv = (TextView) findViewById(R.id.empty_list_view);
      tv.setVisibility(View.GONE);
      View ev = findViewById(R.id.empty_loading_view);
      m_listView.setEmptyView(ev);
    }


    /**
     * Undoes setEmptyViewToLoading. The loading view is hidden and the text view becomes the empty
     * view again. Its message depends on whether an account is active.
     */
    public void setEmptyViewToNormal()
    {
        // make sure the empty loading view is hidden
        View tvLoading = (View) findViewById(R.id.empty_loading_view);
        tvLoading.setVisibility(View.GONE);
      
        TextView tvNormal = (TextView) findViewById(R.id.empty_list_view);
        m_listView.setEmptyView(tvNormal);
        
        // With an active account an empty list means no calendar entries; without one, the other
        // message is used.
        if (AccountManager.getInstance().getActiveAccount() != null)
        {
            tvNormal.setText(R.string.emptyCalendarList);
        }
        else
        {
            tvNormal.setText(R.string.noEvents);
        }
    }

    
    @Override
    public void onResume()
    {
        // Listening starts before the reload, so a broadcast sent while the worker thread runs
        // still reaches this activity.
        registerForNotifications();     
        fullUpdateData();
        
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        // Listening stops while paused, so broadcasts do not drive updates on an activity that is
        // not showing.
        unregisterForNotifications();
        
        super.onPause();
    }
    
    
    
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}


	/**
	 * Clears any earlier registration first, so repeated resumes keep one registration and
	 * onReceive runs once per broadcast.
	 */
	private void registerForNotifications()
    {
        // make sure no prior notifications are registered to prevent duplicates
        unregisterForNotifications();
        
        // register for calendar and calendar month updates
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.mobileassistant.models.calendar_updated");
        filter.addAction("com.rendavo.mobileassistant.models.calendar_month_updated");
        // The broadcasts are local to the app, so only senders in this process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onCalendarUpdatedListener, filter);
        
    }
        
    private void unregisterForNotifications()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onCalendarUpdatedListener);
    }
    
    
    
    
    /**
     * Sends the two update kinds to different paths. A calendar change only refilters the selected
     * day, while a month change reloads the whole three-month window. Other actions are ignored.
     */
    private final BroadcastReceiver m_onCalendarUpdatedListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if (action.equals("com.rendavo.mobileassistant.models.calendar_updated"))
            {
                partialUpdateData();
            }
            else if (action.equals("com.rendavo.mobileassistant.models.calendar_month_updated"))
            {
                fullUpdateData();
            }
        }
      
    };
       
    /**
     * Asks CalendarManager to filter the range from the selected day up to the next day, then
     * redraws both adapters. Unlike dataSetChanged, it does not call setupData, so the grid layout
     * is left as it is.
     */
    public void partialUpdateData()
    {
        SimpleDate start = m_monthAdapter.getSelection();
        GregorianCalendar cal = new GregorianCalendar(start.getYear(), start.getMonth(), start.getDay());
        // Adding a day with GregorianCalendar rolls over month and year ends. The last day of a
        // month gives the first day of the next month as the exclusive end.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDate end = new SimpleDate(cal);
        
      
        CalendarManager.getInstance().requestCalendarFilter(start, end);
        m_monthAdapter.notifyDataSetChanged();
        m_adapter.notifyDataSetChanged();
    }
    
    /**
     * Reloads calendar data for the month selection off the UI thread. The list is emptied at
     * once, and the views are refreshed on the UI thread after the load returns. The loading view
     * is shown only when CalendarManager reports that an update is flagged.
     */
    public void fullUpdateData()
    {        
        if (CalendarManager.getInstance().updateFlagged())
        {
            setEmptyViewToLoading();
        }        
        // An invalidated adapter reports a count of 0, so the list holds no rows while the map may
        // be changing on the worker thread.
        m_adapter.notifyDataSetInvalidated();
        
        // requestCalendarLoad runs on this thread, so a slow load does not block the UI. The view
        // work is posted back with runOnUiThread.
        Thread t = new Thread(new Runnable()
        {
           public void run()
           {
               // expected range is previous month, current month, and the following month
               GregorianCalendar cal_start = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
               // The shared month selection is cloned before its fields are changed, so the
               // manager's own calendar is never changed. Setting day 1 first keeps the month
               // arithmetic free of day-overflow clamping.
               cal_start.set(Calendar.DAY_OF_MONTH, 1);
               
               GregorianCalendar cal_end = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
               cal_end.set(Calendar.DAY_OF_MONTH, 1);

               // Example: a selection on the 15th of month M gives a start of the 1st of M-1 and
               // an end of the 1st of M+2. That range covers the previous, current and next month.
               cal_start.add(Calendar.MONTH, -1);
               cal_end.add(Calendar.MONTH, 2);
               
               
               CalendarManager.getInstance().requestCalendarLoad(new SimpleDate(cal_start), new SimpleDate(cal_end));
               
               // Both steps touch views, so they must run on the UI thread and only after the load
               // has returned.
               runOnUiThread(new Runnable()
               {
                  
                  public void run() 
                  {
                      setEmptyViewToNormal();
                      dataSetChanged();
                  }
               });
            
           }
        });
        
        t.start();
    }
    
    /**
     * The full-refresh step run after a reload. It filters the selected day the same way as
     * partialUpdateData, rebuilds the grid with setupData, and then notifies both adapters.
     * Calling notifyDataSetChanged on the list adapter also clears the invalidated flag, so its
     * rows come back.
     */
    private void dataSetChanged()
    {
        SimpleDate start = m_monthAdapter.getSelection();
        GregorianCalendar cal = new GregorianCalendar(start.getYear(), start.getMonth(), start.getDay());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDate end = new SimpleDate(cal);
        
        CalendarManager.getInstance().requestCalendarFilter(start, end);      
        m_monthAdapter.setupData();        
        m_monthAdapter.notifyDataSetChanged();
        m_adapter.notifyDataSetChanged();
    }
           
    /**
     * Builds one menu item per account under the add-meeting header. Each item's id is that
     * account's index in m_contextMenuData, which onContextItemSelected uses to find the account
     * again. With no accounts, no header or items are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // When the flag is already set, the call only clears it and adds nothing, so the items
        // already in the menu are not added a second time.
        if (m_isMenuCreated)
        {
            // the items should already be on the sub menu; add just return
            m_isMenuCreated = false;
        }
        else
        {
            // only create the menu if there are any accounts
            if (AccountManager.getInstance().getAccounts().size() > 0)
            {
                // start from an empty menu
                menu.clear();
                // Menu and backing list are cleared together so item ids stay equal to list
                // indexes.
                m_contextMenuData.clear();
                
                menu.setHeaderTitle(R.string.addMeeting);
                menu.setHeaderIcon(R.drawable.menu_icon_more);
                for (RendavoAccount acc : AccountManager.getInstance().getAccounts())
                {
                    m_contextMenuData.add(acc);
                    
                    // Group Menu.NONE and order 0 for every item, so items keep the order the
                    // accounts were added in.
                    menu.add(Menu.NONE, m_contextMenuData.indexOf(acc), 0, acc.getName().toString());
                }     
                
                m_isMenuCreated = true;
            }
        }
    }
    
    @Override
    public void onContextMenuClosed(Menu menu) {
        // Closing the menu clears the flag, so the next open builds the items again from the
        // current accounts.
        m_isMenuCreated = false;
        super.onContextMenuClosed(menu);
    }
    
   
    
    /**
     * Index-to-account table for the context menu; it is refilled each time the menu is built.
     */
    private ArrayList<RendavoAccount> m_contextMenuData = new ArrayList<RendavoAccount>();
   
   
   /**
    * Maps the chosen item id back to an account and opens AddMeetingActivity for the selected day
    * with that account's conference ID. Ids outside the table are ignored, and true is returned in
    * every case.
    */
   @Override 
   public boolean onContextItemSelected(MenuItem item)
   {
       int i = item.getItemId();
       if ((i >= 0) && (i < m_contextMenuData.size()))
       {
           // source is from the tabs; set flag before starting form
           TabsCalendarActivity.setCalendarFromSubview(true);
           
           RendavoAccount acc = m_contextMenuData.get(i);  
           Intent intent = new Intent(this, AddMeetingActivity.class);
           // The selected day is passed as its toString form, so the receiving form must parse the
           // same text.
           intent.putExtra("com.rendavo.android.mobilemeet.selected_day_extra", m_monthAdapter.getSelection().toString());
           intent.putExtra("com.rendavo.android.mobileassistant.conference_code", acc.getConferenceID());
           startActivity(intent);
       }
       
       return true;
   }
   
   
   /**
    * Turns a TreeMap of day to sorted occurrences into a flat list. Each day gives one header row
    * followed by its occurrences. Positions are worked out by walking the sections in key order,
    * so lookups are linear in the number of days and rows.
    */
   private static class CalendarListAdapter extends BaseAdapter
   {
               
       /**
        * View type ids; they must stay in 0..getViewTypeCount()-1 for the list's view recycling.
        */
       public static final int HEADER = 0;
       public static final int GENERIC = 1;
       public static final int JOIN = 2;
       public static final int START = 3;
       
       /**
        * Pattern gives 12-hour times, for example 14:05 formats as 02:05 PM; this formatter uses
        * the device's default time zone.
        */
       private SimpleDateFormat m_timeFormat = new SimpleDateFormat("hh:mm a");
       /**
        * Same pattern, but set to GMT in the constructor, so all-day times are shown in GMT and
        * not shifted into the local zone.
        */
       private SimpleDateFormat m_allDayFormat = new SimpleDateFormat("hh:mm a");
       
               
       /**
        * Cached child views for one row. type records which layout was inflated, so a recycled
        * view of another type is not reused. Fields that a layout lacks stay null, and binding
        * checks them.
        */
       static class ViewHolder
       {
           int type;
           
           TextView tvTitle;
           TextView tvAccount;
           
           TextView tvStart;
           TextView tvEnd;
           
           ImageView ivCalColor;
           
           ImageButton btAction;
           /**
            * The current row item, set on every bind so the row click listener acts on what is
            * shown now and not on what the view first showed.
            */
           Object tag;                     
       }
       
       private Activity m_parentActivity;
       private LayoutInflater m_Inflater;
       /**
        * Section map: each key is a day header, and its set holds that day's occurrences in the
        * set's own order.
        */
       private TreeMap<SimpleDate, TreeSet<CalendarInstance>> m_items;
       private Set<SimpleDate> m_headers;
       
       public CalendarListAdapter(Activity parent, TreeMap<SimpleDate, TreeSet<CalendarInstance>> items)
       {
           m_allDayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
           
           m_parentActivity = parent;
           m_Inflater = LayoutInflater.from(m_parentActivity);
           m_items = items;
           // keySet is a live view of m_items, so later changes to the map's keys show up in the
           // header walk without rebuilding.
           m_headers = m_items.keySet();
           
       }
              
       /**
        * Reuses convertView only when its holder has the same row type. Otherwise it inflates the
        * layout for the type and caches the child views. It then binds header text or the event
        * title, account, time range, calendar color and button tag. Rows whose event cannot be
        * found keep their title and color as they were.
        */
       public View getView(int position, View convertView, ViewGroup parent)
       {
           Object o = getItem(position);
           int type = getItemViewType(position);      
           ViewHolder holder;
           
           // be sure to re-inflate if viewing from a different type
           if ((convertView != null) && ((ViewHolder)convertView.getTag()).type == type)
           {
               holder = (ViewHolder)convertView.getTag();                           
           }
           else
           {
               // Only the layout for the row type is inflated. A HEADER holder fills only tvTitle,
               // and GENERIC has no account field or action button.
               holder = new ViewHolder();
               holder.type = type;
               switch (type)
               {
                   case HEADER:
                       convertView = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
                       holder.tvTitle = (TextView)convertView.findViewById(R.id.label_left);
                       break;
                   case GENERIC:
                   {
                       convertView = m_Inflater.inflate(R.layout.calendar_cell_generic, parent, false);
                                              
                       RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.parent_layout);               
                       holder.tvTitle = (TextView)convertView.findViewById(R.id.calendarTitle);
                       holder.tvStart = (TextView)convertView.findViewById(R.id.calendarStart);
                       holder.tvEnd = (TextView)convertView.findViewById(R.id.calendarEnd);                                     
                       holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);
                       
                       // Listeners are attached once when a row view is created; recycling keeps
                       // them, and holder.tag supplies the current item.
                       rl.setOnClickListener(m_valueClickListener);
                       rl.setOnLongClickListener(m_listenerLong);
                       break;
                   }
                   case JOIN:
                   {
                       convertView = m_Inflater.inflate(R.layout.calendar_cell_join, parent, false);
                       
                       RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.parent_layout);               
                       holder.tvTitle = (TextView)convertView.findViewById(R.id.calendarTitle);
                       holder.tvAccount = (TextView)convertView.findViewById(R.id.calendarAccount);
                       holder.tvStart = (TextView)convertView.findViewById(R.id.calendarStart);
                       holder.tvEnd = (TextView)convertView.findViewById(R.id.calendarEnd);                                     
                       holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);
                       holder.btAction = (ImageButton) convertView.findViewById(R.id.calendarJoinButton);
                       
                       holder.btAction.setOnClickListener(m_actionClickListener);
                       rl.setOnClickListener(m_valueClickListener);
                       rl.setOnLongClickListener(m_listenerLong);
                       
                       break;
                   }
                   
                   case START:
                   {
                       convertView = m_Inflater.inflate(R.layout.calendar_cell_start, parent, false);
                       
                       RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.parent_layout);               
                       holder.tvTitle = (TextView)convertView.findViewById(R.id.calendarTitle);
                       holder.tvAccount = (TextView)convertView.findViewById(R.id.calendarAccount);
                       holder.tvStart = (TextView)convertView.findViewById(R.id.calendarStart);
                       holder.tvEnd = (TextView)convertView.findViewById(R.id.calendarEnd);                                     
                       holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);
                       holder.btAction = (ImageButton) convertView.findViewById(R.id.calendarStartButton);
                       
                       holder.btAction.setOnClickListener(m_actionClickListener);
                       rl.setOnClickListener(m_valueClickListener);
                       rl.setOnLongClickListener(m_listenerLong);
                       
                       break;
                   }

               
               
               }

               // The tag links the view to its holder, for the type check on recycling and for the
               // click listener.
               convertView.setTag(holder);  
           }
           
           holder.tag = o;
            
           
           if ((o != null) && (holder != null))
           {             
               if (type == HEADER)
               {                   
                   if (holder.tvTitle != null)
                   {
                       SimpleDate date = (SimpleDate) o;                       
                       String header = SimpleDate.generateOccurrenceHeaderString(date);
                       
                       holder.tvTitle.setText(header);
                   }
                   
               }
               else
               {
                   CalendarInstance ci = (CalendarInstance) o;
                   // The event may be missing from CalendarManager. Steps that need it are skipped
                   // when it is null.
                   CalendarEvent ce = CalendarManager.getInstance().getCalendarEvent(ci.getEventID());
                   
                   if ((holder.tvTitle != null) && (ce != null))
                   {
                       if (ce.getTitle() != null)
                           holder.tvTitle.setText(ce.getTitle());                       
                   }
                   
                   if (holder.tvAccount != null)
                   {
                       // The account name is shown only when more than one account exists; with a
                       // single account the line is hidden.
                       if (AccountManager.getInstance().getAccounts().size() > 1)
                       {
                           Meeting m = new Meeting(ci.getInstanceID());
                           RendavoAccount acc = m.getStartAccount();
                           holder.tvAccount.setText(acc.getName().toString());
                           holder.tvAccount.setVisibility(View.VISIBLE);
                       }
                       else
                       {
                           holder.tvAccount.setVisibility(View.GONE);
                       }
                   }
                   
                   if (holder.tvStart !=  null)
                   {
                       // All-day instances use the GMT formatter, so their times are not shifted
                       // by the device's zone; other instances use local time.
                       if (ci.isAllDay())
                       {
                           String t = m_allDayFormat.format(ci.getStart());                                      
                           holder.tvStart.setText(t);
                       }
                       else
                       {
                           String t = m_timeFormat.format(ci.getStart());
                           holder.tvStart.setText(t);
                       }
                       
                   }
                   
                   if (holder.tvEnd != null)
                   {
                       if (ci.isAllDay())
                       {
                           String t = m_allDayFormat.format(ci.getEnd());                          
                           holder.tvEnd.setText("-" + t);
                       }
                       else
                       {
                           String t = m_timeFormat.format(ci.getEnd());                           
                           holder.tvEnd.setText("-" + t);
                       }
                   }
                   
                   // mutate gives this row's drawable its own state, so the color filter does not
                   // change other rows that share the same drawable resource.
                   if ((holder.ivCalColor != null) && (ce != null))
                   {
                       CalendarObject co = CalendarManager.getInstance().getCalendar(ce.getCalendarID());
                       int color = co.getColor();
                       // MULTIPLY tints the image with the calendar's color.
                       holder.ivCalColor.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                   }
                   
                   if (holder.btAction != null) //always assign the tag
                   {                      
                       // The action listener reads the instance from the button's tag, so it must
                       // be set again on every bind.
                       holder.btAction.setTag(ci);                       
                   }
               }
               
           } 
         
           
           
           return convertView;
       }
       

       /**
        * While true, getCount reports 0 rows. It is set by notifyDataSetInvalidated and cleared by
        * notifyDataSetChanged.
        */
       private boolean m_isInvalidated = false;
       
       
       /**
        * Sends a change notification, not the base invalidation, so the list stays usable and just
        * shows empty until the next notifyDataSetChanged.
        */
       @Override 
       public void notifyDataSetInvalidated(){
           m_isInvalidated = true;
           super.notifyDataSetChanged();
       }
       @Override 
       public void notifyDataSetChanged(){
           m_isInvalidated = false;
           super.notifyDataSetChanged();
       }
       
       
       
       
       
       /**
        * One view type each for HEADER, GENERIC, JOIN and START.
        */
       @Override
       public int getViewTypeCount()
       {
           return 4;
       }
       
       /**
        * SimpleDate items are headers. Occurrences map by event type: TYPE_START to START,
        * TYPE_JOIN or TYPE_URL to JOIN, and any other type, or a missing event, to GENERIC.
        */
       @Override
       public int getItemViewType(int position)
       {
           int result = GENERIC;
           Object o = getItem(position);
           if (o.getClass().equals(SimpleDate.class))
               return HEADER;
           
           CalendarInstance e = (CalendarInstance) o;
           CalendarEvent ev = CalendarManager.getInstance().getCalendarEvent(e.getEventID());
           
           if (ev != null)
           {             
               switch (ev.getEventType())
               {
                   case TYPE_START:
                       result = START;
                       break;
                   case TYPE_JOIN:
                   case TYPE_URL:
                       result = JOIN;
                       break;                    
                   default:
                       break;
               }
           }
           
           return result;
       }
       
       /**
        * Returns the element at the given index by walking the sorted set from the start. Returns
        * null when the index is past the end.
        */
       public Object getItemAt(int position, TreeSet<CalendarInstance> section)
       {
           if (position <= section.size() - 1)
           {
               int i = 0;
               Iterator<CalendarInstance> iter = section.iterator();
               while(iter.hasNext())
               {
                   CalendarInstance instance =  iter.next();
                   if (i == position)
                   {
                       return instance;
                   }
                   i++;
               }           
           }
           
           return null;
       }
       
       /**
        * Counts each day as its occurrences plus one header row. Example: days with 2 and 3
        * occurrences give 3 + 4 = 7 rows.
        */
       public int getCount()
       {           
           
           if (m_isInvalidated)
               return 0;
           
           int total = 0;
           Iterator<SimpleDate> i = m_headers.iterator();  
           
           while(i.hasNext())
           {              
               SimpleDate header = i.next();
               TreeSet<CalendarInstance> section = m_items.get(header);
               
               // Every key is expected to map to a non-null set; a missing set would throw here.
               total += section.size() + 1; // all section sizes plus the header for the section
           }  
           
           return total;
       }
       
       /**
        * Walks the sections keeping i as the position of the current header. Example with sections
        * of 2 and 3: position 3 is the second header; position 4 gives index 4 - (3 + 1) = 0 in
        * that section. A position past the end returns null.
        */
       public Object getItem(int position) {
           
           Object val = null;
           int i = 0;
           Iterator<SimpleDate> tree_iterator = m_headers.iterator();  
   
           while(tree_iterator.hasNext())
           {              
               SimpleDate header = tree_iterator.next();
               TreeSet<CalendarInstance> section = m_items.get(header);
               
               int section_size = section.size() + 1;
               
               if (position == i)
               {
                   val = header;
                   break;
               }
               else if (position < (i + section_size))
               {
                   // Subtracting i + 1 skips the header, so the first occurrence in a section is
                   // index 0.
                   val = getItemAt(position - (i + 1), section);
                   break;
               }
               else //we need to move to the next section
               {
                   i += section_size; // increment to the next section
               }               
           }            
           return val;
       };
       
         
       
       /**
        * Row ids are just positions, so an id is tied to the current layout and not to a
        * particular event.
        */
       public long getItemId(int position) {
           return position;
       }
     
       /**
        * Returns false, so long presses are not consumed and go on to the list's context menu.
        */
       private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
       {
           public boolean onLongClick(View v)
           {
               return false;
           }
       };
       
       /**
        * Opens a GENERIC row's event in the platform calendar by event ID, and any other row type
        * in MeetingDetailsActivity by instance ID. The flag is set on TabsCalendarActivity first
        * so the tabs know the form came from this subview.
        */
       private View.OnClickListener m_valueClickListener = new View.OnClickListener(){
           // GENERIC opens the native calendar event; other types open the meeting details
           @Override
           public void onClick(View view)
           {
               ViewHolder holder = (ViewHolder) view.getTag();
               int type = holder.type;
               CalendarInstance m = (CalendarInstance) holder.tag;
               switch (type)
               {
                   case GENERIC:
                   {              
                       // source is from the tabs; set flag before starting form
                       TabsCalendarActivity.setCalendarFromSubview(true);
                       
                       Intent intent = new Intent(Intent.ACTION_VIEW);
                       // Builds a calendar provider events URI ending in the event ID and views it
                       // with ACTION_VIEW.
                       intent.setData(Uri.parse("content://com.android.calendar/events/" + Integer.toString(m.getEventID())));
                       
                       m_parentActivity.startActivity(intent);
                       break;
                   }
                   default:
                   {
                       TabsCalendarActivity.setCalendarFromSubview(true);
                       
                       // go to the meeting details form
                       Intent intent = new Intent(m_parentActivity, MeetingDetailsActivity.class);
                       intent.putExtra("com.rendavo.android.mobileassistant.instanceid", m.getInstanceID());
                       m_parentActivity.startActivity(intent);
                       
                       break;
                   }
               }
               
           }
       };
       
       /**
        * Join and start buttons send the instance, with its conference code, to account
        * verification. The verification source is StartMeeting for TYPE_START meetings and
        * URLLaunch for all others. Nothing happens when the meeting has no conference code or an
        * empty one.
        */
       private View.OnClickListener m_actionClickListener = new View.OnClickListener()
       {
        // when the user clicks on the join/start button
          public void onClick(View v) {
                            
              CalendarInstance ci = (CalendarInstance) v.getTag();
              Meeting meeting = new Meeting(ci.getInstanceID());
              
              if ((meeting.getConferenceCode() != null) && meeting.getConferenceCode().length() > 0)
              {      
                  String cc = meeting.getConferenceCode();
                  AccountVerificationActivity.VerificationSource source = AccountVerificationActivity.VerificationSource.StartMeeting;
                  AccountVerificationActivity.VerificationSource verSource;
                  if (meeting.getMeetingType() == CalendarEvent.EventType.TYPE_START)                 
                      verSource = AccountVerificationActivity.VerificationSource.StartMeeting;
                  else
                      verSource = AccountVerificationActivity.VerificationSource.URLLaunch;
                  
                  // source is from the tabs; set flag before starting form
                  TabsCalendarActivity.setCalendarFromSubview(true);
                  
                  Intent intent = new Intent(m_parentActivity, AccountVerificationActivity.class);
                  // The source is passed as its ordinal, so the receiver must map the int back
                  // with the same enum order.
                  intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", verSource.ordinal());
                  intent.putExtra("com.rendavo.android.mobileassistant.instanceid", ci.getInstanceID());
                  intent.putExtra("com.rendavo.android.mobileassistant.conference_code", cc);
                  m_parentActivity.startActivity(intent);
                  
              }
          }                  
       };              
   }
   
   
   
   
    
       
    /**
     * Menu building, refreshing and clearing are handled by static helpers on OptionsMenuActivity.
     */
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
    
    /**
     * Handles the add and today items here and passes all other items to the shared helper, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        switch (item.getItemId())
        {

            case R.id.add_mnu_item:
                // With more than one account, the user must choose one, so the account context
                // menu is requested on the month grid. With exactly one account and an active
                // account, the form opens directly. Otherwise nothing happens.
                if (AccountManager.getInstance().getAccounts().size() > 1)
                {
                    openContextMenu(m_monthView);
                }
                else if (AccountManager.getInstance().getActiveAccount() != null)
                {
                    // source is from the tabs; set flag before starting form
                    TabsCalendarActivity.setCalendarFromSubview(true);
                    
                    // Same extras as the context-menu path, but the conference ID comes from the
                    // active account.
                    Intent intent = new Intent(this, AddMeetingActivity.class);
                    intent.putExtra("com.rendavo.android.mobilemeet.selected_day_extra", m_monthAdapter.getSelection().toString());
                    intent.putExtra("com.rendavo.android.mobileassistant.conference_code", AccountManager.getInstance().getActiveAccount().getConferenceID());
                    startActivity(intent);
              
                }
                break;
            case R.id.today_mnu_item:
                goToToday();
                break;
            default:
                result = OptionsMenuActivity.optionsItemSelected(item, this);       
        }
        
       
        
        return result;
    }
        
    
    /**
     * Moves the grid selection to the current device date; the adapter's setSelection handles any
     * redraw or reload that follows.
     */
    public void goToToday()
    {
        m_monthAdapter.setSelection(new SimpleDate(new GregorianCalendar()));
        
    }

}
