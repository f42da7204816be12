/*
 * Shows one saved conference profile, chosen by a long id in the fragment arguments, and lets the
 * user edit it or join its meeting. On each resume, handleIntent loads the profile from
 * ConferenceProfileManager's cache, fills the text views and stores the cropped conference code.
 * switchBackground then tints the layout with BrandManager's color for that code. The edit and
 * join buttons both pass the same profile id on to another activity. Joining first asks the user
 * what to do when MeetingControl reports an active, valid conference.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class FavoriteInfoFragment extends TabsFragment {

    //////////////////////
    // Static Varialble //
    //////////////////////

    public static final String PROFILE_ID_EXTRA = "com.rendavo.android.mobileassistant.profileid";

    ///////////////////////
    //  member variables //
    ///////////////////////

    private View       view;
    private TextView   m_tvName;
    private TextView   m_tvTitle;
    private TextView   m_tvNumber;
    private TextView   m_tvConferenceCode;
    private TextView   m_tvNotes;
    private Button     m_btJoinMeetingButton;
    private ImageButton m_ibEdit;

    /**
     * Stays null until handleIntent loads a profile, and while it is null switchBackground does
     * nothing.
     */
    private String mConferenceCode;

    /**
     * -1 means no profile; handleIntent loads a profile only when the id is above zero.
     */
    private long     m_profileID  = -1;

    private View.OnClickListener m_onEditListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent( getActivity(), AddFavoritesManuallyActivity.class);
            intent.putExtra(PROFILE_ID_EXTRA, m_profileID);
            intent.putExtra("com.rendavo.android.mobileassistant.titleextra", getString(R.string.BTNedit));
            // confCode is sent only after a profile has been loaded, so editing before that passes
            // just the id and title.
            if(mConferenceCode != null) {
                intent.putExtra( "confCode", mConferenceCode);
            }
            startActivity(intent);
        }
    };

    /////////////////////////
    // Public Function     //
    /////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.favorite_info, container, false);

        m_tvTitle = (TextView)view.findViewById(R.id.custom_title);
        m_tvTitle.setText(R.string.Info);

        // On a new fragment mConferenceCode is not yet set here, so this tints only if a code was
        // loaded earlier; onResume repeats it after loading.
        switchBackground();

        m_tvNumber = (TextView)view.findViewById(R.id.label_right_down_number);
        m_tvConferenceCode = (TextView)view.findViewById(R.id.label_right_down_conf_code);
        m_tvNotes  = (TextView)view.findViewById(R.id.label_right_down_notes);
        m_tvName   = (TextView)view.findViewById(R.id.label_name);
        
        m_ibEdit   = (ImageButton)view.findViewById(R.id.button_edit);
        m_ibEdit.setOnClickListener(m_onEditListener);

        m_btJoinMeetingButton = (Button)view.findViewById(R.id.button_join_meeting);
        m_btJoinMeetingButton.setOnClickListener(new View.OnClickListener () {

            public void onClick(View v) {
                // The dialog appears only when both checks hold; otherwise the else branch starts
                // JoinMeeting verification directly with the profile id.
                if (MeetingControl.getInstance().hasActiveMeeting() &&
                    MeetingControl.getInstance().checkValidConference()) {
                
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.returnCurrentMeeting);
                    // The button labelled disconnect first leaves the current meeting, then starts
                    // the same JoinMeeting verification as the else branch.
                    builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MeetingControl.getInstance().disconnectSelf();
                            Intent intent = new Intent(getActivity(),AccountVerificationActivity.class);
                            intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", 
                                                AccountVerificationActivity.VerificationSource.JoinMeeting.ordinal());
                            intent.putExtra(PROFILE_ID_EXTRA, m_profileID);
                            startActivity(intent);
                        }
                    });
                    // The negative button, labelled yes, keeps the current meeting and switches
                    // the tabs activity to meeting control instead of joining this profile.
                    builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getTabsActivity().goToMeetingControl(false);
                            dialog.dismiss();           
                        }
                    });
                    builder.show();
                } else {
                    Intent intent = new Intent(getActivity(),AccountVerificationActivity.class);
                    intent.putExtra("com.rendavo.android.mobileassistant.verificationsource",
                                    AccountVerificationActivity.VerificationSource.JoinMeeting.ordinal());
                    intent.putExtra(PROFILE_ID_EXTRA, m_profileID);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    public void onResume(){
        super.onResume();

        // The order matters because handleIntent sets mConferenceCode, which switchBackground
        // reads.
        handleIntent();
        switchBackground();
    }

    public void switchBackground(){
        Resources rs = getResources();

        if(mConferenceCode != null){

            int color = BrandManager.getInstance().getBackgroundColorForConference(mConferenceCode);

            // mutate() gives this view its own copy of the drawable's state, so the color filter
            // does not tint other places that use the same tile drawable.
            Drawable d = rs.getDrawable(R.drawable.homescreen_tile).mutate();
            LinearLayout lv = (LinearLayout) view.findViewById(R.id.favorite_info);
            // With DST_ATOP and an opaque color, the tile's own pixels are kept and the brand
            // color shows where the tile is transparent.
            d.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
            lv.setBackground(d);
        }
    }

    ///////////////////////
    // Private Functions //
    ///////////////////////

    private void handleIntent() {
        // A missing id defaults to -1, which skips all loading below.
        m_profileID = (getArguments().getLong(PROFILE_ID_EXTRA, -1));

        if (m_profileID > 0) {
            // The profile is looked up only in the cache; if it is absent, the views keep whatever
            // text they already had.
            ConferenceProfile profile = ConferenceProfileManager .getInstance().getProfileByIdFromCache(m_profileID);

            if (profile != null) {

                String text;
                UtilityManager utilityManager = UtilityManager.getInstance();

                // name field
                text = utilityManager.cropRightUIString(profile.getName().toString(),20);
                // The name is cropped with a limit of 20, and the other fields are cropped with a
                // limit of 30.
                m_tvName.setText(text);

                // conference code
                text = utilityManager.cropRightUIString(profile.getConferenceCode(),30);
                // mConferenceCode stores the cropped value rather than the raw code, and that
                // value is used both for the color lookup and for the confCode edit extra.
                m_tvConferenceCode.setText(text);

                // to get background color
                mConferenceCode = text;
                
                // number and country code combined
                String countryCode;
                
                // A null country code or a single space counts as none; otherwise a plus sign is
                // prefixed, for example 44 becomes +44.
                if (profile.getDialInNumber().getCountryCode()==null || " ".equals(profile.getDialInNumber().getCountryCode())){
                    countryCode = null;
                }
                else
                    countryCode = "+"+profile.getDialInNumber().getCountryCode();
                
                String number =  profile.getDialInNumber().getNumber();

                // With +44, a number "+441234" is shown as is, while "1234" becomes "+44 1234"; an
                // empty country code gives just "+", which falls to the last branch and shows the
                // number alone.
                if (countryCode != null && number.startsWith(countryCode))
                {
                    text = utilityManager.cropRightUIString(number, 30);
                }
                else if (countryCode != null && !"+".equals(countryCode)) {
                    text = utilityManager.cropRightUIString(countryCode + " "
                                                                + number, 30);
                } else { // default if conditions not met
                    text = utilityManager.cropRightUIString(number, 30);
                }

                m_tvNumber.setText(text);
                
                //notes
                text = utilityManager.cropRightUIString(profile.getNotes(), 30);
                // The notes are cropped with a limit of 30, the same as the number and the
                // conference code.
                m_tvNotes.setText(text);
            }
        }
    }

}
