/*
 * Shows the app password settings screen, with switches for password protection, password expiry
 * and fingerprint unlock. Each time the activity resumes or gets a new intent, handleIntent
 * reloads the switch states from PassProtectionManager and the stored fingerprint flag. Turning a
 * switch on or off opens PasswordEntryActivity with an integer extra. Only successful entry from
 * the protection switch comes back through onActivityResult, which on API 23+ offers fingerprint
 * unlock. Accepting that offer generates an authentication-bound AES key in the Android Keystore
 * and hands its cipher to FingerprintAuthenticationDialogFragment in ADD mode.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Holds view handles found in onCreate, keystore objects that exist only after fingerprint setup,
 * and two flags that steer the prompt and fingerprint flows.
 */
public class PassProtectionActivity
        extends PassProtectedActivity {
    private final String TAG = "PASSWORD ACTIVITY";
    private Switch m_cbPassProtection;
    private Switch m_cbPassExpiration;
    private TextView m_tvPassExpirationTip;
    private RelativeLayout m_rlPassExpiration;
    private RelativeLayout m_rlPassProtectionLayout;
    private TextView m_tvPassFingerprintTip;
    private RelativeLayout m_rlFingerprintLayout;

    /**
     * These three stay null until setupFingerprintStore runs, and each run replaces them; mCipher
     * is the one handed to the fingerprint fragment.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Cipher mCipher;
    private Switch m_cbFingerprint;
    /**
     * createKey generates the key under this alias and setupFingerprintStore reads it back by the
     * same alias, so the two must stay equal.
     */
    private static final String KEY_NAME = "MyAndroidKey";

    /**
     * Request code for the password entry started by the protection switch; onActivityResult acts
     * only when it comes back with result code PASSWORD_OK.
     */
    private static final int PASSWORD_REQUEST = 0;
    private static final int PASSWORD_OK = 66;
    /**
     * Request code for the USE_FINGERPRINT permission request, matched again in
     * onRequestPermissionsResult.
     */
    private final int FINGERPRINT_PERMISSION = 1;
    private static final String DIALOG_FRAGMENT_TAG = "myFingerprintFragment";

    /**
     * no disable dialog
     */
    public final static int DIALOG_NO_DISABLE = 0;

    /**
     * True while the screen was opened with the fromprompt extra; it adds from_home_screen to the
     * password launch and makes the activity finish once the password and fingerprint steps end.
     * onNewIntent clears it.
     */
    private boolean m_fromPrompt = false;
    /**
     * Stays false until determineFingerprintState has loaded the fingerprint switch from
     * preferences, so that loading, e.g. setChecked(true) from a stored true, does not start
     * fingerprint enrollment.
     */
    private boolean m_fromUser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pass_protection);

        // Set background
        switchBackground();


        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        getSupportActionBar().hide();


        // These switches use click listeners, not checked-change listeners, so the programmatic
        // setChecked calls in handleIntent and the dialog never start password entry.
        m_cbPassProtection = (Switch) findViewById(R.id.pass_protection_checkbox);
        m_cbPassProtection.setOnClickListener(m_passProtectionClickListener);
        m_cbPassExpiration = (Switch) findViewById(R.id.pass_expiration_checkbox);
        m_cbPassExpiration.setOnClickListener(m_passExpirationClickListener);
        m_rlPassExpiration = (RelativeLayout) findViewById(R.id.pass_expiration_layout);

        m_rlPassProtectionLayout = (RelativeLayout) findViewById(R.id.pin_protection_layout);
        // Tapping anywhere on the row forwards to the switch, which toggles and then runs
        // m_passProtectionClickListener.
        m_rlPassProtectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_cbPassProtection.performClick();
            }
        });

        m_tvPassExpirationTip = (TextView) findViewById(R.id.label_pass_expiration_tip);
        m_tvPassFingerprintTip = (TextView) findViewById(R.id.label_pass_fingerprint_tip);
        m_rlFingerprintLayout = (RelativeLayout) findViewById(R.id.fingerprint_container_layout);
        m_cbFingerprint = (Switch) findViewById(R.id.fingerprint_checkbox);

        // A checked-change listener also fires on programmatic changes, so any uncheck stores
        // false, including the one from needsFingerprints. Checking stores nothing here; it only
        // starts the enrollment flow when m_fromUser is set.
        m_cbFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    SharedPreferences sharedPref = AppClass.getContext()
                            .getSharedPreferences(
                                    "com.rendavo.android.mobileassistant.fingerprint.password",
                                    Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("USES_FINGERPRINT", false);
                    editor.apply();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (m_fromUser) {
                            Logger.defaultLogger.log(TAG, "Attempting to enable fingerprint app password");
                            showFingerprintFragmentWithHardwareChecks();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, e.g. after PasswordEntryActivity closes, so the
        // switches show the settings as stored at that moment.
        handleIntent();
        switchBackground();
    }

    /**
     * Method to set the background of the current screen based on the brand's background color
     */
    public void switchBackground() {
        Resources res = getResources();
        // DST_ATOP keeps the tile's own pixels where it is opaque and fills its transparent areas
        // with the brand color, assuming that color is opaque.
        int BackgroundColour = BrandManager.getInstance().getBackgroundColor();
        Drawable backgroundToSwitch =
                res.getDrawable(R.drawable.homescreen_tile);
        LinearLayout passProtectionBackground =
                (LinearLayout) findViewById(R.id.pass_protection_screen);
        backgroundToSwitch.setColorFilter(
                BackgroundColour,
                PorterDuff.Mode.DST_ATOP);
        passProtectionBackground.setBackground(backgroundToSwitch);
    }

    /**
     * Updates the switches from the current settings and handles the intent, called from
     * {@link #onResume()} and {@link #onNewIntent(Intent)}
     */
    public void handleIntent() {

        boolean passProtected = PassProtectionManager.getInstance().passIsEnabled();
        boolean passExpires = PassProtectionManager.getInstance().passExpires();

        // setChecked only mirrors the stored state. No click listener fires, so this starts no
        // password entry.
        m_cbPassProtection.setChecked(passProtected);
        m_cbPassExpiration.setChecked(passExpires);

        // The expiry row and the fingerprint row appear only while protection is on. Turning
        // protection off hides them without changing their stored values.
        if (passProtected) {
            m_rlPassExpiration.setVisibility(View.VISIBLE);
            m_tvPassExpirationTip.setVisibility(View.VISIBLE);
            determineFingerprintState();
        } else {
            m_rlPassExpiration.setVisibility(View.GONE);
            m_tvPassExpirationTip.setVisibility(View.GONE);
            hideFingerprintCheckbox();
        }

        // Acts as if the user had turned protection on: the switch is checked first, because the
        // listener reads isChecked, and then the listener starts password entry for a result.
        if (getIntent().getBooleanExtra("com.rendavo.android.mobileassistant.fromprompt", false)) {
            m_fromPrompt = true;
            // Removed once handled, so a later onResume does not start password entry again.
            getIntent().removeExtra("com.rendavo.android.mobileassistant.fromprompt");
            m_cbPassProtection.setChecked(true);
            m_passProtectionClickListener.onClick(m_cbPassProtection);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent must return the new intent so that handleIntent sees its extras. Clearing
        // m_fromPrompt keeps an earlier prompt from carrying over, and the extra sets it again if
        // it is present.
        setIntent(intent);
        m_fromPrompt = false;
        handleIntent();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the protection switch's start uses startActivityForResult. Disabling and expiry
        // changes use startActivity, so they never reach this branch.
        if (requestCode == PASSWORD_REQUEST && resultCode == PASSWORD_OK) {
            RendavoAccount activeAccount = AccountManager.getInstance().getActiveAccount();
            // Read after password entry has closed, so the log records the protection state as it
            // stands then.
            Boolean passwordEnabled = PassProtectionManager.getInstance().passIsEnabled();
            // With no active account, a fixed "participant only" id, "-1" as the required value
            // and zero accounts are logged instead.
            if (activeAccount != null) {
                int numberOfAccounts = AccountManager.getInstance().getAccounts().size();
                LoggerUtils.logPasswordUsage(activeAccount.getConferenceID(),
                                             "app password changed",
                                             String.valueOf(activeAccount.getPasswordRequired()),
                                             passwordEnabled,
                                             numberOfAccounts);
            } else {
                LoggerUtils.logPasswordUsage("\"participant only\"",
                                             "app password changed", "-1",
                                             passwordEnabled, 0);
            }
            // With m_fromPrompt set, the activity finishes here below API 23, otherwise once the
            // fingerprint dialog is answered or when no sensor is present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ the fingerprint offer comes next, and it is that step that finishes
                // the activity when m_fromPrompt is set.
                showFingerprintDialog();
            } else if (m_fromPrompt) {
                //Return to previous activity if this screen was triggered via prompt
                finish();
            }
        }
    }

    /**
     * create dialog of kind int
     *
     * @param kind the dialog to create
     */
    @Override
    protected AlertDialog onCreateDialog(int kind) {
        // Called directly by the protection listener rather than through showDialog, so it shows
        // the dialog itself. Any other kind returns null and shows nothing.
        AlertDialog dialog = null;
        android.app.AlertDialog.Builder builder;
        switch (kind) {
            case DIALOG_NO_DISABLE:
                builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage("Your account administrator does not permit you to change this setting.");
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // Undoes the user's toggle-off. Because the switch has only a click
                        // listener, this starts no password entry.
                        m_cbPassProtection.setChecked(true);
                        dialog.cancel();
                    }
                });

                dialog = builder.create();
                dialog.show();
                break;
        }
        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showFingerprintDialog() {
        final FingerprintManager mFingerprintManager = (FingerprintManager) AppClass.getContext()
                .getSystemService(Context.FINGERPRINT_SERVICE);
        // Without a sensor there is nothing to offer; a prompt-started screen just closes.
        if (mFingerprintManager.isHardwareDetected()) {

            // Without permission it requests it and returns without showing the offer.
            if (this.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                m_currentActivity.requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT},
                        FINGERPRINT_PERMISSION);
                return;
            }
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.use_fingerprint)
                    .setTitle(R.string.fingerprint_access)
                    .setIcon(R.drawable.ic_fp_40px);
            // The positive button carries the No answer and the negative button the Yes answer, so
            // the labels, not the button roles, decide what each does.
            builder.setPositiveButton(R.string.txtNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int id) {

                    SharedPreferences sharedPref = AppClass.getContext()
                            .getSharedPreferences(
                                    "com.rendavo.android.mobileassistant.fingerprint.password",
                                    Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("USES_FINGERPRINT", false);
                    editor.apply();
                    // Only the No answer finishes here. The Yes answer passes control to the
                    // fingerprint fragment.
                    if (m_fromPrompt) {
                        finish();
                    }
                }
            });
            builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int id) {
                    showFingerprintFragment(mFingerprintManager);
                }
            });
            android.app.AlertDialog dialog = builder.create();
            // Touching outside does not dismiss the offer, so a tap beside it cannot skip the
            // choice.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (m_fromPrompt) {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showFingerprintFragment(FingerprintManager mFingerprintManager) {
        // A fragment in ADD mode needs at least one enrolled finger, so without one the user is
        // offered security settings instead.
        if (!mFingerprintManager.hasEnrolledFingerprints()) {
            needsFingerprints();
        } else {
            // This must run before the CryptoObject is built, because it creates the key and
            // initializes mCipher. Any setup failure surfaces here as a RuntimeException.
            setupFingerprintStore();
            Logger.defaultLogger.log(TAG, "Fingerprint setup and showing fragment");
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();

            fragment.setActivity(m_currentActivity);
            fragment.setMode(FingerprintAuthenticationDialogFragment.FingerprintDialogModes.ADD);
            // The fragment gets the key-bound cipher, so the fingerprint authentication it runs is
            // tied to this key.
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
            fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
            fragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showFingerprintFragmentWithHardwareChecks() {
        final FingerprintManager mFingerprintManager = (FingerprintManager) AppClass.getContext()
                .getSystemService(Context.FINGERPRINT_SERVICE);
        if (mFingerprintManager.isHardwareDetected()) {
            if (this.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                m_currentActivity.requestPermissions(
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        FINGERPRINT_PERMISSION);
                return;
            }
            Logger.defaultLogger.log(TAG, "Passed hardware checks and showing the fingerprint fragment");
            showFingerprintFragment(mFingerprintManager);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case FINGERPRINT_PERMISSION:
                // grantResults is checked for length first because it is empty when the permission
                // request is interrupted.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setupFingerprintStore() {

        try {
            // Each lookup failure is wrapped in a RuntimeException, so a device without the
            // Android Keystore provider fails at the caller.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {

            // The transformation must match the key's spec in createKey, CBC with PKCS7 padding;
            // otherwise init rejects the key.
            mCipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            createKey();

            // A keystore must be loaded before getKey; the Android Keystore takes a null load
            // parameter.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, "password".toCharArray());
            // The key requires user authentication, so the cipher is passed on in a CryptoObject
            // for fingerprint authentication rather than used here.
            mCipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void createKey() {

        try {
            mKeyStore.load(null);
            // Generates a key under KEY_NAME that can both encrypt and decrypt with CBC and PKCS7
            // and can only be used after user authentication.
            mKeyGenerator.init(new
                                       KeyGenParameterSpec.Builder(KEY_NAME,
                                                                   KeyProperties.PURPOSE_ENCRYPT |
                                                                           KeyProperties.PURPOSE_DECRYPT)
                                       .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                       .setUserAuthenticationRequired(true)
                                       .setEncryptionPaddings(
                                               KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                       .build());
            mKeyGenerator.generateKey();
        } catch (Exception e) {
            // That exception comes from asking for authentication-bound keys when the device
            // cannot provide them, e.g. without a secure lock screen. The user is sent to security
            // settings, and setupFingerprintStore continues without a newly generated key.
            if (e instanceof java.security.InvalidAlgorithmParameterException) {
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void needsFingerprints() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(m_currentActivity);
        builder.setMessage(R.string.no_registered_fingerprints)
                .setTitle(R.string.fingerprint_access);
        builder.setPositiveButton(R.string.txtNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int id) {
                // This answer unchecks m_cbFingerprint, whose listener stores USES_FINGERPRINT
                // false.
                m_cbFingerprint.setChecked(false);
            }
        }).setIcon(R.drawable.ic_fp_40px);
        // Opens security settings so a finger can be enrolled. The fingerprint switch stays
        // checked, and nothing is stored.
        builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int id) {
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Determines whether or not the checkbox for fingerprint on pin protect is displayed.
     */
    public void determineFingerprintState() {
        // The fingerprint row is shown only on API 23+ with a sensor present; every other case
        // hides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) AppClass.getContext()
                    .getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager.isHardwareDetected()) {
                m_rlFingerprintLayout.setVisibility(View.VISIBLE);
                m_tvPassFingerprintTip.setVisibility(View.VISIBLE);
                SharedPreferences preferences = AppClass.getContext()
                        .getSharedPreferences(
                                "com.rendavo.android.mobileassistant.fingerprint.password",
                                MODE_PRIVATE);
                // A missing flag counts as false, so a first visit shows the switch off.
                Boolean usesFingerprint = preferences.getBoolean("USES_FINGERPRINT", false);
                if (usesFingerprint) {
                    m_cbFingerprint.setChecked(true);
                } else {
                    m_cbFingerprint.setChecked(false);
                }
                // Set only after the switch has been synced, so from now on a check of the switch
                // counts as the user's and starts enrollment.
                m_fromUser = true;
            } else {
                hideFingerprintCheckbox();
            }
        } else {
            hideFingerprintCheckbox();
        }
    }

    /**
     * Only the row and the tip are hidden; the switch state and the stored flag are left as they
     * are.
     */
    private void hideFingerprintCheckbox() {
        m_rlFingerprintLayout.setVisibility(View.GONE);
        m_tvPassFingerprintTip.setVisibility(View.GONE);
    }

    /**
     * Monitors "clicks" to the password protect checkbox to determine if and how to handle the
     * interaction.
     */
    private View.OnClickListener m_passProtectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // performClick has already toggled the switch, so this is the state the user just
            // chose.
            boolean checked = m_cbPassProtection.isChecked();
            // If the user is switching to checked
            if (checked) {
                // Extra value 0 is sent with startActivityForResult, and a PASSWORD_OK result
                // leads on to logging and the fingerprint offer.
                int requestCode = 0;
                Intent intent = new Intent(PassProtectionActivity.this,
                                           PasswordEntryActivity.class);
                intent.putExtra("com.rendavo.android.mobileassistant.password", requestCode);
                if (m_fromPrompt) {
                    intent.putExtra("from_home_screen", true);
                }
                startActivityForResult(intent, PASSWORD_REQUEST);
            } else {
                // The loop below sets participantOnly true when no account blocks disabling. For
                // example, required values [1, 2] with protection enabled: 1 sets it true, 2 shows
                // the dialog, resets it to false and breaks, so no entry starts. The same values
                // with protection off let it end true.
                boolean participantOnly = false;
                TreeSet<RendavoAccount> accounts =
                        AccountManager.getInstance().getAccounts();

                if (!accounts.isEmpty()) {
                    for (RendavoAccount account : accounts) {
                        long passwordRequired = account.getPasswordRequired();
                        Log.i("DEBUG", "the password setting for account " +
                                account.getConferenceID() + " is " + passwordRequired);
                        // A required value of 2 means the administrator does not allow disabling
                        if (passwordRequired == 2L &&
                                PassProtectionManager.getInstance().passIsEnabled()) {
                            PassProtectionActivity.this.onCreateDialog(DIALOG_NO_DISABLE);
                            participantOnly = false;
                            break;
                        } else {
                            participantOnly = true;
                            continue;
                        }
                    }
                    // Extra value 1 is sent with startActivity, so no result comes back and no
                    // fingerprint offer follows. The switch is corrected by handleIntent on the
                    // next resume.
                    if (participantOnly) {
                        int requestCode = 1;
                        Intent intent = new Intent(PassProtectionActivity.this,
                                                   PasswordEntryActivity.class);
                        intent.putExtra("com.rendavo.android.mobileassistant.password", requestCode);
                        startActivity(intent);
                    }
                } else {
                    // With no accounts at all, nothing can block disabling, so the same launch
                    // happens directly.
                    int requestCode = 1;
                    Intent intent = new Intent(PassProtectionActivity.this,
                                               PasswordEntryActivity.class);
                    intent.putExtra("com.rendavo.android.mobileassistant.password", requestCode);
                    startActivity(intent);
                }
            }
        }
    };


    /**
     * Monitors "clicks" to the password expiration checkbox to determine how to handle the
     * interaction.
     */
    private View.OnClickListener m_passExpirationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Extra value 2 is sent when the switch turns on and 3 when it turns off. The choice
            // is logged before the launch.
            boolean checked = m_cbPassExpiration.isChecked();
            Intent intent = new Intent(PassProtectionActivity.this,
                                       PasswordEntryActivity.class);

            // Case for if the user has opted to expire the app password
            if (checked) {
                int requestCode = 2;
                intent.putExtra("com.rendavo.android.mobileassistant.password",requestCode);

            } else { // Case for if the user has opted to not expire the app password
                int requestCode = 3;
                intent.putExtra("com.rendavo.android.mobileassistant.password",requestCode);

            }

            // Logged the same way as in onActivityResult: with no active account, a fixed
            // "participant only" id, "-1" and zero accounts.
            RendavoAccount activeAccount = AccountManager.getInstance().getActiveAccount();
            if ( activeAccount != null ) {
                int numberOfAccounts = AccountManager.getInstance().getAccounts().size();
                LoggerUtils.logPasswordUsage( activeAccount.getConferenceID(),
                        "app password expiration",
                        String.valueOf(activeAccount.getPasswordRequired()), checked,
                        numberOfAccounts);
            }
            else {
                LoggerUtils.logPasswordUsage( "\"participant only\"",
                        "app password expiration", "-1", checked, 0);
            }
            // No result is awaited. If entry is abandoned, the next onResume resets the switch
            // from passExpires.
            startActivity(intent);
        }
    };
}
