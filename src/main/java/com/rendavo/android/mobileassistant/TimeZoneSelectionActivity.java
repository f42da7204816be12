/*
 * Shows time zones grouped under header rows in a list and returns the one the user taps to the
 * calling activity as a TimeZone result extra, then finishes. onCreate asks UtilityManager to load
 * the zones and builds the adapter from the map it returns for an empty search term. The adapter
 * turns that sorted map of header keys to sorted sets into one run of positions, with each header
 * placed before its entries. performSearch passes the term to UtilityManager and tells the adapter
 * to redraw, and the adapter keeps reading the map it was built with.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.LabelValueObject;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Activity to support selection of a time zone value.
 *
 */
public class TimeZoneSelectionActivity extends BaseSearchActivity {

    private SimpleMapCustomAdapter m_adapter;

    private ListView m_listView;

    /**
     * Key of the result extra; the value is a java.util.TimeZone, stored as a Serializable.
     */
    public static final String TIME_ZONE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.timezone";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_tvTitle.setText(R.string.txtTimeZone);

        // The screen's title is shown through m_tvTitle, so the action bar is hidden here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        //Hide the add button
        m_addButton.setVisibility(View.INVISIBLE);

        m_listView = (ListView) findViewById(R.id.search_list);

        UtilityManager manager = UtilityManager.getInstance();

        // Must run before getTimeZones so that the map handed to the adapter has content.
        manager.loadTimeZones(this);

        m_adapter = new SimpleMapCustomAdapter(this, manager.getTimeZones(""));
        m_listView.setAdapter(m_adapter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performSearch(String searchTerm) {
        // The returned map is not kept, so the list changes only if UtilityManager updates the
        // same map that the adapter received in onCreate.
        UtilityManager.getInstance().getTimeZones(searchTerm);
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Flattens a map of header keys to sorted sets of zones into list rows, with one header row
     * before each set's entries.
     */
    private static class SimpleMapCustomAdapter extends BaseAdapter {

        private Activity m_parentActivity;
        private LayoutInflater m_Inflater;
        private TreeMap<String,TreeSet<LabelValueObject>> m_items;

        /**
         * keySet of a TreeMap is a view that is walked in ascending key order, and getCount and
         * getItem both rely on that order.
         */
        private Set<String> m_headers;

        public static final int HEADER = 0;
        public static final int ITEM = 1;

        /**
         * Constructor
         *
         * @param n context
         * @param items items
         */
        public SimpleMapCustomAdapter(Activity n, TreeMap<String,TreeSet<LabelValueObject>> items) {
            m_parentActivity = n;
            m_Inflater = LayoutInflater.from(m_parentActivity);

            m_items = items;

            m_headers = m_items.keySet();
        }

        /* START ABSTRACT METHODS OVERRIDE */

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // Each header adds one row for itself plus one per zone, so headers with 2 and 3 zones
            // give 3 + 4 = 7 rows.
            int count = 0;
            for(String key: m_headers) {
                TreeSet set = m_items.get(key);
                count += set.size() + 1;
            }

            return count;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(int position) {
            // Walks the sections in key order and subtracts each section's row count until the
            // position falls inside one, where 0 is the header and the rest index the set. With
            // sections of 3 and 4 rows, position 4 skips the first (4 - 3 = 1) and returns the
            // first zone of the second set. Positions past the end return null.
            for(String key: m_headers) {
                TreeSet<LabelValueObject> set = m_items.get(key);
                int setCount = set.size() + 1;
                if(position == 0)
                    return key;
                else if(position < setCount)
                    return getItemAt(position - 1, set);
                else
                    position -= setCount;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getViewTypeCount() {
            // Two view types let ListView recycle header rows and zone rows separately, so a
            // recycled convertView always matches the layout of the row's type.
            return 2;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemViewType(int position) {
            // Headers are the String keys; zones are LabelValueObject, so the item's class decides
            // the type.
            Object item = getItem(position);
            Class type = item.getClass();
            return (type.equals(String.class)?HEADER: ITEM);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object currentItem = getItem(position);
            int type =getItemViewType(position);
            LVOViewHolder holder = null;

            if (convertView == null)
            {
                // Zone rows also take this branch when currentItem is null, so a null item gets
                // the item layout.
                if(currentItem != null && type == HEADER)
                {
                    convertView = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
                    holder = new LVOViewHolder();
                    holder.labelText = (TextView)convertView.findViewById(R.id.label_left);
                    convertView.setTag(holder);
                }
                else {
                    convertView = m_Inflater.inflate(R.layout.list_item_simple, parent, false);

                    RelativeLayout view = (RelativeLayout) convertView.findViewById(R.id.layout_parent);

                    holder = new LVOViewHolder();

                    holder.labelText = (TextView) convertView.findViewById(R.id.label_left);
                    holder.valueText = (TextView) convertView.findViewById(R.id.label_right);

                    convertView.setTag(holder);
                    // Only zone rows get click listeners, so tapping a header does nothing.
                    view.setOnClickListener(m_valueClickListener);
                    view.setOnLongClickListener(m_listenerLong);
                }
            }
            else
            {
                holder = (LVOViewHolder)convertView.getTag();
            }

            if(currentItem != null && holder != null)
            {
                // Stores the row's current item so the click listener reads the right zone even
                // after the view has been recycled for another position.
                holder.tag = currentItem;
                if(holder.labelText != null)
                {
                    if(type == HEADER) {

                        holder.labelText.setText((String) currentItem);
                    }
                    else{
                        // The label is shortened by cropRightUIString with a limit of 25 before
                        // display; the value column shows the full value.
                        String tzName = UtilityManager.getInstance().cropRightUIString(((LabelValueObject)currentItem).getLabel(),25);
                        holder.labelText.setText(tzName);
                    }
                }
                // Only zone rows have a value TextView, so header rows never reach this cast.
                if (holder.valueText != null){
                    holder.valueText.setText(((LabelValueObject)currentItem).getValue());
                }
            }

            return convertView;
        }

        /* END ABSTRACT METHODS OVERRIDE */

        public Object getItemAt(int position, TreeSet<LabelValueObject> set) {
            // A TreeSet has no index access, so the set is walked in sorted order until the
            // counter reaches the position. Positions at or above the size return null, and a
            // negative position never matches and also returns null.
            if(position <= set.size() - 1) {
                int index = 0;
                for (LabelValueObject val : set) {
                    if (index == position) {
                        return val;
                    } else {
                        index++;
                    }
                }
            }
            return null;
        }

        private View.OnClickListener m_valueClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Reads back the zone that getView stored in the holder's tag.
                LVOViewHolder holder = (LVOViewHolder)v.getTag();
                LabelValueObject phone =  (LabelValueObject)holder.tag;

                Intent resultIntent = new Intent();
                // Turns the displayed label back into a time zone ID. TimeZone.getTimeZone returns
                // GMT for an ID it does not recognise.
                String timezoneId = UtilityManager.getInstance().timezonesNameToID(phone.getLabel(), m_parentActivity);
                resultIntent.putExtra(TIME_ZONE_INTENT_EXTRA,
                                      TimeZone.getTimeZone(timezoneId));

                // RESULT_OK plus the extra is what the caller reads back; finishing returns
                // control to it.
                m_parentActivity.setResult(Activity.RESULT_OK, resultIntent);
                m_parentActivity.finish();
            }
        };

        private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so it has no effect of its
                // own.
                return false;
            }
        };

        /**
         * Cached row views; valueText stays null for header rows, and tag holds the bound item.
         */
        static class LVOViewHolder {
            TextView labelText;
            TextView valueText;
            Object tag;
        }

    }
}
