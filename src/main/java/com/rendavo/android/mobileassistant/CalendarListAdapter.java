/*
 * Turns a date-keyed map of calendar instances into one flat list in which each date header is
 * followed by that date's instances. getCount and getItem walk the sorted headers, counting one
 * slot per header plus one per instance, and getItemViewType then chooses one of four layouts from
 * the item's class and its CalendarEvent's type. Tapping a row opens the native calendar for
 * generic events or pushes MeetingDetailsFragment for the rest, while the join or start button
 * goes to AccountVerificationActivity or to a web URL. notifyDataSetChanged reloads a copy from
 * CalendarManager, notifyDataSetInvalidated empties the list until the next reload, and
 * getDayLocation turns a date into a list position.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarEvent;
import com.rendavo.android.mobileassistant.models.CalendarInstance;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.SimpleDate;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class CalendarListAdapter extends BaseAdapter {

    private OptionsMenuFragment m_parentFragment;

    private LayoutInflater     m_Inflater;

    /**
     * Shallow copy of the source map: a separate TreeMap whose per-date TreeSets are the same
     * objects as in the source.
     */
    private TreeMap<SimpleDate, TreeSet<CalendarInstance>> m_items;
    /**
     * Key set view of m_items in ascending key order; it has to be taken again whenever m_items is
     * replaced, as notifyDataSetChanged does.
     */
    private Set<SimpleDate> m_headers;

    /**
     * Both use the 12-hour pattern hh:mm a, such as 02:30 PM; the all-day format is set to GMT
     * while this one uses the device's default zone.
     */
    private SimpleDateFormat m_timeFormat;
    private SimpleDateFormat m_allDayFormat;

    /**
     * While true, getCount reports 0 so the list shows no rows; only notifyDataSetChanged clears
     * it.
     */
    private boolean            m_isInvalidated;

    /**
     * View type ids returned by getItemViewType: HEADER marks SimpleDate rows, and the other three
     * follow the event's type.
     */
    public static final int HEADER = 0;
    public static final int GENERIC = 1;
    public static final int JOIN = 2;
    public static final int START = 3;

    /**
     * Returning false leaves the long press unconsumed, so the view can fall back to showing its
     * context menu.
     */
    private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View arg0) {

            return false;
        }
    };

    private View.OnClickListener m_valueClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // The tag holds the ViewHolder whose type and bound item were set in getView; header
            // rows get no click listener, so only instance rows reach this code.
            ViewHolder viewHolder = (ViewHolder) arg0.getTag();
            int type = viewHolder.type;
            CalendarInstance instance = (CalendarInstance) viewHolder.tag;

            switch (type) {
                case GENERIC: //go to native calendar
                    TabsCalendarFragment.setCalendarFromSubview(true);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The native calendar opens the event through its provider URI built from the
                    // instance's event ID, with this occurrence's start and end passed as the
                    // beginTime and endTime extras.
                    intent.setData(Uri.parse("content://com.android.calendar/events/"+Integer.toString(instance.getEventID())));
                    intent.putExtra("beginTime", instance.getStart().getTime());
                    intent.putExtra("endTime", instance.getEnd().getTime());
                    m_parentFragment.startActivity(intent);
                    break;
                default://show meeting details
                    // JOIN and START rows open the in-app details screen, keyed by instance ID, on
                    // the current tab's fragment stack.
                    TabsCalendarFragment.setCalendarFromSubview(true);

                    MeetingDetailsFragment fragment = new MeetingDetailsFragment();
                    fragment.getArguments().putInt("com.rendavo.android.mobileassistant.instanceid", instance.getInstanceID());
                    ((TabsActivity) m_parentFragment.getActivity()).getCurrentTabListener().pushFragment(fragment);

                    break;
            }
        }
    };

    private View.OnClickListener m_actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The button's tag is the CalendarInstance stored by getView each time the row is
            // bound.
            CalendarInstance instance = (CalendarInstance) v.getTag();
            Meeting meeting = new Meeting(instance.getInstanceID());
            // A non-empty conference code goes through AccountVerificationActivity; otherwise the
            // event's URL, if any, is opened with an ACTION_VIEW intent.
            if (meeting.getConferenceCode() != null && meeting.getConferenceCode().length() > 0) {


                AccountVerificationActivity.VerificationSource verSource;
                String conferenceCode = null;
                conferenceCode = meeting.getConferenceCode();
                UtilityManager.getInstance();
                String matchingUniqueCode = UtilityManager.getMatchingUniqueCode(conferenceCode);
                // A START meeting whose code has a matching unique code uses UniqueCode, a START
                // meeting without one uses StartMeeting, and any other type uses URLLaunch even
                // when a unique code matches.
                if (meeting.getMeetingType() == CalendarEvent.EventType.TYPE_START && matchingUniqueCode != null) {
                    verSource = AccountVerificationActivity.VerificationSource.UniqueCode;
                    LoggerUtils.logEntryMethod(conferenceCode, "join unique from calendar");
                } else {
                    //a start without a unique code uses start meeting, anything else launches by URL
                    if(meeting.getMeetingType() == CalendarEvent.EventType.TYPE_START)
                    {
                        verSource = AccountVerificationActivity.VerificationSource.StartMeeting;
                    }
                    else   verSource = AccountVerificationActivity.VerificationSource.URLLaunch;
                }


                TabsCalendarFragment.setCalendarFromSubview(true);
                Intent intent = new Intent(m_parentFragment.getActivity(), AccountVerificationActivity.class);
                // The verification source travels as its ordinal, so the receiving activity has to
                // map it back through the same enum order.
                intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", verSource.ordinal());
                intent.putExtra("com.rendavo.android.mobileassistant.instanceid", instance.getInstanceID());
                intent.putExtra("com.rendavo.android.mobileassistant.conference_code", conferenceCode);
                intent.putExtra("fromCalendar", true);
                m_parentFragment.getActivity().startActivity(intent);


            } else {
                //Open an External Web Meeting
                if (meeting.getEvent().getEventUrl() != null) {

                    String uri = meeting.getEvent().getEventUrl();

                    // An empty event URL falls back to the um_url entry from the invite data
                    // parsed out of the description; if that is missing nothing is launched, and a
                    // null event URL launches nothing either.
                    if (uri.equalsIgnoreCase("")) {

                        String description = meeting.getEvent().getDescription();
                        Map meetingUrls = meeting.getEvent().getInviteData(description);
                        uri = (String) meetingUrls.get("um_url");
                        if (uri == null)
                            return;
                    }

                    LoggerUtils.logEntryMethod(uri, "join from calendar");
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(uri));
                    m_parentFragment.getActivity().startActivity(myIntent);
                 }
            }

        }
    };


    static class ViewHolder {
        int       type;

        Object tag; //stores CalendarInstance unless it's a header

        TextView tvTitle;
        TextView tvEnd;
        TextView tvStart;
        ImageView ivCalColor;
        TextView tvAccount;

        ImageButton btAction;

    }

    public CalendarListAdapter(OptionsMenuFragment parentFragment, TreeMap<SimpleDate, TreeSet<CalendarInstance>> items) {
        m_timeFormat = new SimpleDateFormat("hh:mm a");
        m_allDayFormat = new SimpleDateFormat("hh:mm a");
        m_allDayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        m_isInvalidated = false;
        m_parentFragment = parentFragment;
        m_Inflater = LayoutInflater.from(m_parentFragment.getActivity());

        //setup headers and instances
        m_items = (TreeMap<SimpleDate, TreeSet<CalendarInstance>>)items.clone();

        //check if current date exists. if not, add it
        GregorianCalendar calendar = new GregorianCalendar();
        // Today's key uses GregorianCalendar's zero-based month, the same convention as
        // getCalendarLocation and getTodayLocation, so the keys built there line up with this one.
        int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        int month = calendar.get(GregorianCalendar.MONTH);
        int year = calendar.get(GregorianCalendar.YEAR);

        // An empty set for today gives the list a header for today even with no events, which
        // getTodayLocation can then find; it goes into the copy, not the caller's map.
        if (!m_items.containsKey(new SimpleDate(day, month, year)))
        {
            //current date does not exist. add an empty treeset for running
            m_items.put(new SimpleDate(day, month, year), new TreeSet<CalendarInstance>());
        }
        m_headers = m_items.keySet();
    }

    public View getView(int position, View convertView, android.view.ViewGroup parent) {
        Object object = getItem(position);

        int type = getItemViewType(position);

        ViewHolder holder = null;

        // A recycled view is reused only when its holder's type equals the type needed now;
        // otherwise a fresh layout and holder are built for this type.
        if (convertView == null || (convertView != null && ((ViewHolder) convertView.getTag()).type != type)) {
            holder = new ViewHolder();
            holder.type = type;

            switch (type) {
                case HEADER:
                    convertView = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);

                    holder.tvTitle = (TextView) convertView.findViewById(R.id.label_left);

                    break;

                case GENERIC:
                    convertView = m_Inflater.inflate(R.layout.calendar_cell_generic, parent, false);

                    RelativeLayout l = (RelativeLayout) convertView.findViewById(R.id.parent_layout);

                    holder.tvTitle = (TextView) convertView.findViewById(R.id.calendarTitle);
                    holder.tvStart = (TextView) convertView.findViewById(R.id.calendarStart);
                    holder.tvEnd = (TextView) convertView.findViewById(R.id.calendarEnd);
                    holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);

                    // Tapping the row opens the event, while JOIN and START rows also wire their
                    // button to the action listener.
                    l.setOnClickListener(m_valueClickListener);
                    l.setOnLongClickListener(m_listenerLong);

                    break;

                case JOIN:
                    convertView = m_Inflater.inflate(R.layout.calendar_cell_join, parent, false);

                    RelativeLayout l2 = (RelativeLayout) convertView.findViewById(R.id.parent_layout);

                    holder.tvTitle = (TextView) convertView.findViewById(R.id.calendarTitle);
                    holder.tvAccount = (TextView) convertView.findViewById(R.id.calendarAccount);
                    holder.tvStart = (TextView) convertView.findViewById(R.id.calendarStart);
                    holder.tvEnd = (TextView) convertView.findViewById(R.id.calendarEnd);
                    holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);

                    holder.btAction = (ImageButton) convertView.findViewById(R.id.calendarJoinButton);
                    holder.btAction.setOnClickListener(m_actionClickListener);

                    l2.setOnClickListener(m_valueClickListener);
                    l2.setOnLongClickListener(m_listenerLong);

                    break;

                case START:
                    convertView = m_Inflater.inflate(R.layout.calendar_cell_start, parent, false);

                    RelativeLayout l3 = (RelativeLayout) convertView.findViewById(R.id.parent_layout);

                    holder.tvTitle = (TextView) convertView.findViewById(R.id.calendarTitle);
                    holder.tvAccount = (TextView) convertView.findViewById(R.id.calendarAccount);
                    holder.tvStart = (TextView) convertView.findViewById(R.id.calendarStart);
                    holder.tvEnd = (TextView) convertView.findViewById(R.id.calendarEnd);
                    holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);

                    holder.btAction = (ImageButton) convertView.findViewById(R.id.calendarStartButton);
                    holder.btAction.setOnClickListener(m_actionClickListener);

                    l3.setOnClickListener(m_valueClickListener);
                    l3.setOnLongClickListener(m_listenerLong);

                    break;
            }

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // Rebinding on every call keeps the listeners on recycled rows pointing at the item now
        // shown.
        holder.tag = object;

        if (object != null && holder != null) {
            if (type == HEADER) {
                if (holder.tvTitle != null) {
                    String title = SimpleDate.generateOccurrenceHeaderString((SimpleDate)object);
                    holder.tvTitle.setText(title);
                }
            }
            else {
                CalendarInstance instance = (CalendarInstance) object;
                CalendarEvent event = (CalendarManager.getInstance()).getCalendarEvent(instance.getEventID());

                if (holder.tvTitle != null && event != null)
                {
                    String title = event.getTitle();
                    // A missing or empty title shows as No Title; with no CalendarEvent the title
                    // view keeps whatever text it already had.
                    if(title == null || title.equals(""))
                        title = "No Title";
                    holder.tvTitle.setText(title);
                }

                if(holder.tvAccount != null)
                {
                    // The label is cleared first so a recycled row does not keep an old name; the
                    // start account's name is shown only when the event's conference code equals
                    // that account's conference ID.
                    Meeting meeting = new Meeting(instance.getInstanceID());
                    holder.tvAccount.setVisibility(View.VISIBLE);
                    holder.tvAccount.setText("");
                    if(AccountManager.getInstance().getAccounts().size() > 0)
                    {
                        RendavoAccount startAccount = meeting.getStartAccount();
                        //only set if the Start Account is the main account
                        if(event.m_conferenceCode.equals(startAccount.getConferenceID()))
                        {
                            holder.tvAccount.setText(startAccount.getName().toString());
                            int color = AppClass.getContext().getResources().getColor(R.color.darker_gray_color);
                            holder.tvAccount.setTextColor(color);
                        }
                    }
                    else
                    {
                        // With no accounts configured the account label is hidden.
                        holder.tvAccount.setVisibility(View.GONE);
                    }

                    String conferenceCode = meeting.getConferenceCode();
                    UtilityManager.getInstance();
                    // Runs after the account name is set, so a matching unique code replaces that
                    // name with the unique-code label and color.
                    if(UtilityManager.getMatchingUniqueCode(conferenceCode) != null){
                        int color = AppClass.getContext().getResources().getColor(R.color.unique_code_color);
                        holder.tvAccount.setText(AppClass.getContext().getResources().getString(R.string.uniqueConferenceCode));
                        holder.tvAccount.setTextColor(color);
                    }
                }

                if(holder.tvStart != null)
                {
                    // All-day instances format in GMT, so a start at midnight GMT reads 12:00 AM
                    // on any device; timed instances use the local zone.
                    if(instance.isAllDay()) {
                        String s =  m_allDayFormat.format(instance.getStart());
                        holder.tvStart.setText(s);
                    }
                    else {
                        String s = m_timeFormat.format(instance.getStart());
                        holder.tvStart.setText(s);
                    }
                }

                if(holder.tvEnd != null) {
                    if(instance.isAllDay()) {
                        String s = m_allDayFormat.format(instance.getEnd());
                        // The end time shows with a leading dash, such as -03:00 PM.
                        holder.tvEnd.setText("-" + s);
                    }
                    else {
                        String s = m_timeFormat.format(instance.getEnd());
                        holder.tvEnd.setText("-" + s);
                    }
                }

                if(holder.ivCalColor != null && event != null) {
                    int calColor = CalendarManager.getInstance().getCalendar(event.getCalendarID()).getColor();
                    // mutate() gives this cell's drawable its own state, so the MULTIPLY tint does
                    // not carry over to other cells built from the same drawable resource.
                    holder.ivCalColor.getDrawable().mutate().setColorFilter(calColor, PorterDuff.Mode.MULTIPLY);
                }

                if(holder.btAction != null) {
                    // The action listener reads the instance back from this tag.
                    holder.btAction.setTag(instance);
                }
            }

        }

        return convertView;
    }

    public void notifyDataSetInvalidated() {
        // The flag is set before notifying, so when the list asks getCount again it gets 0 rows.
        m_isInvalidated = true;
        super.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        m_isInvalidated = false;
        // Replaces the data with a fresh copy of CalendarManager's full instance map; unlike the
        // constructor, it does not add an empty entry for today.
        m_items = (TreeMap<SimpleDate, TreeSet<CalendarInstance>>)(CalendarManager.getInstance()).getAllInstances().clone();
        // The key set view must come from the new map, or getCount and getItem would keep walking
        // the old one.
        m_headers = m_items.keySet();
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    public int getItemViewType(int position) {

        Object object = getItem(position);

        	// Exact class test: SimpleDate items are headers, and everything else is treated as a
        	// CalendarInstance.
        	if(object.getClass().equals(SimpleDate.class))
        		return HEADER;
        	else {
                CalendarInstance instance = (CalendarInstance) object;
                CalendarEvent event = (CalendarManager.getInstance()).getCalendarEvent(instance.getEventID());
                // Instances whose event cannot be found render with the generic layout.
                if (event == null)
                    return GENERIC;

                switch (event.getEventType()) {
                    case TYPE_GENERIC:
                        return GENERIC;
                    // URL and JOIN events share the join layout.
                    case TYPE_URL:
                    case TYPE_JOIN:
                        return JOIN;
                    case TYPE_START:
                        return START;
                    default:
                        return GENERIC;
                }
            }
    }

    public int getCalendarLocation(GregorianCalendar calendar) {
        int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        int month = calendar.get(GregorianCalendar.MONTH);
        int year = calendar.get(GregorianCalendar.YEAR);

        return getDayLocation(new SimpleDate(day, month, year));
    }

    public int getTodayLocation() {
        GregorianCalendar calendar = new GregorianCalendar();
        int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        int month = calendar.get(GregorianCalendar.MONTH);
        int year = calendar.get(GregorianCalendar.YEAR);

        return getDayLocation(new SimpleDate(day, month, year));
    }

    public int getDayLocation(SimpleDate date) {
        //find the closest header date that is not before the argument
        long diff = Long.MAX_VALUE;
        SimpleDate latestPreceding = null;

        for (SimpleDate s : m_headers) {
            if (s != null) {
                // Keeps the smallest non-negative getSum difference, so an exact date match wins
                // with 0; if no header is on or after the date, latestPreceding stays null.
                long temp = s.getSum() - date.getSum();
                if (temp < diff && temp >= 0) {
                    diff = temp;
                    latestPreceding = s;
                }
            }
        }

        int counter = 0;
        int length = getCount(); //number of list items
        while (counter < length) {
            // Identity comparison works because getItem returns the very key objects held in
            // m_headers; when nothing matches, position 0 is returned.
            Object item = getItem(counter);
            if (item == latestPreceding)
                return counter;
            counter++;
        }

        return 0;
    }

    public Object getItemAt(int position, TreeSet<CalendarInstance> items) {
        // Linear walk over the set; an empty set or an index past the end returns null.
        if (position <= items.size() - 1) {
            int counter = 0;
            Iterator<CalendarInstance> iterator = items.iterator();
            while (iterator.hasNext()) {
                CalendarInstance current = iterator.next();
                if (counter == position)
                    return current;
                counter++;
            }
        }

        return null;
    }

    public int getCount() {
        if (m_isInvalidated)
            return 0;

        int result = 0;

        for (SimpleDate s : m_headers) {
            TreeSet<CalendarInstance> instances = m_items.get(s);
            // One date with two instances plus one empty date gives 3 + 1 = 4 rows.
            result += instances.size() + 1; //add each set's size + their header
        }

        return result;
    }

    public Object getItem(int position) {
        // Each header takes its own slot before its instances: with set sizes 2 and 0, position 0
        // is the first date, 1 and 2 are its instances, and 3 becomes 0 after subtracting 3,
        // giving the second date.
        Iterator<SimpleDate> iterator = m_headers.iterator();
        while (iterator.hasNext()) {
            SimpleDate header = iterator.next();
            TreeSet<CalendarInstance> items = m_items.get(header);

            int size = items.size() + 1;
            if (position == 0)
                return header;
            else if (position < size)
                return getItemAt(position - 1, items);
            else
                position -= size;
        }

        // Positions past the last row return null.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }
}
