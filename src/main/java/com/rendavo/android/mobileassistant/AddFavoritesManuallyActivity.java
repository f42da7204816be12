/*
 * Screen for creating, editing or deleting one favorite conference profile. First and last name
 * are typed in place, while the conference code, dial-in number and notes are each chosen on a
 * separate child screen started for a result. onResume loads the fields from the launching Intent,
 * which carries a profile id, a history id or neither, but only until the first child result
 * arrives. onActivityResult then merges each answer into the shared fields m_conferenceCode,
 * m_dialInNumber, m_notes and m_profile, and a new code is sent for verification, which can chain
 * into a dial-in download. The Done listener checks validation, code and names, then adds or edits
 * the profile through the ConferenceProfileManager singleton and moves on to the tabs screen,
 * account verification or back.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.AccountVerificationActivity.VerificationSource;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.TreeSet;

/**
 * Activity holding the add/edit favorite form. The m_ fields carry state between onCreate,
 * onResume, the child-result callback and the click and dialog listeners, all of which read and
 * overwrite them.
 */
public class AddFavoritesManuallyActivity extends PassProtectedActivity {
    public static final int DIALOG_BAD_CRED_ID = 1;
    public static final int DIALOG_SERVER_ERROR = 2;
    /**
     * When the launching Intent carries this extra, handleIntent shows its string as the title and
     * sets m_isEditing, which lets Done skip the check against the last validation response.
     */
    public static final String TITLE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.titleextra";
    /**
     * Request codes are routed by onActivityResult. REQUEST_NUMBER is used both by the number
     * selection screen and by the download screen, so a picked number and a downloaded number go
     * through the same handler.
     */
    private static final int REQUEST_NOTES = 12;
    private static final int REQUEST_NUMBER = 10;
    private static final int REQUEST_VERIFICATION = 13;
    private static final int REQUEST_CONFERENCE_CODE = 11;
    private Button m_btDelete;
    private RelativeLayout m_containerConfCode;
    private RelativeLayout m_containerNotes;
    private RelativeLayout m_containerNumber;
    private EditText m_edFirstName;
    private EditText m_edLastName;
    /**
     * Read from the Intent only when a history id is present. When true, Done skips the
     * validation-response check and Cancel goes to the favorites tab instead of history.
     */
    private boolean m_isAddFavoriteFromHistory;
    /**
     * Taken from the "confCode" extra on each handleIntent call and may be null. It is used to put
     * the conference code back when a code change is cancelled, not verified or abandoned.
     */
    private String m_oldCode;
    private TextView m_tvConferenceCode;
    private TextView m_tvNotes;
    private TextView m_tvNumber;
    private TextView m_tvTitle;
    /**
     * Copies every edit of the first name into m_name. Done uses m_name only for forms opened from
     * history; otherwise it reads the EditTexts directly.
     */
    TextWatcher m_firstNameWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Because this watcher is attached in onCreate, before handleIntent runs in onResume,
            // a programmatic setText on the field also updates m_name.
            m_name.setFirstName(s.toString());
        }
    };
    /**
     * Last-name counterpart of m_firstNameWatcher, kept in m_name for the from-history save path.
     */
    TextWatcher m_lastNameWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            m_name.setLastName(s.toString());
        }

    };
    /**
     * Save action. Each failure ends in an alert or dialog and returns without saving. Success
     * either finishes or navigates away, depending on whether a profile was added or edited and on
     * the verification source.
     */
    private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
        public void onClick(View v) {
            ConferenceProfileManager profileMgr = ConferenceProfileManager
                    .getInstance();
            // The last response held by the ValidationManager singleton can be null when nothing
            // has been validated yet. Every use below checks for null first.
            ValidationManagerResponse validationResponse = ValidationManager
                    .getInstance().getLastValidationResponse();
            // Saving proceeds only when adding from history, when in edit mode (title extra
            // present), or when the code text on screen equals the code of the last validation
            // response. For example, a label reading 123456 with a response code of 123456 passes;
            // any other case shows the not-verified dialog.
            if (m_isAddFavoriteFromHistory || m_isEditing || ((validationResponse != null) && (m_tvConferenceCode.getText().toString().equals(validationResponse.getConfCode())))){

                // The new profile takes the raw, whitespace-stripped code held in
                // m_conferenceCode, not the possibly cropped label text, together with the current
                // dial-in Phone object and the notes.
                ConferenceProfile newProfile = new ConferenceProfile();
                newProfile.setConferenceCode(m_conferenceCode);
                newProfile.setDialInNumber(m_dialInNumber);
                newProfile.setNotes(m_notes);

                Name newName;
                // Outside the history path the name is read straight from the two EditTexts. On
                // the history path it comes from m_name, but a last validation response flagged as
                // a unique ID blocks the save with the not-verified dialog.
                if (!m_fromHistory) {
                    newName = new Name(m_edFirstName.getText().toString(),
                            m_edLastName.getText().toString());
                } else {
                    if (validationResponse != null && validationResponse.getIsUniqueID()) {
                        showNoValidationError();
                        return;
                    } else {
                        newName = m_name;
                    }
                }

                // A null or empty code jumps to the invalidConferenceCode alert at the end, before
                // any name checks.
                if (newProfile.getConferenceCode() != null && !newProfile.getConferenceCode().isEmpty()) {

                    // A name is accepted when its string form is non-empty and neither part begins
                    // with a space. For example, a first name of " Ann" fails here and falls
                    // through to the message selection below.
                    if (newName.toString().length() > 0 && !newName.getFirstName().startsWith(" ") && !newName.getLastName().startsWith(" ")) {

                        Log.i("name debug", "the name length is > 0, name is " + newName.getFirstName() + " " + newName.getLastName());

                        newProfile.setName(newName);

                        // m_shouldAdd is true unless handleIntent found a profile id, so this
                        // branch creates a new record. addProfile returning a value above zero
                        // counts as success.
                        if (m_shouldAdd) {
                            boolean success = (profileMgr
                                    .addProfile(newProfile) > 0);

                            // Usage is logged before the success check, so it is recorded even
                            // when the add fails. The dial-in event is logged only for a number
                            // that reports itself valid.
                            LoggerUtils.logFeatureUsage(newProfile.getConferenceCode(), "favorite added", "favorite account added");

                            if (m_dialInNumber != null
                                    && m_dialInNumber.isValidNumber()) {

                                LoggerUtils.logFeatureUsage(newProfile.getConferenceCode(), "dial-in number added", m_dialInNumber.formattedDialInNumber());

                            }

                            // After a successful add, a JoinMeeting source goes on to account
                            // verification with the new profile; every other source returns to the
                            // favorites tab.
                            if (success) {
                                if (!m_verSource
                                        .equals(VerificationSource.JoinMeeting)) {
                                    goToFavoritesScreen();
                                } else {
                                    goToAccountVerificationScrren(newProfile);
                                }
                            } else {
                                // Final copies for the anonymous dialog listener. The failure
                                // alert can only be dismissed by OK, which closes the screen, or
                                // by Info, which opens the stored favorite with that name.
                                final String saveName = newName.getFirstName();
                                final String saveLastName = newName
                                        .getLastName();

                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        AddFavoritesManuallyActivity.this);
                                builder.setMessage(
                                        newName.getFirstName()
                                                + " "
                                                + newName.getLastName()
                                                + ": "
                                                + getString(R.string.FavoriteAlreadyStored))
                                        .setTitle(getString(R.string.Error))
                                        .setCancelable(false)
                                        .setPositiveButton(
                                                getString(R.string.BTNok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {
                                                        finish();
                                                    }
                                                })
                                        .setNegativeButton(
                                                getString(R.string.Info),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {
                                                        goToFavoriteInfoScreen(
                                                                saveName,
                                                                saveLastName);
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                        } else {
                            // if is not to add new profile then is to edit
                            // verify duplicate favorites
                            Log.i("name debug", "the account is not being added, name is " + newName.getFirstName() + " " + newName.getLastName());
                            // Edit path. m_isDuplicate is reset, then every cached profile set is
                            // scanned for a profile whose name string equals the new one but whose
                            // ID differs from m_profile. For example, editing ID 5 to "Ann Lee"
                            // while ID 7 is already "Ann Lee" sets the flag. When m_profile is
                            // null, any name match counts.
                            m_isDuplicate = false;
                            for (TreeSet<ConferenceProfile> profileSet : profileMgr
                                    .getCurrentProfiles().values()) {
                                for (ConferenceProfile currentProfile : profileSet) {
                                    Log.i("name debug", "the account is not being added, a stored name is " + currentProfile.getName().toString());
                                    if (currentProfile.getName().toString()
                                            .equals(newName.toString())) {
                                        if (m_profile == null || m_profile.getID() != currentProfile
                                                .getID()) {
                                            m_isDuplicate = true;
                                            // break leaves only the inner loop; the outer loop
                                            // keeps scanning, but the flag is never cleared again,
                                            // so the result holds.
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!m_isDuplicate) {
                                // success stays false when m_profile is null, which leads to the
                                // unableEdit alert.
                                boolean success = false;
                                if (m_profile != null) {
                                    // The account id and record ID are copied from the profile
                                    // being edited so that editProfile, given both the new and old
                                    // objects, updates that record.
                                    newProfile.setAccountID(m_profile.getAccountID());
                                    newProfile.setID(m_profile.getID());
                                    newProfile.setName(newName);

                                    success = profileMgr
                                            .editProfile(newProfile, m_profile);
                                }
                                if (success) {
                                    // A successful edit just closes the screen and returns to
                                    // whatever started it.
                                    finish();
                                } else {
                                    String errorMsg = getString(R.string.unableEdit);
                                    AlertMessage alertMsg = new AlertMessage(
                                            AddFavoritesManuallyActivity.this,
                                            getString(R.string.Error), errorMsg,
                                            getString(R.string.BTNok));
                                    alertMsg.showAlert();
                                }
                            } else {
                                // duplicate detected. Alert
                                String errorMsg = getString(R.string.unableEditInUse);
                                AlertMessage alertMsg = new AlertMessage(
                                        AddFavoritesManuallyActivity.this,
                                        getString(R.string.Error), errorMsg,
                                        getString(R.string.BTNok));
                                alertMsg.showAlert();
                            }

                        }
                    } else {
                        // Picks the most specific message. Both parts empty or space-led gives
                        // missingNames; only the first gives firstNotValid; only the last gives
                        // lastNotValid. For example, first "Ann" and last "" yields lastNotValid.
                        // The initial value stays when neither part fails these checks.
                        String errorMsg = getString(R.string.missingNames);
                        if ((newName.getLastName().length() < 1 || newName.getLastName().startsWith(" "))
                                && (newName.getFirstName().length() < 1 || newName.getFirstName().startsWith(" ")))
                            errorMsg = getString(R.string.missingNames);
                        else {
                            if (newName.getFirstName().length() < 1 || newName.getFirstName().startsWith(" "))
                                errorMsg = getString(R.string.firstNotValid);
                            else {
                                if (newName.getLastName().length() < 1 || newName.getLastName().startsWith(" "))
                                    errorMsg = getString(R.string.lastNotValid);
                            }

                        }

                        AlertMessage alertMsg = new AlertMessage(
                                AddFavoritesManuallyActivity.this,
                                getString(R.string.Error), errorMsg,
                                getString(R.string.BTNok));

                        alertMsg.showAlert();
                    }
                } else {
                    // Reached when the profile's conference code is null or empty.
                    String errorMsg = getString(R.string.invalidConferenceCode);
                    AlertMessage alertMsg = new AlertMessage(
                            AddFavoritesManuallyActivity.this,
                            getString(R.string.Error), errorMsg,
                            getString(R.string.BTNok));

                    alertMsg.showAlert();
                }

            }else {

                showNoValidationError();

            }
        }
    };
    /**
     * Cancel first puts m_oldCode back into m_profile and m_conferenceCode if the profile's code
     * was changed. With a JoinMeeting source it just finishes. Otherwise a form not from history
     * goes to favorites when the profile is null or has ID ≤ 0 and finishes for an existing one,
     * while a history form returns to the history tab unless it was adding a favorite from
     * history.
     */
    private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_oldCode != null && m_profile != null) {
                if (!m_oldCode.equals(m_profile.getConferenceCode())) {
                    m_profile.setConferenceCode(m_oldCode);
                    m_conferenceCode = m_oldCode;
                }
            }

            if (!m_verSource.equals(VerificationSource.JoinMeeting)) {
                if (!m_fromHistory) {
                    if (m_profile == null || m_profile.getID() <= 0){


                        goToFavoritesScreen();

                    }else {

                        finish();

                    }
                } else {
                    if (!m_isAddFavoriteFromHistory) {

                        goToHistoryScreen();

                    }else {

                        goToFavoritesScreen();

                    }
                }
            } else {
                finish();
            }
        }
    };
    /**
     * Asks for confirmation, then removes m_profile through the manager. Success returns to
     * favorites; failure shows an alert and keeps the form open. The button is visible only after
     * handleIntent finds a profile id.
     */
    private View.OnClickListener m_onDeleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    AddFavoritesManuallyActivity.this);
            builder.setMessage("This favorite will be deleted.");
            builder.setPositiveButton(getString(R.string.BTNok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            boolean success = ConferenceProfileManager
                                    .getInstance()
                                    .removeProfile(m_profile);
                            if (success) {
                                goToFavoritesScreen();
                            } else {
                                new AlertMessage(AddFavoritesManuallyActivity.this,
                                        getString(R.string.Error),
                                        "Unable to delete this favorite.",
                                        getString(R.string.BTNok)).showAlert();
                            }
                        }
                    }
            );
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.show();
        }
    };
    /**
     * Name assembled by the two text watchers and used by Done on the history path.
     */
    private Name m_name = new Name();
    /**
     * Dial-in number shown in the number row. handleIntent may replace this object, and the
     * REQUEST_NUMBER result mutates it in place.
     */
    private Phone m_dialInNumber = new Phone();
    /**
     * Conference code with whitespace removed by the result handlers. It may differ from
     * m_tvConferenceCode, which shows a cropped copy.
     */
    private String m_conferenceCode = new String();
    private String m_notes = new String();
    /**
     * True for a new favorite and false once handleIntent finds a profile id; Done uses it to
     * choose between add and edit.
     */
    private boolean m_shouldAdd = true;
    private boolean m_fromHistory = false;
    /**
     * Set whenever no dial-in number is known. After a successful verification it makes
     * onActivityResult start the download screen.
     */
    private boolean m_shouldDownloadDialIns = false;
    /**
     * Set by onActivityResult and cleared nowhere in this class, so after the first child result
     * onResume no longer calls handleIntent and keeps the user's edits.
     */
    private boolean m_fromResult = false;
    private boolean m_isDuplicate = false;
    private boolean m_isEditing = false;
    /**
     * Profile being edited. It starts as an empty instance, and handleIntent or the not-verified
     * Cancel button may replace it with a cache lookup that can return null.
     */
    private ConferenceProfile m_profile = new ConferenceProfile();
    /**
     * Defaults to StartMeeting and is replaced only when the Intent carries an in-range ordinal.
     */
    private VerificationSource m_verSource = VerificationSource.StartMeeting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come after super.onCreate and before setContentView; calling
        // it once content exists throws.
        super.onCreate(savedInstanceState);
        // No title bar, must be set before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.add_favorite_manually);

        // Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The platform action bar is hidden because the layout supplies its own done, cancel and
        // title views, looked up below.
        getSupportActionBar().hide();

        // Must run after setContentView because switchBackground looks up a view from the layout.
        this.switchBackground();

        ImageButton btDone = (ImageButton) this.findViewById(R.id.action_bar_done);
        btDone.setOnClickListener(this.m_onDoneListener);

        ImageButton btCancel = (ImageButton) this
                .findViewById(R.id.action_bar_cancel);
        btCancel.setOnClickListener(this.m_onCancelListener);

        // add listeners to edit containers
        m_containerNumber = (RelativeLayout) this
                .findViewById(R.id.addfavorite_number_button_and_arrow);
        // The number picker gets the current raw code and the JoinMeeting ordinal as its
        // verification source. Its answer arrives under REQUEST_NUMBER.
        m_containerNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i("AddFavoritesManually", "The conf code passed to number selection is: " + m_conferenceCode);

                Intent newIntent = new Intent(AddFavoritesManuallyActivity.this,
                        DialInNumbersSelectionActivity.class);
                newIntent.putExtra("com.rendavo.android.mobileassistant.confcode", m_conferenceCode);
                newIntent.putExtra("com.rendavo.android.mobileassistant.verificationsource", VerificationSource.JoinMeeting.ordinal());
                startActivityForResult(newIntent, REQUEST_NUMBER);
            }
        });

        m_containerConfCode = (RelativeLayout) this
                .findViewById(R.id.addfavorite_confcode_button_and_arrow);
        // The code editor is seeded with the label's CharSequence, which may be cropped, rather
        // than with m_conferenceCode. Its answer arrives under REQUEST_CONFERENCE_CODE.
        m_containerConfCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newIntent = new Intent(AddFavoritesManuallyActivity.this,
                        ConferenceCodeEntryActivity.class);
                newIntent.putExtra("com.rendavo.android.mobileassistant.confcode",
                        m_tvConferenceCode.getText());
                startActivityForResult(newIntent, REQUEST_CONFERENCE_CODE);
            }
        });

        m_containerNotes = (RelativeLayout) this
                .findViewById(R.id.addfavorite_notes_button_and_arrow);
        // The notes editor receives the full m_notes string, while the label shows only a cropped
        // copy.
        m_containerNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newIntent = new Intent(AddFavoritesManuallyActivity.this,
                        NotesEntryActivity.class);
                newIntent.putExtra("com.rendavo.android.mobileassistant.notes",
                        m_notes);
                startActivityForResult(newIntent, REQUEST_NOTES);
            }
        });

        // The number label is looked up inside its container, so hiding the container also hides
        // the label.
        this.m_tvNumber = (TextView) m_containerNumber
                .findViewById(R.id.label_right);
        this.m_tvConferenceCode = (TextView) findViewById(R.id.label_right_conf_code);
        this.m_tvNotes = (TextView) findViewById(R.id.label_right_notes);
        this.m_edFirstName = (EditText) findViewById(R.id.edit_favorite_firstname);

        // Attached before onResume runs handleIntent, so prefilled names flow into m_name as well.
        m_edFirstName.addTextChangedListener(m_firstNameWatcher);

        this.m_edLastName = (EditText) findViewById(R.id.edit_favorite_lastname);
        m_edLastName.addTextChangedListener(m_lastNameWatcher);

        this.m_btDelete = (Button) findViewById(R.id.delete_favorite);
        this.m_btDelete.setOnClickListener(this.m_onDeleteListener);

        m_tvTitle = (TextView) findViewById(R.id.action_bar_title);
        // Default title; handleIntent overwrites it when the Intent carries TITLE_INTENT_EXTRA.
        m_tvTitle.setText(R.string.AddFavorite);

    }

    /**
     * Opens account verification for the saved profile, passing its ID and the current
     * verification source ordinal, then closes this screen. CLEAR_TOP removes activities above an
     * existing instance of the target from the back stack.
     */
    protected void goToAccountVerificationScrren(ConferenceProfile newProfile) {
        Intent verificationIntent = new Intent(this,
                AccountVerificationActivity.class);
        verificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        verificationIntent.putExtra(
                "com.rendavo.android.mobileassistant.profileid",
                newProfile.getID());

        verificationIntent.putExtra(
                "com.rendavo.android.mobileassistant.verificationsource",
                m_verSource.ordinal());

        startActivity(verificationIntent);
        AddFavoritesManuallyActivity.this.finish();
    }

    /**
     * Returns to the tabs screen with flags asking it to open the info page of the favorite with
     * the given first and last name, then closes this screen.
     */
    private void goToFavoriteInfoScreen(String saveName, String saveLastName) {
        Intent newIntent = new Intent(AddFavoritesManuallyActivity.this,
                TabsActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra(
                "com.rendavo.android.mobileassistant.goto_favoriteinfo", true);
        newIntent.putExtra("FIRST_NAME", saveName);
        newIntent.putExtra("LAST_NAME", saveLastName);
        newIntent.putExtra("GOTO_INFO", true);
        startActivity(newIntent);
        finish();
    }

    /**
     * Returns to the tabs screen with the favorites flag set. CLEAR_TOP drops any activities
     * stacked above it, and this screen finishes.
     */
    private void goToFavoritesScreen() {
        Intent newIntent = new Intent(AddFavoritesManuallyActivity.this,
                TabsActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra(
                "com.rendavo.android.mobileassistant.goto_favorites",
                true);
        startActivity(newIntent);
        finish();
    }

    /**
     * Same as goToFavoritesScreen but sets the history flag instead.
     */
    protected void goToHistoryScreen() {
        Intent intent = new Intent(this, TabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(
                "com.rendavo.android.mobileassistant.goto_history", true);
        startActivity(intent);
        finish();
    }

    /**
     * Tints the tile drawable with the brand color. With a solid filter color, DST_ATOP keeps the
     * tile's own pixels where the tile is opaque and shows the brand color through its transparent
     * areas. The result becomes the background of the add_favorite layout.
     */
    public void switchBackground() {
        Resources res = getResources();
        int backgroundColor = BrandManager.getInstance().getBackgroundColor();

        Drawable drawable = res.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout favoritesHeaderLayout = (RelativeLayout) findViewById(R.id.add_favorite);
        drawable.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
        favoritesHeaderLayout.setBackground(drawable);
    }

    /**
     * Android calls this before onResume, so m_fromResult is set first to stop onResume from
     * reloading the Intent over the value just returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.m_fromResult = true;
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_NUMBER) {
            if (resultCode == Activity.RESULT_OK) {
                // A returned number is split at its first space unless it starts with "(". For
                // example, "+44 20 7946" gives country "+44" and number " 20 7946", with the
                // leading space kept. A number with no space, or one starting with "(", keeps the
                // whole text, and the country code stays a single space.
                String number = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber");

                if (number != null) {

                    String countrycode = " ";

                    if (number.contains(" ") && !number.startsWith("(")) {

                        countrycode = number.substring(0, number.indexOf(" ", 0));
                        number = number.substring(number.indexOf(" ", 0));

                    }

                    m_dialInNumber.setNumber(number);
                    m_dialInNumber.setCountryCode(countrycode);

                    String dialInNumberLabel = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumberlabel");

                    if (dialInNumberLabel != null) {

                        m_dialInNumber.setLabel(dialInNumberLabel);
                        Log.i("AddFavoritesManually", "The dialin label is: " + dialInNumberLabel);

                    }

                    Log.i("AddFavoritesManually", "The dialin number is: " + m_dialInNumber.getNumber());
                    Log.i("AddFavoritesManually", "The dialin country code is: " + m_dialInNumber.getCountryCode());

                    // The number is also stored on m_profile. Done builds its new profile from
                    // m_dialInNumber, so both refer to the same Phone.
                    m_profile.setDialInNumber(m_dialInNumber);

                    this.updateDialInNumberView();
                }
            }else if (resultCode == REQUEST_CONFERENCE_CODE) {

                this.showCedentialsError();

                Log.i("AddFavoritesManually", "We didnt get a dialin");

            }

        }

        // A cancelled code screen that still returns a code updates m_conferenceCode without
        // changing the label or starting validation. An OK result strips all whitespace, so "123
        // 456" becomes "123456", shows a cropped copy and validates when online. Any other result,
        // or OK with no data, reverts to m_oldCode.
        if (requestCode == REQUEST_CONFERENCE_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {

                    if (data.getStringExtra("com.rendavo.android.mobileassistant.confcode") != null) {

                        m_conferenceCode = data.getStringExtra("com.rendavo.android.mobileassistant.confcode").replaceAll("\\s", "");

                    }

                }
            } else {
                if (resultCode == Activity.RESULT_OK && data != null) {

                    String confCode = data.getStringExtra("com.rendavo.android.mobileassistant.confcode");

                    if (confCode != null) {
                        confCode = confCode.replaceAll("\\s", "");
                        m_conferenceCode = confCode;
                        String displayCode = UtilityManager.getInstance()
                                .cropRightUIString(confCode);

                        m_tvConferenceCode.setText(displayCode);

                        boolean online = CommunicationManager
                                .getInstance().isOnline(this);
                        Logger.defaultLogger.log("mm.*.debug",
                                "isOnline = " + online);

                        // Verification runs on a child screen whose answer comes back under
                        // REQUEST_VERIFICATION.
                        if (online) {
                            // check here if the code is valid
                            validateParticipant(m_conferenceCode);
                        } else {
                            showServerError();
                        }
                    }
                } else {
                    m_conferenceCode = m_oldCode;
                }
            }

        }

        // Notes are stored in full; only the label is cropped for display.
        if (requestCode == REQUEST_NOTES) {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {

                    String notes = data.getStringExtra("com.rendavo.android.mobileassistant.notes");

                    if (notes != null) {
                        m_notes = notes;
                        String displayNotes = UtilityManager.getInstance()
                                .cropRightUIString(notes);

                        m_tvNotes.setText(displayNotes);
                    }
                }
            }
        }

        // The result code defaults to -1 when the extra is missing, so the server-error branch
        // runs. A value of 0 counts as success and, when online and no dial-in is known, starts
        // the download screen. A value of 9 restores the old code text on the label and shows the
        // not-verified dialog. Any other value shows the server error. A result that is not OK, or
        // has no data, reverts m_conferenceCode to m_oldCode.
        if (requestCode == REQUEST_VERIFICATION) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                long retCode = 0;
                retCode = data.getLongExtra("validation.resultCode", -1);
                if (retCode == 0) {
                    boolean online = CommunicationManager
                            .getInstance().isOnline(this);

                    if (online && m_shouldDownloadDialIns) {
                        downloadDialInNumbers(m_conferenceCode);

                    }

                } else {

                    if (retCode == 9) {
                        ConferenceProfileManager mgr = ConferenceProfileManager
                                .getInstance();
                        if (m_oldCode != null) {
                            m_tvConferenceCode.setText(m_oldCode);
                        }

                        showNoValidationError();

                    } else {
                        showServerError();
                    }
                }
            } else {
                m_conferenceCode = m_oldCode;
            }

        }
    }

    /**
     * Uses REQUEST_NUMBER, so the downloaded number is parsed and shown by the same branch as a
     * manually picked one.
     */
    private void downloadDialInNumbers(String confCode) {
        Intent newIntent = new Intent(this,
                DialInNumberDownloadActivity.class);
        newIntent.putExtra("com.rendavo.android.mobileassistant.confcode", confCode);
        startActivityForResult(newIntent, REQUEST_NUMBER);
    }

    /**
     * Starts account verification with the FavoriteAccount source ordinal. The code is passed
     * under the "congerence_code" extra key exactly as spelled.
     */
    private void validateParticipant(String confCode) {
        Intent newIntent = new Intent(this, AccountVerificationActivity.class);
        newIntent.putExtra(
                "com.rendavo.android.mobileassistant.verificationsource",
                VerificationSource.FavoriteAccount.ordinal());
        newIntent.putExtra("com.rendavo.android.mobileassistant.congerence_code",
                confCode);
        startActivityForResult(newIntent, REQUEST_VERIFICATION);
    }

    /**
     * A non-empty number shows the row with "+", the country code stripped of any "+", a space and
     * the number, all cropped. For example, country "+44" and number "20 7946" display as "+44 20
     * 7946". An empty number hides the row and flags a download after the next successful
     * verification.
     */
    private void updateDialInNumberView() {

        if (m_dialInNumber.getNumber().length() > 0) {
            m_containerNumber.setVisibility(View.VISIBLE);

            String displayNumber = "";

            if (m_dialInNumber.getCountryCode() != null && m_dialInNumber.getCountryCode().length() > 0) {

                String dialInNumber = "+" + m_dialInNumber.getCountryCode().replace("+","") + " "
                        + m_dialInNumber.getNumber();

                displayNumber = UtilityManager.getInstance()
                        .cropRightUIString(dialInNumber);
            }else {

                displayNumber = UtilityManager.getInstance()
                        .cropRightUIString(m_dialInNumber.getNumber());
            }

            Log.i("AddFavoritesManually", "The displayed dialin number is: " + displayNumber);





            m_tvNumber.setText(displayNumber);
        } else {
            m_containerNumber.setVisibility(View.GONE);
            m_shouldDownloadDialIns = true;
        }

    }

    /**
     * Loads the form from the Intent on every resume until the first child result; after that the
     * in-memory fields win.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!this.m_fromResult)
            handleIntent();

    }

    /**
     * Sets up one of three modes from the Intent: edit an existing profile (profile id above 0),
     * add from a history entry (history id above 0), or add a blank favorite. It also applies the
     * title extra and the verification source.
     */
    private void handleIntent() {
        Intent intent = this.getIntent();
        long profileID = intent.getLongExtra(
                "com.rendavo.android.mobileassistant.profileid", -1);
        m_oldCode = intent.getStringExtra("confCode");

        // Edit mode. Each field is filled from the cached profile only while it is still empty, so
        // a repeat call does not overwrite text the user has typed. Names are cropped to 20
        // characters for display.
        if (profileID > 0) {

            // means the intent is to edit an existing profile
            this.m_btDelete.setVisibility(View.VISIBLE);
            m_shouldAdd = false;
            m_fromHistory = false;
            ConferenceProfileManager mgr = ConferenceProfileManager
                    .getInstance();

            // The cache lookup can return null. In that case the fields stay empty, and m_profile
            // stays null for the Done and delete paths.
            m_profile = mgr.getProfileByIdFromCache(profileID);

            // update UI
            if (m_profile != null) {
                if (m_edFirstName.getText().toString().length() == 0) {
                    String firstName = UtilityManager
                            .getInstance()
                            .cropRightUIString(m_profile.getName().getFirstName(),
                                    20);
                    m_edFirstName.setText(firstName);
                }
                if (m_edLastName.getText().toString().length() == 0) {
                    String lastName = UtilityManager
                            .getInstance()
                            .cropRightUIString(m_profile.getName().getLastName(),
                                    20);
                    m_edLastName.setText(lastName);

                }
                if (m_tvConferenceCode.getText().toString().length() == 0) {
                    String confCode = UtilityManager.getInstance()
                            .cropRightUIString(m_profile.getConferenceCode());

                    m_tvConferenceCode.setText(confCode);
                    // The field keeps the full code while the label gets the cropped version.
                    m_conferenceCode = new String(m_profile.getConferenceCode());
                }
                if (m_tvNumber.getText().toString().length() == 0) {
                    m_dialInNumber = new Phone(m_profile.getDialInNumber());
                    updateDialInNumberView();
                }
                if (m_tvNotes.getText().toString().length() == 0) {
                    String notesText = UtilityManager.getInstance()
                            .cropRightUIString(m_profile.getNotes());

                    m_tvNotes.setText(notesText);
                    m_notes = new String(m_profile.getNotes());

                }
            }

        } else {
            // this is to add new profile
            m_btDelete.setVisibility(View.GONE);
            m_shouldAdd = true;
            m_fromHistory = false;

            // check if there is a history id
            long historyID = intent.getLongExtra(
                    "com.rendavo.android.mobileassistant.historyid", -1);
            // History mode copies the code, dial-in number and notes from the history's profile,
            // but not the names, which the user types. When the stored number is empty, the
            // Intent's dial-in extras are used instead, and the history profile is updated only
            // when a label extra is also present.
            if (historyID > 0) {
                m_fromHistory = true;

                // get history
                ConferenceProfileManager mgr = ConferenceProfileManager
                        .getInstance();
                ConferenceHistory history = mgr.getHistoryById(historyID);

                if (history != null) {
                    ConferenceProfile profile = history.getProfile();
                    String confCode = UtilityManager.getInstance()
                            .cropRightUIString(profile.getConferenceCode());

                    this.m_tvConferenceCode.setText(confCode);
                    m_conferenceCode = new String(profile.getConferenceCode());
                    m_dialInNumber = new Phone(profile.getDialInNumber());

                    if (m_dialInNumber.getNumber().length() == 0) {
                        String dialIn = intent
                                .getStringExtra("com.rendavo.android.mobileassistant.dialinnumber");
                        if (dialIn != null) {

                            m_dialInNumber.setNumber(dialIn);

                            String dialInLabel = intent
                                    .getStringExtra("com.rendavo.android.mobileassistant.dialinnumberlabel");
                            if (dialInLabel != null) {
                                m_dialInNumber.setLabel(dialInLabel);
                                profile.setDialInNumber(m_dialInNumber);
                            }

                        }
                    }
                    // Runs after any fallback number is applied, so an empty result hides the row
                    // and sets m_shouldDownloadDialIns.
                    this.updateDialInNumberView();
                    String notesText = UtilityManager.getInstance()
                            .cropRightUIString(profile.getNotes());

                    m_tvNotes.setText(notesText);
                    m_notes = new String(profile.getNotes());
                }

                m_isAddFavoriteFromHistory = intent
                        .getBooleanExtra(
                                "com.rendavo.android.mobileassistant.add_favorite_from_history_extra",
                                false);

            } else {
                // we know is not from history, and there is not profile. So we
                // have to
                // obtain the dialin numbers

                m_containerNumber.setVisibility(View.GONE);
                // With neither a profile nor a history entry there is no number to show, so the
                // row is hidden until verification triggers a download.
                m_shouldDownloadDialIns = true;
            }

        }

        // Any title extra puts the form in edit mode, which lets Done skip the validation-response
        // check whatever mode was chosen above.
        String titleExtra = intent
                .getStringExtra(AddFavoritesManuallyActivity.TITLE_INTENT_EXTRA);
        if (titleExtra != null) {
            m_tvTitle.setText(titleExtra);
            m_isEditing = true;
        } else {
            m_tvTitle.setText(R.string.AddFavorite);
            m_isEditing = false;
        }

        int verSource = intent
                .getIntExtra(
                        "com.rendavo.android.mobileassistant.verificationsource",
                        -1);

        // The ordinal is bounds-checked. For example, -1 (extra missing) or a value past the
        // enum's length leaves m_verSource unchanged.
        if (verSource >= 0 && verSource < VerificationSource.values().length)
            m_verSource = VerificationSource.values()[verSource];
    }

    /**
     * Non-cancelable dialog whose only button closes this screen and brings the tabs screen to the
     * top with CLEAR_TOP.
     */
    public void showServerError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ErrorConferenceCodeNotVerified);
        builder.setMessage(getString(R.string.dialinErrorServer));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.BTNok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                        Intent newIntent = new Intent(AddFavoritesManuallyActivity.this, TabsActivity.class);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(newIntent);
                    }
                });
        AlertDialog alert = builder.show();
    }

    /**
     * Dialog reporting that no dial-in number is available. Its single Cancel button just
     * dismisses it, leaving the form as it was.
     */
    public void showCedentialsError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.DialInNumberNotAvailable);
        builder.setMessage(getString(R.string.dialinError));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.BTNCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.show();
    }

    /**
     * Non-cancelable dialog. Retry reopens the code editor, seeded with m_oldCode when known, and
     * its answer goes back through the REQUEST_CONFERENCE_CODE branch. Cancel always ends on the
     * favorites tab.
     */
    public void showNoValidationError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ErrorConferenceCodeNotVerified);
        builder.setMessage(R.string.ErrorAccountNotVerified);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.BTNretry),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent newIntent = new Intent(AddFavoritesManuallyActivity.this,
                                ConferenceCodeEntryActivity.class);
                        if (m_oldCode != null) {
                            newIntent.putExtra(
                                    "com.rendavo.android.mobileassistant.confcode",
                                    m_oldCode);
                        }
                        startActivityForResult(newIntent, REQUEST_CONFERENCE_CODE);

                    }
                });

        builder.setNegativeButton(getString(R.string.BTNCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ConferenceProfileManager mgr = ConferenceProfileManager
                                .getInstance();
                        long profileID = getIntent()
                                .getLongExtra(
                                        "com.rendavo.android.mobileassistant.profileid",
                                        -1);

                        // Any profile id of 0 or more reloads the profile from the cache. If its
                        // code differs from m_oldCode, the old code is restored on the profile,
                        // the label and m_conferenceCode before leaving.
                        if (profileID > -1) {
                            m_profile = mgr.getProfileByIdFromCache(profileID);
                            if (m_oldCode != null && m_profile != null) {
                                if (!m_oldCode.equals(m_profile
                                        .getConferenceCode())) {
                                    m_profile.setConferenceCode(m_oldCode);
                                    m_tvConferenceCode.setText(m_oldCode);
                                    m_conferenceCode = m_oldCode;
                                }
                            }

                        }
                        goToFavoritesScreen();

                    }
                });

        builder.show();
    }

}
