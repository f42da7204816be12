package com.rendavo.android.mobileassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.tasks.FetchCertificateTask;
import com.rendavo.android.mobilemeet.BuildConfig;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutFragment extends TabsFragment {

    private static final String TAG = "MOBILEMEET_ABOUT_SCREEN";
    /**
     * Token in the version label's layout text that is replaced by the package versionName.
     */
    private final static String VERSION_PLACEHOLDER = "#APP_VERSION#";
    private final static String CURRENT_YEAR = "#current_year#";

    /**
     * Root of the inflated layout; switchBackground looks up its target inside it, so it must be
     * set before that call.
     */
    private View view;
    private TextView m_tvAboutRendavo;
    private TextView m_tvAboutTip;
    private TextView m_tvAboutExistence;
    private TextView m_tv_privacy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.about, container, false);

        // Runs only after inflation because switchBackground reads this.view; calling it earlier
        // would dereference a null view.
        switchBackground();

        String strName = AppClass.getContext().getPackageName();
        this.m_tvAboutRendavo = (TextView) view
                .findViewById(R.id.label_about_rendavo);
        // The first match wins, so a package name containing both words gets the mobilemeet text;
        // with neither word, the label keeps its layout text.
        if (strName.contains("mobilemeet")) {
            this.m_tvAboutRendavo.setText(getString(R.string.aboutRendavo));
        } else if (strName.contains("smartmeet")) {
            this.m_tvAboutRendavo.setText(R.string.aboutMeetingConnect);
        }

        this.m_tv_privacy = (TextView) view.findViewById(R.id.label_privacy_statement);
        m_tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        this.m_tvAboutTip = (TextView) view.findViewById(R.id.label_about_tip);
        // Inserts the full_name string into the aboutTip format string.
        this.m_tvAboutTip.setText(String.format(
                getString(R.string.aboutTip), getString(R.string.full_name)));

        this.m_tvAboutExistence = (TextView) view
                .findViewById(R.id.label_about_existence);

        String aboutCopyright = String.format(
                getString(R.string.rendaVoExistence),
                getString(R.string.company_name));
        // String.format leaves the year token untouched, so it is swapped afterwards; a manifest
        // timestamp in year N turns the token into "N".
        aboutCopyright = aboutCopyright.replace(CURRENT_YEAR, getLastUpdateYear());
        m_tvAboutExistence.setText(aboutCopyright);

        TextView version = (TextView) view
                .findViewById(R.id.label_about_version);
        // Stays empty if the lookup fails, so the placeholder is then replaced by nothing rather
        // than left visible.
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.defaultLogger.log("error", e,
                    "couldn't look up versionName", null);
        }
        // Rewrites the label's existing layout text instead of setting new text, keeping whatever
        // surrounds the placeholder.
        version.setText(version.getText().toString().replace(VERSION_PLACEHOLDER, versionName));

        final TextView selectTypeLabel = (TextView) view
                .findViewById(R.id.select_type);

        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppClass.getContext(),
                R.array.environment_array, R.layout.simple_spinner_dropdown_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        final Spinner spinnerHost = (Spinner) view.findViewById(R.id.spinnerHost);
        // Create an ArrayAdapter using the string array and a default spinner layout
        final ArrayAdapter<CharSequence> adapterHost = ArrayAdapter.createFromResource(AppClass.getContext(),
                R.array.host_array, R.layout.simple_spinner_dropdown_item);
        // Specify the layout to use when the list of choices appears
        adapterHost.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerHost.setAdapter(adapterHost);

        // use the Item Selected Listener to watch for changes to the spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner also reports its initial selection after layout, so the saving, code
                // reload and certificate fetch below can run just from opening the screen, not
                // only from a user choice.
                String item = parent.getItemAtPosition(position).toString();
                Logger.defaultLogger.log("mm.env.debug", "selected environment --> {0}", item);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("mm.environment", item);
                // commit writes synchronously, so the stored environment is in place before the
                // host lookup and the reload below read preferences.
                editor.commit();

                // The host spinner appears only for "dockerbat" and only when the environment
                // spinner itself is showing.
                if(item != null && item.equals("dockerbat") && spinner.getVisibility() == View.VISIBLE){
                    spinnerHost.setVisibility(View.VISIBLE);
                    String[] env = AppClass.getContext().getResources().getStringArray(R.array.host_array);
                    // Selects the stored host if it appears in host_array; a stored host missing
                    // from the array leaves the current host selection as it is.
                    for(int i=0; i<env.length; i++){
                        String s = env[i];

                        String host = sharedPreferences.getString("mm.docker.host", "https://3000090.docker.example/gcc/");
                        if(s.equals(host)){
                            spinnerHost.setSelection(adapterHost.getPosition(host));
                            Logger.defaultLogger.log("mm.host.debug", "initial load 2 docker host --> {0}", host);
                        }
                    }

                }else{
                    // Any other environment, or a hidden environment spinner, hides the host
                    // choice.
                    spinnerHost.setVisibility(View.GONE);
                }

                // clear the regEx last update and get the new codes
                editor.remove("regExLastUpdate");
                // Removing regExLastUpdate before loadUniqueCodes means no stored last-update
                // marker remains when codes are reloaded for the newly chosen environment.
                editor.commit();

                UtilityManager.getInstance().loadUniqueCodes();

                // Starts a certificate fetch for the chosen environment name.
                FetchCertificateTask certTask = new FetchCertificateTask(true, item);
                certTask.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
                // Rewrites the stored environment, or "mmbat" when none is saved, so the key
                // exists after this call either way.
                String item = sharedPreferences.getString("mm.environment", "mmbat");
                Logger.defaultLogger.log("mm.env.debug", "selected environment --> {0}", item);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("mm.environment", item);
                editor.commit();
            }
        });

        spinnerHost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves whichever host was picked; onCreateView later reads this key to restore
                // the selection.
                String item = parent.getItemAtPosition(position).toString();
                Logger.defaultLogger.log("mm.host.debug", "on item selected docker host --> {0}", item);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("mm.docker.host", item);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
                // Like the environment listener, rewrites the stored host or the default host so
                // the key is always present afterwards.
                String item = sharedPreferences.getString("mm.docker.host", "https://3000090.docker.example/gcc/");
                Logger.defaultLogger.log("mm.host.debug", "nothing selected docker host --> {0}", item);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("mm.docker.host", item);
                editor.commit();
            }
        });

        String environment;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());

        if (BuildConfig.USE_WEST_ID) {
            // Uses the saved environment, or "mmbat" when nothing has been saved yet.
            environment = sharedPreferences.getString("mm.environment", "mmbat");
        } else {
            environment = sharedPreferences.getString("mm.environment", "mmbat");
        }

        // An empty envName string hides the selectors for mobilemeet and smartmeet packages in the
        // chain below, unless an earlier branch matches first.
        String envName = AppClass.getContext().getString(R.string.envName);
        String host = sharedPreferences.getString("mm.docker.host", "https://3000090.docker.example/gcc/");
        Logger.defaultLogger.log("mm.host.debug", "initial load docker host --> {0}", host);

        Log.i("name", "name is --> " + strName);
        Log.i("name", "env is --> " + environment);
        Log.i("name", "env name is --> " + envName);
        // Branches are tested in order and the first match decides. For example, a package name
        // containing "mobilemeet" and "beta" hides all three views, while a mobilemeet "demo"
        // package shows them all.
        if (strName.contains("mobilemeet") && strName.contains("demo")){
            spinner.setVisibility(View.VISIBLE);
            selectTypeLabel.setVisibility(View.VISIBLE);
            spinnerHost.setVisibility(View.VISIBLE);
        }else if(strName.contains("mobilemeet") && strName.contains("beta")){
            spinner.setVisibility(View.GONE);
            selectTypeLabel.setVisibility(View.GONE);
            spinnerHost.setVisibility(View.GONE);
        }else if(strName.contains("mobilemeet") && envName.isEmpty()){
            spinner.setVisibility(View.GONE);
            selectTypeLabel.setVisibility(View.GONE);
            spinnerHost.setVisibility(View.GONE);
        }else if(strName.contains("smartmeet") && strName.contains("beta")){
            spinner.setVisibility(View.GONE);
            selectTypeLabel.setVisibility(View.GONE);
            spinnerHost.setVisibility(View.GONE);
        }else if(strName.contains("smartmeet") && envName.isEmpty()){
            spinner.setVisibility(View.GONE);
            selectTypeLabel.setVisibility(View.GONE);
            spinnerHost.setVisibility(View.GONE);
        }else if(environment != null && environment.equals("mmbat")){
            spinner.setVisibility(View.VISIBLE);
            selectTypeLabel.setVisibility(View.VISIBLE);
            spinnerHost.setVisibility(View.GONE);
        }else{
            spinner.setVisibility(View.VISIBLE);
            selectTypeLabel.setVisibility(View.VISIBLE);
            spinnerHost.setVisibility(View.GONE);
        }

        // Overrides the host visibility set above: even a demo build hides the host spinner unless
        // the stored environment is "dockerbat". For example, a demo build with "mmbat" stored
        // ends with the host spinner GONE.
        if(environment != null && environment.equals("dockerbat") && spinner.getVisibility() == View.VISIBLE){
            spinnerHost.setVisibility(View.VISIBLE);
        }else {
            spinnerHost.setVisibility(View.GONE);
        }

        // Preselects the stored environment only when it is one of environment_array's entries;
        // otherwise the adapter's default position stays selected.
        if(spinner.getVisibility() == View.VISIBLE) {
            String[] env = AppClass.getContext().getResources().getStringArray(R.array.environment_array);
            for (int i = 0; i < env.length; i++) {
                String s = env[i];
                if (s.equals(environment)) {
                    spinner.setSelection(adapter.getPosition(environment));
                }
            }
        }

        // Restores the stored host the same way, and only when the host spinner ended up visible.
        if(spinnerHost.getVisibility() == View.VISIBLE) {
            String[] env = AppClass.getContext().getResources().getStringArray(R.array.host_array);
            for (int i = 0; i < env.length; i++) {
                String s = env[i];
                if (s.equals(host)) {
                    spinnerHost.setSelection(adapterHost.getPosition(host));
                    Logger.defaultLogger.log("mm.host.debug", "initial load 2 docker host --> {0}", host);
                }
            }
        }

        return view;
    }

    /**
     * Tints the homescreen_tile drawable with the brand background colour using DST_ATOP and sets
     * it as the about_screen background. Requires this.view to be inflated already.
     */
    public void switchBackground() {
        Resources res = getResources();
        Drawable shape;
        LinearLayout ll;
        int color = BrandManager.getInstance().getBackgroundColor();
        shape = res.getDrawable(R.drawable.homescreen_tile);
        ll = (LinearLayout) view.findViewById(R.id.about_screen);
        shape.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        ll.setBackground(shape);
    }

    /**
     * Converts the build timestamp to its calendar year in the default time zone and returns it as
     * a plain decimal string.
     */
    private String getLastUpdateYear() {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getBuildDate(AppClass.getContext()));
        int appBuildYear = c.get(Calendar.YEAR);
        String appBuildYearStr = "" + appBuildYear;
        Log.d("MOBILEMEET_ABOUT_SCREEN", "appBuildYear = " + appBuildYearStr);

        return appBuildYearStr;
    }

    /**
     * Opens the installed package file at sourceDir as a zip and takes the modification time of
     * its META-INF/MANIFEST.MF entry. Any exception falls back to the current time, so the result
     * is never left at the initial 0.
     */
    private static long getBuildDate(Context context) {
        long buildDate = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            try {
                ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
                // A missing entry makes ze null; the resulting NullPointerException is caught
                // below and the current time is used instead.
                buildDate = ze.getTime();
            } finally {
                try {
                    // Closing in finally releases the file even when the entry lookup throws; a
                    // close failure is only logged and keeps the time already read.
                    zf.close();
                } catch (IOException closeError) {
                    Logger.defaultLogger.log(TAG, closeError.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.defaultLogger.log(TAG, e.getMessage());
            buildDate = GregorianCalendar.getInstance().getTimeInMillis();
        }

        return buildDate;
    }
}
