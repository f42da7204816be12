/*
 * Shows the stored conference history as a list grouped under section headers, and lets the user
 * open a record, delete one or many, or turn a record into a favorite. onCreateView builds a
 * SimpleMapCustomAdapter over the map that ConferenceProfileManager.getHistoryFromNow returns, and
 * wires the delete, delete-all and cancel buttons that BaseSearchFragment supplies. The static
 * flags m_selected and m_allSelected, the m_deleteItems queue and the adapter's checkBoxState
 * array carry the multi-select state between the button listeners and getView. The cancel listener
 * resets all of that state; it also runs from onPause and after a bulk delete succeeds. onResume
 * reads the fragment arguments in handleIntent, which decide whether the header shows and what
 * tapping a row does.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.AccountVerificationActivity.VerificationSource;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class HistoryFragment extends BaseSearchFragment
{
    /**
     * Holds the record picked from the context menu, so the confirm dialog's OK handler can still
     * remove it after onContextItemSelected has returned.
     */
    private ConferenceHistory m_historyTemp = new ConferenceHistory();
    /**
     * These fields belong to each instance. onCreateView replaces the list and adapter seen by
     * this fragment's listeners.
     */
    private ListView m_listView;
    /**
     * Records queued for bulk removal by the row checkboxes or by delete-all. Every add is guarded
     * by a contains check, so a record is queued at most once.
     */
    private ArrayList<ConferenceHistory> m_deleteItems = new ArrayList<ConferenceHistory>();
    private SimpleMapCustomAdapter m_adapter;
    /**
     * Set to true on the intent sent to AddFavoritesManuallyActivity by goToAddFavoriteScreen.
     */
    public static final String ADD_FAVORITE_FROM_HISTORY_EXTRA = "com.rendavo.android.mobileassistant.add_favorite_from_history_extra";
    /**
     * Optional argument. When it is present it replaces the header title, and row taps then start
     * the add-favorite flow instead of opening the record.
     */
    public static final String HISTORY_TITLE_EXTRA = "com.rendavo.android.mobileassistant.history_title_extra";
    /**
     * Used when the arguments hold no valid verification source. Only JoinMeeting changes what a
     * row tap does.
     */
    VerificationSource m_verSource = VerificationSource.AddAccount;
    boolean m_isAddFavoriteFromHistory = false;
    boolean m_isFromTabFavoritesHistoryActivity = false;

    /**
     * These flags are static, so every instance shares them, and the adapter's getView reads them.
     * m_selected true means delete mode: rows show their checkbox, and newly inflated rows get no
     * click listeners.
     */
    public static boolean m_selected = false;
    /**
     * While this is true, getView checks and queues every record row it binds.
     */
    public static boolean m_allSelected = false;

    /**
     * Request code for DialInNumberDownloadActivity, matched in onActivityResult.
     */
    private static final int REQUEST_NUMBER = 1010;
    /**
     * Kept between processAddFavoriteFromHistory and goToAddFavoriteScreen, because the second
     * call may come later from onActivityResult. Stays -1 until a record is chosen.
     */
    private long m_historyID = -1;

    /**
     * Enters delete mode: shows cancel, delete-all and the counter text, and hides the delete and
     * search buttons.
     */
    protected android.view.View.OnClickListener m_deleteButtonListener = new android.view.View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            m_cancelButton.setVisibility(View.VISIBLE);
            m_deleteAllButton.setVisibility(View.VISIBLE);
            m_deleteText.setVisibility(View.VISIBLE);
            m_deleteButton.setVisibility(View.GONE);
            m_searchButton.setVisibility(View.INVISIBLE);
            m_adapter.notifyDataSetChanged();
            // Setting the adapter again makes the ListView discard its recycled rows, so each row
            // is inflated anew. getView attaches click listeners only at inflation and only
            // outside delete mode, so old rows would keep opening records. m_selected is set
            // below, but rows are laid out only after this handler returns.
            m_listView.setAdapter(m_adapter);
            m_selected = true;
        }
    };

    /**
     * Leaves delete mode and clears all selection state. It also runs from onPause with a null
     * view, which it never reads, and from both buttons of the delete-all dialog.
     */
    protected android.view.View.OnClickListener m_cancelButtonListener = new android.view.View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            cancelSearchState();
            m_selected = false;
            m_allSelected = false;
            m_deleteItems.clear();
            m_adapter.notifyDataSetChanged();
            m_listView.setAdapter(m_adapter);
            // Resets the counter text to the string shown when no rows are checked.
            m_deleteText.setText(getString(R.string.Allparenthesis));
            // Allocates a fresh all-false array sized to the current row count. For two sections
            // with 3 and 2 records that is 2 + 3 + 2 = 7 entries.
            m_adapter.checkBoxState = new boolean[m_adapter.getCount()];
        }
    };

    /**
     * If some rows are checked, only those are deleted. If none are, m_allSelected is set so every
     * row gets queued. Either way the user must confirm first.
     */
    protected android.view.View.OnClickListener m_deleteAllButtonListener = new android.view.View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(m_deleteItems.size() > 0)
            {
                m_allSelected = false;
            }
            else
            {
                m_allSelected = true;
                m_adapter.notifyDataSetChanged();
                m_listView.setAdapter(m_adapter);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.areYouSureDeleteHistory))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.BTNok),
                                      new DialogInterface.OnClickListener()
                                      {
                                          public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                                          {
                                              boolean result = false;
                                              ConferenceProfileManager manager = ConferenceProfileManager.getInstance();
                                              // When nothing was checked, the queue is rebuilt
                                              // from a fresh unfiltered getHistoryFromNow call
                                              // that flattens every section. This covers records
                                              // whose rows getView never bound.
                                              if(m_allSelected)
                                              {
                                                  Context context = AppClass.getContext();
                                                  TreeMap<String, TreeSet<ConferenceHistory>> items = manager.getHistoryFromNow(context, "");
                                                  m_deleteItems.clear();
                                                  for(final String key : items.keySet())
                                                  {
                                                      for(ConferenceHistory history : items.get(key))
                                                      {
                                                          m_deleteItems.add(history);
                                                      }
                                                  }
                                              }
                                              // result is true only if every removal succeeds.
                                              // If the queue is empty, it stays false and the
                                              // error alert is shown.
                                              result = !m_deleteItems.isEmpty();
                                              for(ConferenceHistory item : m_deleteItems)
                                              {
                                                  result &= manager.removeHistory(item.getID());
                                              }
                                              
                                              if(result)
                                              {
                                                  // On success this runs the cancel handler, which
                                                  // leaves delete mode and empties the queue.
                                                  m_cancelButton.callOnClick();
                                              }
                                              else
                                              {
                                                  String errorMessage = getString(R.string.unableDeleteRecord);
                                                  new AlertMessage(getActivity(), getString(R.string.Error), errorMessage, getString(R.string.BTNok)).showAlert();
                                              }
                                          }
                                      }).setNegativeButton(getString(R.string.BTNCancel),
                                                           new DialogInterface.OnClickListener()
                                                           {
                                                               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                                                               {
                                                                   dialog.cancel();
                                                                   // Declining also leaves delete mode and drops the
                                                                   // selections.
                                                                   m_cancelButton.callOnClick();
                                                               }
                                                           });

            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The base class inflates the layout and sets up the shared header widgets used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        m_tvTitle.setText(R.string.History);
        
        // History rows are never added by hand, so the inherited add button is hidden.
        m_addButton.setVisibility(View.INVISIBLE);
        
        m_listView = (ListView) view.findViewById(R.id.search_list);
        TextView emptyList = (TextView) view.findViewById(R.id.empty_list_view);
        m_listView.setEmptyView(emptyList);
        emptyList.setText(R.string.emptyHistoryList);
        ConferenceProfileManager manager = ConferenceProfileManager.getInstance();
        // The adapter keeps the map from this unfiltered query and reads its key set and sets on
        // every call.
        m_adapter = new SimpleMapCustomAdapter(this, manager.getHistoryFromNow(this.getActivity().getApplicationContext(), ""));
        m_listView.setAdapter(m_adapter);
        
        // Enables the per-row delete menu. The adapter's long-click listener opens it on the row.
        registerForContextMenu(m_listView);
        
        m_deleteButton.setVisibility(View.VISIBLE);
        m_deleteButton.setOnClickListener(m_deleteButtonListener);
        
        m_deleteAllButton.setOnClickListener(m_deleteAllButtonListener);
        
        // The cancel button is looked up again in this view before its listener is attached.
        m_cancelButton = (ImageButton) view.findViewById(R.id.search_cancel);
        m_cancelButton.setOnClickListener(m_cancelButtonListener);
        
        return view;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Always leaves delete mode when the fragment pauses, so it never resumes with stale
        // checkboxes.
        m_cancelButtonListener.onClick(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The arguments are read again on every resume, so the header and flags follow the current
        // bundle.
        handleIntent();
        m_adapter.notifyDataSetChanged();
    }

    /**
     * The fragment must have an arguments bundle. A null bundle fails at the first getInt.
     */
    private void handleIntent()
    {
        Bundle arguments = this.getArguments();
        int noCaption = arguments.getInt(TabsFavoritesHistoryActivity.NO_CAPTION_INTENT_EXTRA, -1);
        // NO_CAPTION hides the whole header. In that case HISTORY_TITLE_EXTRA is ignored and the
        // add-favorite flow stays off.
        if(noCaption == TabsFavoritesHistoryActivity.NO_CAPTION)
        {
            m_isFromTabFavoritesHistoryActivity = true;
            m_rlHeader.setVisibility(View.GONE);
        }
        else
        {
            m_rlHeader.setVisibility(View.VISIBLE);
            String historyTitle = arguments.getString(HISTORY_TITLE_EXTRA);
            if(historyTitle != null)
            {
                m_tvTitle.setText(historyTitle);
                m_isAddFavoriteFromHistory = true;
            }
        }

        // The source arrives as an enum ordinal, the same form the row click listener writes. A
        // missing value (-1) or any value outside 0 to values().length - 1 keeps the current
        // m_verSource.
        int verSource = arguments.getInt("com.rendavo.android.mobileassistant.verificationsource", -1);
        if(verSource >= 0 && verSource < VerificationSource.values().length)
        {
            m_verSource = VerificationSource.values()[verSource];
        }
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        // The menu is built only for record rows. For a header row nothing is inflated, so no menu
        // appears.
        int itemIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        int type = m_adapter.getItemViewType(itemIndex);
        if(type != SimpleMapCustomAdapter.HEADER)
        {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.delete_history_menu, menu);
            menu.setHeaderTitle(R.string.deleteHistory);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {

        // In tabs, Android offers a context item to every fragment until one returns true. A
        // fragment that is not visible returns false so the visible one handles it.
        if(!this.getUserVisibleHint())
        {
            return false;
        }

        // Get the List item position
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemIndex = info.position;

        // The cast holds because onCreateContextMenu builds the menu only for non-header rows.
        m_historyTemp = (ConferenceHistory) m_adapter.getItem(itemIndex);

        if(item.getItemId() == R.id.delete_history_mnu_item)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.deleteRecord))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.BTNok),
                                      new DialogInterface.OnClickListener()
                                      {
                                          public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                                          {
                                              // Removes the record by its ID and redraws the list
                                              // only when the removal reports success.
                                              boolean res = ConferenceProfileManager.getInstance().removeHistory(m_historyTemp.getID());
                                              if(res)
                                              {
                                                  m_adapter.notifyDataSetChanged();
                                              }
                                              else
                                              {
                                                  String errorMessage = getString(R.string.unableDeleteRecord);
                                                  new AlertMessage(getActivity(), getString(R.string.Error), errorMessage, getString(R.string.BTNok)).showAlert();
                                              }
                                          }
                                      }).setNegativeButton(getString(R.string.BTNCancel),
                                                           new DialogInterface.OnClickListener()
                                                           {
                                                               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                                                               {
                                                                   dialog.cancel();
                                                               }
                                                           });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A known record with a dial-in number goes straight to the add-favorite screen. Without one,
     * an online device first fetches a number through DialInNumberDownloadActivity and continues
     * in onActivityResult, while an offline device goes on without it. An unknown ID does nothing.
     */
    protected void processAddFavoriteFromHistory(final long historyID)
    {
        ConferenceProfileManager manager = ConferenceProfileManager.getInstance();
        ConferenceHistory history = manager.getHistoryById(historyID);

        if(history != null)
        {
            m_historyID = historyID;
            String dialInNumber = history.getProfile().getDialInNumber().getNumber();
            if(dialInNumber.length() > 0)
            {
                goToAddFavoriteScreen(null);
            }
            else
            {
                CommunicationManager commManager = CommunicationManager.getInstance();
                if(commManager.isOnline(getActivity()))
                {
                    Intent intent = new Intent(getActivity(), DialInNumberDownloadActivity.class);
                    startActivityForResult(intent, REQUEST_NUMBER);
                }
                else
                {
                    goToAddFavoriteScreen(null);
                }
            }

        }
    }

    /**
     * A returned intent is reused so its extras pass through, retargeted to
     * AddFavoritesManuallyActivity. The saved history ID and the flag are then added before the
     * tab fragment finishes.
     */
    private void goToAddFavoriteScreen(Intent intent)
    {
        if(intent == null)
        {
            intent = new Intent(getActivity(), AddFavoritesManuallyActivity.class);
        }
        else
        {
            intent.setClass(getActivity(), AddFavoritesManuallyActivity.class);
        }
        intent.putExtra("com.rendavo.android.mobileassistant.historyid", m_historyID);
        intent.putExtra(ADD_FAVORITE_FROM_HISTORY_EXTRA, true);
        startActivity(intent);
        finishTabFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == REQUEST_NUMBER)
        {
            // Only RESULT_OK continues. A cancelled download leaves the user on the list.
            if(resultCode == Activity.RESULT_OK)
            {
                goToAddFavoriteScreen(intent);
            }
        }
    }
    
    @Override
    protected void performSearch(String text)
    {
        ConferenceProfileManager manager = ConferenceProfileManager.getInstance();
        manager.getHistoryFromNow(this.getActivity().getApplicationContext(), text);
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Flattens a sorted map of section keys to record sets into list rows: each section gives one
     * header row, then its records in set order. With A holding 2 records and B holding 1, rows
     * are 0 header A, 1–2 A's records, 3 header B, 4 B's record, and getCount is 5.
     */
    private class SimpleMapCustomAdapter extends BaseAdapter
    {
        public static final int ITEM_FULL = 1;
        public static final int ITEM_PART = 2;
        public static final int HEADER = 0;
        private TreeMap<String, TreeSet<ConferenceHistory>> m_items;
        /**
         * This is the map's live key-set view, so the section order and count follow the map as it
         * changes.
         */
        private Set<String> m_headers;
        private LayoutInflater m_Inflater;
        private HistoryFragment m_parentFragment;
        private DateFormat m_dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        private DateFormat m_timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        private UtilityManager m_utilManager = UtilityManager.getInstance();
        /**
         * One flag per row, headers included. getView reads and writes it at index position minus
         * one.
         */
        public boolean[] checkBoxState;

        public SimpleMapCustomAdapter(HistoryFragment parentFragment, TreeMap<String, TreeSet<ConferenceHistory>> items)
        {
            m_parentFragment = parentFragment;
            m_Inflater = LayoutInflater.from(m_parentFragment.getActivity());
            m_items = items;
            m_headers = m_items.keySet();
            checkBoxState = new boolean[getCount()];
        }

        /**
         * A long press on a record row opens the fragment's registered context menu on that row.
         */
        private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                getActivity().openContextMenu(v);
                return true;
            }
        };
        
        /**
         * Walks the set in iteration order until it reaches index, so each lookup costs up to
         * index steps. An index past the end returns null; for example, index 2 in a two-record
         * set.
         */
        public Object getItemAt(int index, TreeSet<ConferenceHistory> items)
        {
            if(index <= items.size() - 1)
            {
                int i = 0;
                for(ConferenceHistory e : items)
                {
                    if(i == index)
                    {
                        return e;
                    }
                    i++;
                }
            }
            return null;
        }

        @Override
        public int getCount()
        {
            int ret = 0;
            for(final String currentSection : m_headers)
            {
                // Each section adds its header row plus its records.
                ret = ret + 1 + m_items.get(currentSection).size();
            }
            return ret;
        }

        @Override
        public Object getItem(int position) 
        {
            // The position is reduced section by section. Tracing position 4 with A(2) and B(1):
            // A's span is 3, so 4 is neither 0 nor below 3 and drops to 1; B's span is 2, and 1 is
            // below 2, which gives getItemAt(0, B). Positions past the end return null.
            for(final String currentSection : m_headers)
            {
                TreeSet<ConferenceHistory> items = m_items.get(currentSection);
                final int sectionSize = 1 + items.size();
 
                if(position == 0)
                {
                    return currentSection;
                }
 
                if(position < sectionSize)
                {
                    return getItemAt(position - 1, items);
                }

                position -= sectionSize;
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The row position serves as the ID, not the record's own ID.
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // One per constant: header, partial and full record layouts.
            return 3;
        }
        
        @Override
        public int getItemViewType(int position)
        {
            // The position must be in range, since getItem returns null past the end. A record is
            // partial when its profile name is an empty string.
            Object object = getItem(position);
            if(object.getClass().equals(String.class))
            {
                return HEADER;
            }
            else if("".equals(((ConferenceHistory) object).getProfile().getName().toString()))
            {
                return ITEM_PART;
            }
            else
            {
                return ITEM_FULL;
            }
        }
        
        /**
         * Caches the row's subviews, which are null when a layout lacks them; getView checks each
         * one. tag keeps the object last bound to the row.
         */
        class ViewHolder
        {
            Object tag;
            TextView tvName;
            TextView tvCode;
            TextView tvDate;
            TextView tvTime;
            CheckBox cbHistory;
        }
        
        /**
         * A tap has one of three outcomes. In JoinMeeting mode it starts account verification with
         * the record ID and source ordinal, then logs the cropped conference code. In add-favorite
         * mode it runs processAddFavoriteFromHistory. Otherwise it opens HistoryInfoFragment for
         * the record.
         */
        private View.OnClickListener m_valueClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ViewHolder holder = (ViewHolder)v.getTag();
                ConferenceHistory history = (ConferenceHistory)holder.tag;
                long historyID = history.getID();
                String code = m_utilManager.cropRightUIString(history.getProfile().getConferenceCode());
                if(!m_parentFragment.m_verSource.equals(VerificationSource.JoinMeeting))
                {
                    if(m_parentFragment.m_isAddFavoriteFromHistory)
                    {
                        m_parentFragment.processAddFavoriteFromHistory(historyID);
                    }
                    else
                    {
                        HistoryInfoFragment fragment = new HistoryInfoFragment();
                        final Bundle bundle = new Bundle();
                        bundle.putLong("com.rendavo.android.mobileassistant.historyid", historyID);
                        fragment.setArguments(bundle);
                        m_parentFragment.startTabFragment(fragment);
                    }
                }
                else
                {
                    Intent intent = new Intent(m_parentFragment.getActivity(), AccountVerificationActivity.class);
                    intent.putExtra("com.rendavo.android.mobileassistant.historyid", historyID);
                    intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_parentFragment.m_verSource.ordinal());
                    m_parentFragment.startActivity(intent);
                    LoggerUtils.logEntryMethod(code, "from history");
                }
            }
            
        };

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {

            final View view;
            final ViewHolder holder;

            final Object o = getItem(position);
            int type = getItemViewType(position);

            if(convertView == null)
            {
                // Headers use their own layout. Record rows pick the partial or full layout by
                // view type.
                if((o) != null && type == HEADER)
                {
                    view = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
                }
                else
                {
                    if(type == ITEM_PART)
                    {
                        view = m_Inflater.inflate(R.layout.list_item_history_partial, parent, false);
                    }
                    else
                    {
                        view = m_Inflater.inflate(R.layout.list_item_history_full, parent, false);
                    }
                    // Listeners are attached only at inflation, so a recycled row keeps whatever
                    // it was given when created. The button handlers set the adapter again to
                    // force new rows.
                    if(!m_selected)
                    {
                        RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.layout_parent);
                        view.setOnClickListener(m_valueClickListener);
                        parentLayout.setOnClickListener(m_valueClickListener);
                        parentLayout.setOnLongClickListener(m_listenerLong);
                    }
                }
                holder = new ViewHolder();
                holder.tvName = (TextView) view.findViewById(R.id.label_left_up);
                holder.tvCode = (TextView) view.findViewById(R.id.label_left);
                holder.tvDate = (TextView) view.findViewById(R.id.label_right_up);
                holder.tvTime = (TextView) view.findViewById(R.id.label_right_down);
                holder.cbHistory = (CheckBox) view.findViewById(R.id.history_checkbox);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ViewHolder) view.getTag();
                if(holder.cbHistory != null)
                {
                    // A recycled row first restores its checkbox from the saved state; the bind
                    // below sets it again.
                    holder.cbHistory.setChecked(checkBoxState[position - 1]);
                }
            }
            if((o) != null && holder != null)
            {
                holder.tag = o;
                
                ConferenceHistory history = null;
                
                if(type != HEADER)
                {
                    history = (ConferenceHistory) o;
                }
                
                if(holder.tvCode != null)
                {
                    if(type == HEADER)
                    {
                        String currentHeader = (String) o;
                        // Drops the first character of the section key before showing it, so every
                        // key must be at least one character long.
                        currentHeader = currentHeader.substring(1);
                        holder.tvCode.setText(currentHeader);
                    }
                    else
                    {
                        String codeValue = UtilityManager.getInstance().cropRightUIString(history.getProfile().getConferenceCode());
                        holder.tvCode.setText(codeValue);
                    }
                }

                if(holder.tvName != null)
                {
                    String nameValue = UtilityManager.getInstance().cropRightUIString(history.getProfile().getName().toString(), 35);
                    holder.tvName.setText(nameValue);

                    // Records flagged for deletion show their name in red; all others show black.
                    if(history.getToDelete())
                    {
                        holder.tvName.setTextColor(Color.RED);
                    }
                    else
                    {
                        holder.tvName.setTextColor(Color.BLACK);
                    }
                }

                if(holder.tvDate != null)
                {
                    holder.tvDate.setText(m_dateFormat.format(history.getStartDate()));
                }

                if(holder.tvTime != null)
                {
                    holder.tvTime.setText(m_timeFormat.format(history.getStartDate()));
                }
                
                if(holder.cbHistory != null)
                {
                    holder.cbHistory.setChecked(checkBoxState[position - 1]);
                    // A new listener is made on every bind and captures this position and object,
                    // so the checkbox always acts on the row the view last showed. It updates the
                    // state array and the queue, then the counter, for example "(3)", or the
                    // default text when the queue is empty.
                    holder.cbHistory.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){
                        ConferenceHistory history = (ConferenceHistory) o;
                        if(holder.cbHistory.isChecked())
                        {
                            checkBoxState[position - 1] = true;
                            if(!m_deleteItems.contains(history))
                            {
                                m_deleteItems.add(history);
                            }
                        }
                        else
                        {
                            checkBoxState[position - 1] = false;
                            if(m_deleteItems.contains(history))
                            {
                                m_deleteItems.remove(history);
                            }
                        }
                        if(m_deleteItems.size() > 0)
                        {
                            m_deleteText.setText("(" + m_deleteItems.size() + ")");
                        }
                        else
                        {
                            m_deleteText.setText(AppClass.getContext().getString(R.string.Allparenthesis));
                        }
                    }});
                    // In delete mode the checkbox shows, and the left text block gets 100 pixels
                    // of left padding to make room for it.
                    if(m_selected)
                    {
                        holder.cbHistory.setVisibility(View.VISIBLE);
                        LinearLayout left = (LinearLayout) view.findViewById(R.id.inner_container_two_texts_left);
                        left.setPadding(100, 0, 0, 0);
                    }
                    if(m_allSelected)
                    {
                        // Only rows that getView binds while the flag is set get queued here. For
                        // that reason the delete-all OK handler rebuilds the full queue itself.
                        checkBoxState[position - 1] = true;
                        if(!m_deleteItems.contains(history))
                        {
                            m_deleteItems.add(history);
                        }
                    }
                }
            }
            return view;
        }
    }
}
