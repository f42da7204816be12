/*
 * Shows the active account's billing references in a list and lets the user add, edit or delete
 * them. onCreateView inflates the layout, wires the add button and two context menus, and binds
 * SimpleSetCustomAdapter to the TreeSet from the account's billing reference manager. Adding
 * (button or context menu) and editing (tapping a row) both start AddBillingReferenceActivity with
 * REQUEST_REFERENCE, and onActivityResult redraws the list when that activity returns RESULT_OK.
 * Deleting goes through the list's context menu and redraws only if the manager reports success.
 * switchBackground tints the root layout with the brand color on creation and on every resume.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.BillingReference;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Iterator;
import java.util.TreeSet;

public class BillingReferencesFragment extends TabsFragment {
    private ListView              m_listView;

    private SimpleSetCustomAdapter m_adapter;

    /**
     * Root view from onCreateView; switchBackground looks up the background layout inside it, so
     * switchBackground must not run before onCreateView has set it.
     */
    private View view;

    private LinearLayout    m_grandParentLayout;

    private ImageButton     addButton;

    /**
     * Request code shared by the add and edit launches; onActivityResult reacts only to this code.
     */
    public static final int REQUEST_REFERENCE = 0;

    //
    // ----------------------------------------------------------------------------------------------------
    //
    // Lifecycle Methods
    //
    // ----------------------------------------------------------------------------------------------------
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.billing_references, container, false);

        // sets up header
        TextView headerLabelView = (TextView) view.findViewById(R.id.label_header);
        headerLabelView.setText(getString(R.string.billingReferences));

        // sets up context menu
        addButton = (ImageButton) view.findViewById(R.id.button_add);
        addButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getActivity(), AddBillingReferenceActivity.class);
                startActivityForResult(intent,REQUEST_REFERENCE);
            }});

        m_grandParentLayout = (LinearLayout) view.findViewById(R.id.layot_grand_parent);
        // Long-pressing the area outside the list opens the add menu, because onCreateContextMenu
        // picks the menu from the pressed view's class.
        registerForContextMenu(m_grandParentLayout);
        switchBackground();

        // sets up list view
        m_listView = (ListView) view.findViewById(R.id.bill_ref_list);

        TreeSet<BillingReference> items = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager().getBillingReferences();

        // The adapter keeps this set reference and reads it on each getCount and getItem call
        // rather than copying it into its own list.
        m_adapter = new SimpleSetCustomAdapter(this, items);
        m_listView.setAdapter(m_adapter);

        // The list's own context menu offers delete, and the AdapterContextMenuInfo it produces
        // carries the pressed row's position.
        registerForContextMenu(m_listView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running here as well as in onCreateView means a brand color change shows whenever the
        // fragment comes back to the foreground.
        switchBackground();
    }


    public void switchBackground() {
        Resources res = getResources();
        LinearLayout l;
        int bgColor = BrandManager.getInstance().getBackgroundColor();
        Drawable d = res.getDrawable(R.drawable.homescreen_tile);
        l = (LinearLayout) view.findViewById(R.id.layot_grand_parent);
        // The brand color is applied to the tile drawable as a DST_ATOP color filter, and the
        // tinted tile then becomes the layout's background.
        d.setColorFilter(bgColor, PorterDuff.Mode.DST_ATOP);
        l.setBackground(d);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater mi = getActivity().getMenuInflater();
        // Exact class match: only a view whose class is ListView itself gets the delete menu, and
        // every other registered view, here the grandparent layout, gets the add menu.
        if (v.getClass().equals(ListView.class))
            mi.inflate(R.menu.delete_billing_reference_menu, menu);
        else mi.inflate(R.menu.add_billing_reference_menu, menu);

        menu.setHeaderTitle(R.string.billingReferences);
        menu.setHeaderIcon(R.drawable.menu_icon_more);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // only handle the selection while this fragment is visible
        if (!getUserVisibleHint())
            return false;

        switch (item.getItemId()) {
            case R.id.add_bill_ref_mnu_item:
                Intent intent = new Intent(getActivity(), AddBillingReferenceActivity.class);
                startActivityForResult(intent,REQUEST_REFERENCE);
                return true;

            case R.id.delete_bill_ref_mnu_item:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // getItem walks the sorted set to this index; a position past the end yields null
                // and the delete is skipped.
                int position = info.position;

                Object object = m_adapter.getItem(position);
                if (object != null) {
                    BillingReference billingReference = (BillingReference) object;

                    // The list is redrawn only when the manager reports that the removal
                    // succeeded; a failed removal leaves the row shown.
                    boolean success = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager().removeBillingReference(billingReference.getID(), true);

                    if (success) {
                        m_adapter.notifyDataSetChanged();
                    }
                }

                // Returns true even when nothing was removed, so the selection still counts as
                // handled.
                return true;

            default:
                // Items from other menus are passed on to the superclass.
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Check that request code matches ours:
        if(requestCode == REQUEST_REFERENCE) {
            // Cancelled or failed add or edit results leave the list as it is.
            if (Activity.RESULT_OK == resultCode) {
                  m_adapter.notifyDataSetChanged();
            }
        }
    }


    //
    // ----------------------------------------------------------------------------------------------------
    //
    // Subviews
    //
    // ----------------------------------------------------------------------------------------------------
    //

    private static class SimpleSetCustomAdapter extends BaseAdapter {

        /**
         * Used to reach the activity for inflation and intents, and to start the edit activity so
         * its result returns to this fragment's onActivityResult.
         */
        private BillingReferencesFragment m_parentFragment;

        private LayoutInflater     m_Inflater;

        /**
         * Sorted set of billing references; row positions follow its iteration order.
         */
        private TreeSet<BillingReference> m_items;

        /**
         * Row categories returned by getItemViewType; getViewTypeCount reports four to match.
         */
        private static final int ITEM_TYPE_TOP       = 0;
        private static final int ITEM_TYPE_CENTER    = 1;
        private static final int ITEM_TYPE_BOTTOM    = 2;
        private static final int ITEM_TYPE_SINGLE    = 3;

        /**
         * Returning false leaves the long press unconsumed, so the view can fall back to showing
         * its context menu.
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
                Intent intent = new Intent(m_parentFragment.getActivity(), AddBillingReferenceActivity.class);
                // The clicked view's tag must hold the ViewHolder filled in getView, whose tag
                // field holds the BillingReference bound to that row.
                ViewHolder viewHolder = (ViewHolder) arg0.getTag();
                BillingReference billingReference = (BillingReference) viewHolder.tag;
                // The edit screen receives the reference's ID under this key, while the add path
                // sends no extra.
                intent.putExtra("com.rendavo.android.mobileassistant.billrefid", billingReference.getID());
                // Started through the fragment rather than the activity, so the result arrives in
                // BillingReferencesFragment.onActivityResult with REQUEST_REFERENCE.
                m_parentFragment.startActivityForResult(intent, REQUEST_REFERENCE);
            }
        };

        static class ViewHolder {
            Object tag; //stores BillingReference

            TextView tvUp;
            TextView tvDown;
        }


        public SimpleSetCustomAdapter(BillingReferencesFragment parentFragment, TreeSet<BillingReference> items) {
            m_parentFragment = parentFragment;
            m_Inflater = LayoutInflater.from(m_parentFragment.getActivity());
            m_items = items;
        }

        @Override
        public int getCount() {
            return m_items.size();
        }

        @Override
        public Object getItem(int position) {
            // Linear walk over the sorted set: with three references, position 2 returns the third
            // in set order and position 3 returns null.
            if (position <= m_items.size() - 1) {
                int counter = 0;
                Iterator<BillingReference> iterator = m_items.iterator();
                while (iterator.hasNext()) {
                    BillingReference current = iterator.next();
                    if (counter == position)
                        return current;
                    counter++;
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {

            int count = m_items.size();

            // A lone row is SINGLE; otherwise the first is TOP, the last BOTTOM and the rest
            // CENTER, so four rows give TOP, CENTER, CENTER, BOTTOM.
            return (count == 1) ? ITEM_TYPE_SINGLE : ((position == 0) ? ITEM_TYPE_TOP : (position == count - 1) ? ITEM_TYPE_BOTTOM : ITEM_TYPE_CENTER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object object = getItem(position);
            BillingReference entry = (BillingReference)object;
            int type = getItemViewType(position);

            ViewHolder holder = null;

            // add a new cell
            if (convertView == null) {
                // Every row inflates the center layout whatever its view type, and the click
                // listeners are attached once here and stay with the view when it is recycled.
                convertView = m_Inflater.inflate(R.layout.list_item_billing_reference_center, parent, false);

                RelativeLayout l = (RelativeLayout) convertView.findViewById(R.id.layout_parent);
                l.setOnClickListener(m_valueClickListener);
                l.setOnLongClickListener(m_listenerLong);

                holder = new ViewHolder();

                holder.tvUp = (TextView) convertView.findViewById(R.id.label_left_up);
                holder.tvDown = (TextView) convertView.findViewById(R.id.label_left_down);

                // Keeping the holder on the view lets recycled rows skip the findViewById lookups.
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // setup all values
            holder.tag = object;

            // holder.tag was just rebound to this row's reference so a tap on a recycled row opens
            // the entry now shown; the text is set only when an item exists for the position.
            if (object != null && holder != null) {

                if (holder.tvUp != null) {

                    String uHelp = entry.getName().toString();
                    // The name is cropped with a limit of 20 here and the reference code below
                    // with a limit of 26, both through cropRightUIString.
                    String helperText = UtilityManager.getInstance().cropRightUIString(uHelp, 20);
                    holder.tvUp.setText(helperText);
                }
                if (holder.tvDown != null) {

                    String uHelp = entry.getReferenceCode();


                    String helperText =  UtilityManager.getInstance().cropRightUIString(uHelp, 26);
                    holder.tvDown.setText(helperText);
                }
            }
            return convertView;
        }
    }
}
