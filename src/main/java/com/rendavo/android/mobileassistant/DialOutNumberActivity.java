/*
 * Shows the user's saved phones as a selectable list so one can be picked as the dial-out number
 * for a conference, and returns that pick to the caller. onCreate builds the list, adds a footer
 * button for manual entry, and reads the preselected label and conference code from the intent.
 * The adapter hides phones with an empty number and checks the row equal to m_lastSelected. A tap
 * is accepted only when the phone's country code passes CountryUtils.isCountryCodeValid for the
 * conference code; otherwise the static showAlert offers dial-in or an automatic pick, reaching
 * the activity through static fields.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.CountryUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class DialOutNumberActivity extends PassProtectedActivity
{
    /**
     * Key of the intent extra holding the label of the phone to preselect; handleIntent looks that
     * label up through UserManager.
     */
    public static final String DIAL_OUT_NUMBER_LABEL_INTENT_EXTRA = "com.rendavo.android.mobileassistant.dialoutnumberlabel";
    /**
     * Key of the extra holding the conference code that every tapped phone's country code is
     * checked against.
     */
    public static final String DIAL_OUT_NUMBER_CONFERENCE_CODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.dialoutnumberconferencecode";
    private SpecialPhoneCustomAdapter m_adapter;
    /**
     * Current selection; getView compares it with equals to check one row, and on Done its label,
     * number and country code become the result extras.
     */
    Phone m_lastSelected = null;
    /**
     * Set by onActivityResult so that the next onResume skips re-reading the intent.
     */
    private boolean m_fromResult = false;
    /**
     * True between onCreate and the first onResume, so that resume does not repeat the intent
     * handling onCreate just did.
     */
    boolean m_fromCreate = false;
    private Button m_ManualEntry;
    /**
     * Static so the static showAlert and the static adapter's listener can reach the live
     * activity, list and conference code; onDestroy clears the context and the list.
     */
    static private Context m_Context;
    static private String m_ConfCode;
    static private ListView m_listView;
    /**
     * Request code for PhoneEntryActivity; only a RESULT_OK result carrying this code is passed
     * back to this screen's caller.
     */
    protected static final int REQUEST_PHONE = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dial_out_number);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        switchBackground();
        handleIntent();
        m_fromCreate = true;
        m_Context = this;

        LayoutInflater inflater = getLayoutInflater();
        m_listView = (ListView) findViewById(R.id.phones_list);
        View viewFooter = inflater.inflate(R.layout.listview_footer_dialout, null, false);
        m_listView.addFooterView(viewFooter);
        m_ManualEntry = (Button) viewFooter.findViewById(R.id.button_phones_manual);
        m_ManualEntry.setOnClickListener(m_onManualEntryListener);

        View viewHeader = inflater.inflate(R.layout.listview_header_dialout, null, false);

        // The adapter drops phones whose number is empty, so isEmpty below reflects the filtered
        // rows, not all saved phones.
        m_adapter = new SpecialPhoneCustomAdapter(this, UserManager.getInstance().getUserPhones());
        // The header is added only when at least one row shows at creation; rows that appear later
        // do not add it.
        if(!m_adapter.isEmpty()){
            m_listView.addHeaderView(viewHeader);
        }
        m_listView.setAdapter(m_adapter);

        TextView textTitle = (TextView)findViewById(R.id.txtTitle);
        textTitle.setText(R.string.txtPhoneNum);

        ImageButton doneButton = (ImageButton) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(m_onDoneListener);

        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(m_onCancelListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        switchBackground();

        // The resume that follows onCreate, and the first resume after m_fromResult has been set,
        // skip re-reading the intent. Otherwise the intent is read again and the rows are re-filtered.
        if (!m_fromCreate)
        {
            if (!m_fromResult)
            {
                handleIntent();
                updateList();
            }
            else
            {
                // After a returned result both flags are cleared, so later resumes re-read the
                // intent and refresh the rows.
                m_fromCreate = false;
                m_fromResult = false;
            }
        }
        else
        {
            m_fromCreate = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Clears the statics only if they still belong to this instance, so a newer instance that
        // has already replaced them keeps its references.
        if (m_Context == this)
        {
            m_Context = null;
            m_listView = null;
        }
        super.onDestroy();
    }

    /**
     * Shown when a tapped phone's country code is not allowed for the conference; it builds the
     * dialog on the static context, and any exception while building or showing it is logged
     * rather than thrown.
     */
    public static void showAlert() {

        try {

            new AlertDialog.Builder(m_Context)
                    .setTitle(R.string.countryCodeRestriction)
                    .setMessage(R.string.countryCodeRestrictedMessage)
                    .setPositiveButton(R.string.txtDialIn, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dial-in choice opens StartJoinMeetingActivity with extras
                            // marking the call-me option as unavailable.
                            Intent newIntent = new Intent(m_Context, StartJoinMeetingActivity.class);
                            newIntent.putExtra("com.rendavo.android.mobileassistant.from_dialog", false);
                            newIntent.putExtra("com.rendavo.android.mobileassistant.show_call_me_unavailable", true);
                            m_Context.startActivity(newIntent);

                        }
                    })
                    .setNegativeButton(R.string.BTNok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The OK choice searches the list for the first phone whose country
                            // code is valid for the conference.
                            int pos = 0;
                            boolean countryCodeValid = false;
                            // Positions include any header and footer, whose items are null.
                            for (pos = 0; pos < m_listView.getCount(); pos++) {
                                Phone phone = (Phone) m_listView.getItemAtPosition(pos);
                                countryCodeValid = phone != null && CountryUtils.isCountryCodeValid(phone
                                        .getCountryCode(), m_ConfCode);

                                if (countryCodeValid) {
                                    break;
                                }
                            }

                            if (countryCodeValid) {
                                // pos is a list position, so the list's own adapter, which
                                // accounts for any header and footer, is asked for a fresh row
                                // view, and clicking it runs the row's click path.
                                RelativeLayout v = (RelativeLayout) m_listView.getAdapter().getView(pos, null, null);
                                v.performClick();
                            } else {
                                // No listed phone qualifies, so this falls back to the same
                                // dial-in screen as the positive button.
                                Intent newIntent = new Intent(m_Context, StartJoinMeetingActivity.class);
                                newIntent.putExtra("com.rendavo.android.mobileassistant.from_dialog", false);
                                newIntent.putExtra("com.rendavo.android.mobileassistant.show_call_me_unavailable", true);
                                m_Context.startActivity(newIntent);
                            }

                        }

                    }).show();
        } catch (Exception ex) {
            Logger.defaultLogger.log("FAILED", ex.getMessage());

        }

    }

    /**
     * Tints the tile drawable with the brand colour for the last validated conference code and
     * sets it as the layout background; nothing changes when no validation response exists.
     */
    public void switchBackground()
    {
        ValidationManagerResponse response = ValidationManager.getInstance().getLastValidationResponse();
        if(response != null)
        {
            String confCode = response.getConfCode();

            Resources resources = getResources();
            int color = BrandManager.getInstance().getBackgroundColorForConference(confCode);
            Drawable d = resources.getDrawable(R.drawable.homescreen_tile);
            RelativeLayout selectPhoneLayout = (RelativeLayout) findViewById(R.id.dial_out_number);
            d.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
            selectPhoneLayout.setBackground(d);
        }
    }

    /**
     * The conference code is read every time, so a missing extra sets it to null; the selection is
     * replaced only when a label extra is present, otherwise m_lastSelected keeps its earlier
     * value.
     */
    private void handleIntent()
    {
        Intent intent = getIntent();
        if(intent != null)
        {
            String curLabel = intent.getStringExtra(DIAL_OUT_NUMBER_LABEL_INTENT_EXTRA);
            m_ConfCode = intent.getStringExtra(DIAL_OUT_NUMBER_CONFERENCE_CODE_INTENT_EXTRA);

            if(curLabel != null)
            {
                m_lastSelected = UserManager.getInstance().getUserPhone(curLabel);
            }
        }
    }

    private void updateList()
    {
        // The adapter's override re-filters the phones before redrawing, so phones stored since
        // the last draw appear.
        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Set for every result, whatever the request code, so the resume that follows does not
        // reset the selection from the intent.
        m_fromResult = true;

        if (requestCode == REQUEST_PHONE && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                // Stores a copy built from the whole user info, then hands the entry screen's data
                // straight back to this screen's caller.
                UserManager.getInstance().Store(new UserInfo(UserManager.getInstance().getWholeUserInfo()));

                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    private View.OnClickListener m_onDoneListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();

            // With no selection the result is still RESULT_OK, but the intent carries no extras.
            if(m_lastSelected != null)
            {
                intent.putExtra("com.rendavo.android.mobileassistant.phonelabel", m_lastSelected.getLabel());
                intent.putExtra("com.rendavo.android.mobileassistant.phonenumber", m_lastSelected.getNumber());
                intent.putExtra("com.rendavo.android.mobileassistant.countrycode", m_lastSelected.getCountryCode());
            }

            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private View.OnClickListener m_onCancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    private View.OnClickListener m_onManualEntryListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(DialOutNumberActivity.this, PhoneEntryActivity.class);
            intent.putExtra(DIAL_OUT_NUMBER_LABEL_INTENT_EXTRA, 111);
            // The entry screen's result comes back through onActivityResult with REQUEST_PHONE.
            startActivityForResult(intent, REQUEST_PHONE);
        }
    };

    /**
     * Adapter over the user's phones that shows only those with a non-empty number and checks the
     * row matching the parent's m_lastSelected.
     */
    private static class SpecialPhoneCustomAdapter extends BaseAdapter {
        private LayoutInflater m_Inflater;
        private DialOutNumberActivity m_parentActivity;

        //Items
        private List<Phone> m_allItems = new ArrayList<Phone>();
        /**
         * Filtered copy of m_allItems that backs getCount and getItem; reduceItems rebuilds it in
         * place.
         */
        private List<Phone> m_reducedItems = new ArrayList<Phone>();

        private static final int ITEM_TYPE_TOP = 0;
        private static final int ITEM_TYPE_CENTER = 1;
        private static final int ITEM_TYPE_BOTTOM = 2;
        private static final int ITEM_TYPE_SINGLE = 3;

        public SpecialPhoneCustomAdapter(DialOutNumberActivity parentActivity, List<Phone> item) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            m_parentActivity = parentActivity;
            m_Inflater = LayoutInflater.from(m_parentActivity);
            m_allItems = item;
            reduceItems();
        }

        /**
         * Keeps phones whose number is not the empty string, in their original order; a null
         * number is kept, because "".equals(null) is false.
         */
        private void reduceItems() {
            m_reducedItems.clear();

            for (Phone item : m_allItems) {
                if (!"".equals(item.getNumber())) {
                    m_reducedItems.add(item);
                }
            }
        }

        /**
         * Reuses convertView through its ViewHolder tag; the Phone is also stored as the checkbox
         * tag, so the click listener can find it from either the row or the checkbox.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            Phone item = (Phone) getItem(position);

            getItemViewType(position);

            //Create a view
            if (convertView == null) {

                convertView = m_Inflater.inflate(R.layout.list_item_saved_phone, parent, false);

                RelativeLayout rel = (RelativeLayout)convertView.findViewById(R.id.layout_parent);
                rel.setOnClickListener(m_valueClickListener);

                vh = new ViewHolder();
                vh.tvLeft = (TextView) convertView.findViewById(R.id.label_left);
                vh.tvRight = (TextView) convertView.findViewById(R.id.label_right);
                vh.rbSelect = (CheckBox) convertView.findViewById(R.id.radio_button);

                convertView.setTag(vh);

                vh.rbSelect.setOnClickListener(m_valueClickListener);
            } else {
                vh = (ViewHolder) convertView.getTag();

            }
            vh.tag = item;

            //Reset the tags
            vh.rbSelect.setTag(item);

            if(item != null && vh != null)
            {
                if (vh.tvLeft != null)
                {
                    //Crop string if it's too long
                    String label = UtilityManager.getInstance().cropRightUIString(item.getLabel(), 8);
                    vh.tvLeft.setText(label);
                }

                if (vh.tvRight != null)
                {
                    //Crop string if it's too long
                    String phoneNumber = UtilityManager.getInstance().cropRightUIString(item.toUIString(), 22);
                    vh.tvRight.setText(phoneNumber);
                }

                if (vh.rbSelect != null)
                {
                    // Each bound row sets its checkbox explicitly, so a recycled view never keeps
                    // a check from its previous phone.
                    if(item.equals(m_parentActivity.m_lastSelected))
                    {
                        vh.rbSelect.setChecked(true);
                    }
                    else
                    {
                        vh.rbSelect.setChecked(false);
                    }
                }
            }

            return convertView;
        }

        static class ViewHolder
        {
            TextView tvLeft;
            TextView tvRight;
            CheckBox rbSelect;
            Object tag;
        }

        private View.OnClickListener m_valueClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Phone objectTag = null;
                // A tap on the checkbox carries the Phone as its tag; a tap on the row carries the
                // ViewHolder, whose checkbox tag holds the Phone.
                if (v.getClass().equals(AppCompatCheckBox.class)) {
                    objectTag = (Phone) v.getTag();
                }else {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    objectTag = (Phone) vh.rbSelect.getTag();
                }

                // Only a country code valid for the shared conference code changes the selection
                // and refreshes the list; otherwise the alert is shown and the selection stays.
                boolean countryCodeValid = CountryUtils.isCountryCodeValid(objectTag.getCountryCode(),m_ConfCode);
                if(countryCodeValid) {
                    m_parentActivity.m_lastSelected = objectTag;
                    m_parentActivity.updateList();
                }else {
                    showAlert();
                }
            }
        };

        //TODO:Figure out why this is needed ?
        @Override
        public int getItemViewType(int position) {

            // Example: with 3 rows, position 0 is TOP, 1 is CENTER and 2 is BOTTOM; with exactly 1
            // row, any position is SINGLE.
            int flag = ITEM_TYPE_CENTER;
            int size = m_reducedItems.size();

            if (size == 1) {
                flag = ITEM_TYPE_SINGLE;
            }else if (position == 0) {
                flag = ITEM_TYPE_TOP;
            } else if (position == (size - 1)) {
                flag = ITEM_TYPE_BOTTOM;
            }

            return flag;
        }

        @Override
        public void notifyDataSetChanged() {
            // Filtering first keeps getCount and getItem in step with the underlying list before
            // the views are rebuilt.
            reduceItems();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return m_reducedItems.size();
        }

        @Override
        public Object getItem(int position) {
            Object item = null;

            // Out-of-range positions, such as -1 or the list size, give null instead of throwing.
            if (position >= 0 && position <= m_reducedItems.size() - 1) {
                item = m_reducedItems.get(position);
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the four ITEM_TYPE values, 0 to 3, that getItemViewType can return.
            return 4;
        }
    }
}
