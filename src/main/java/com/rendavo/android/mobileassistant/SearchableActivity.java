/*
 * Shows a searchable list of country codes and hands back the one the user taps. Rows come from
 * UtilityManager.getCountryCodesSet, which writes into a TreeSet ordered by
 * LabelValueObjectComparator. That same set is held by reference in the adapter, so each lookup is
 * followed by notifyDataSetChanged. Lookups run from an ACTION_SEARCH intent, from performSearch,
 * or with an empty query when the launching intent's headline is "Country Code". Tapping a value
 * row stores the code with UserManager, returns it as a result extra and finishes the activity.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.SearchManager;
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
import com.rendavo.android.mobileassistant.models.LabelValueObjectComparator;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

import java.util.TreeSet;

public class SearchableActivity extends BaseSearchActivity {

    /**
     * This is the intent extra key for the list title. Only the value "Country Code", in any
     * letter case, makes handleIntent load codes.
     */
    public static final String HEADLINE = "com.rendavo.android.mobileassistant.headline";
    /**
     * Result extra key under which the chosen code is returned, including the leading "+" that
     * getView adds.
     */
    public static final String COUNTRY_CODE_INTENT_NAME = "com.rendavo.android.mobileassistant.countryCodeResponse";

    private ListView m_listView;
    private SimpleSetCustomAdapter m_labelValueAdapter;
    /**
     * The adapter keeps this exact reference. Replacing the field with a new set would leave the
     * list showing the old one.
     */
    private TreeSet<LabelValueObject> m_labelValueObjs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Typing with no focused input field starts a local search instead of being ignored.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        m_addButton.setVisibility(View.INVISIBLE);

        // The set must exist before handleIntent, which writes results into it. The adapter is
        // then built over the already filled set.
        m_labelValueObjs = new TreeSet<LabelValueObject>(new LabelValueObjectComparator());

        handleIntent(getIntent());

        m_labelValueAdapter = new SimpleSetCustomAdapter(SearchableActivity.this, m_labelValueObjs);

        m_listView = (ListView)findViewById(R.id.search_list);
        m_listView.setAdapter(m_labelValueAdapter);

        TextView emptyText = (TextView)findViewById(R.id.empty_list_view);
        // The empty view shows whenever the set is empty, for example after a search with no
        // matches.
        m_listView.setEmptyView(emptyText);
        emptyText.setText(R.string.emptySearchList);
    }

    /* (non-Javadoc)
     * @see com.rendavo.android.mobileassistant.BaseSearchActivity#performSearch(java.lang.String)
     */
    @Override
    protected void performSearch(String query) {
        UtilityManager.getInstance().getCountryCodesSet(query, true, m_labelValueObjs);
        m_labelValueAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, a later getIntent would still return the launching intent rather than
        // this search.
        setIntent(intent);
        handleIntent(intent);
        // Unlike in onCreate, the adapter already exists here, so it is told about the changed
        // set.
        m_labelValueAdapter.notifyDataSetChanged();
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            UtilityManager.getInstance().getCountryCodesSet(query, true, m_labelValueObjs);
        } else {
            String headline = intent.getStringExtra(HEADLINE);

            // Any other non-search intent leaves the set as it is, which is empty on first launch.
            if ((headline != null) && (headline.equalsIgnoreCase("Country Code"))) {
                TextView headlineView = (TextView)findViewById(R.id.headline);

                if (headlineView != null)
                    headlineView.setText(headline);

                UtilityManager.getInstance().getCountryCodesSet(new String(), true, m_labelValueObjs);
            }
        }
    }

    /**
     * Maps list positions onto the set's sorted iteration order without copying it, so changes
     * made by the activity show after notifyDataSetChanged.
     */
    private static class SimpleSetCustomAdapter extends BaseAdapter {

        private Activity m_parentActivity;
        private TreeSet<LabelValueObject> m_items;
        private LayoutInflater m_Inflater;

        public SimpleSetCustomAdapter(Activity parentActivity, TreeSet<LabelValueObject> items){
            super();
            m_parentActivity = parentActivity;
            m_Inflater = LayoutInflater.from(m_parentActivity);
            m_items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // Entry type 1 marks a value row, view type 0. Any other entry type, or a null item,
            // maps to view type 1.
            LabelValueObject item = (LabelValueObject)getItem(position);

            if ((item != null) && (item.getEntryType() == 1))
                return 0;
            else
                return 1;
        }

        // Value rows and header rows
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return m_items.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // TreeSet has no index access, so this walks from the start and each call is linear in
            // position. Positions past the end return null, and a negative position also returns
            // null because no index ever matches it.
            int index=0;
            if (position <= (m_items.size()-1)) {
                for (LabelValueObject lvo : m_items) {
                    if (index == position)
                        return lvo;
                    index++;
                }
            }
            return null;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the set's contents change.
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LabelValueObject item = (LabelValueObject)getItem(position);
            LVOViewHolder holder=null;

            if (convertView == null) {
                // Entry type 1, or a null item, gets the two-column value layout with the click
                // listener. Other types get the header layout, whose holder has no valueText, so
                // no "+" value is drawn.
                if ((item == null) || (item.getEntryType() == 1)) {
                    convertView = m_Inflater.inflate(R.layout.list_item_simple, parent, false);
                    RelativeLayout parentLayout = (RelativeLayout)convertView.findViewById(R.id.layout_parent);
                    holder = new LVOViewHolder();
                    holder.labelText = (TextView)convertView.findViewById(R.id.label_left);
                    holder.valueText = (TextView)convertView.findViewById(R.id.label_right);
                    convertView.setTag(holder);
                    parentLayout.setOnClickListener(m_valueClickListener);
                }
                else {
                    convertView = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
                    holder = new LVOViewHolder();
                    holder.labelText = (TextView)convertView.findViewById(R.id.label_left);
                    convertView.setTag(holder);
                }
            }
            else {
                // A recycled view is reused with its stored holder. ListView passes only a
                // convertView of the same view type, so the holder matches the layout.
                holder = (LVOViewHolder)convertView.getTag();
            }

            if ((item != null) && (holder != null)) {
                if (holder.labelText != null) {
                    // All "#" characters are stripped from labels before display.
                    holder.labelText.setText(item.getLabel().replace("#", ""));
                }

                if (holder.valueText != null) {
                    // The click handler reads this text back, so the "+" prefix becomes part of
                    // the returned code.
                    holder.valueText.setText("+" + item.getValue());
                }
            }
            return convertView;
        }

        // OnClickListener for each value row: returns the selected country code
        private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // This RelativeLayout is built only for its class. Clicks are handled only when
                // the view's class is exactly RelativeLayout, not a subclass.
                RelativeLayout compareLayout = new RelativeLayout(m_parentActivity);
                if (v.getClass().equals(compareLayout.getClass())) {
                    RelativeLayout currentLayout = (RelativeLayout)v;
                    Intent returnIntent = new Intent();

                    TextView countryCode = (TextView)v.findViewById(R.id.label_right);

                    if (countryCode != null) {
                        String countryCodeText = countryCode.getText().toString();

                        // The code is stored with UserManager before the result is set, so it is
                        // kept even if the caller ignores the result.
                        UserManager.getInstance().setUserSelectedCountryCode(countryCodeText);

                        returnIntent.putExtra(COUNTRY_CODE_INTENT_NAME, countryCodeText);
                        m_parentActivity.setResult(Activity.RESULT_OK, returnIntent);
                        m_parentActivity.finish();
                    }
                }
            }
        };

        static class LVOViewHolder {
            TextView labelText;
            TextView valueText;
        }
    }
}
