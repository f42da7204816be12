/*
 * Each page is made by newInstance with the participant id and share URL as arguments, and it
 * loads that URL on every resume. On resume it also publishes its WebView in the static m_webView,
 * checks Wi-Fi against the meeting's cellular setting, and gives a PageLoadClient the brand
 * background color if that color passes the hex check. The timeout flag is set before loading so
 * the timeout check can read it. onShareError hides the spinner and logs the failure with the
 * participant's getAthenaSid and getAthenaCid values. The two static helpers stack the toolbar,
 * share bar and share controls from the bottom up.
 */
package com.rendavo.android.mobileassistant;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

/**
 * One pager page showing another participant's share: the share viewer page loaded in a WebView.
 * Without Wi-Fi the page loads only once cellular data is allowed for the meeting.
 */
public class ScreenSlidePageFragment extends OptionsMenuFragment {

    private static final String className = ScreenSlidePageFragment.class.getSimpleName();
    static final String[] INFO_TAGS = { className, "mm.appshare.info", "mm.info" };
    static final String[] DEBUG_TAGS = { className, "mm.appshare.debug", "mm.debug" };
    private static final String PID_ARG = "com.rendavo.android.mobileassistant.participantid";
    private static final String URL_ARG = "com.rendavo.android.mobileassistant.shareurl";

    /**
     * The WebView of the page shown last.
     */
    static WebView m_webView;

    private WebView m_pageWebView;
    ProgressBar m_progress;
    TextView m_text;
    private Button m_allowCellular;
    final Handler m_handler = new Handler();
    /**
     * True while a load is pending; a TimeoutRunnable that finds it still set reports a timeout.
     */
    boolean timeout;
    /**
     * When posted, this runs setButtonHeight, and like anything queued on m_handler it is dropped
     * by onPause.
     */
    final Runnable m_postResumeRunnable = new Runnable() {
        @Override
        public void run() {
            setButtonHeight();
        }
    };

    static ScreenSlidePageFragment newInstance(String pid, String url) {
        ScreenSlidePageFragment page = new ScreenSlidePageFragment();
        page.getArguments().putString(PID_ARG, pid);
        page.getArguments().putString(URL_ARG, url);
        return page;
    }

    public String getPID() {
        return getArguments().getString(PID_ARG);
    }

    public String getUrl() {
        return getArguments().getString(URL_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_slide_page, container, false);
        m_pageWebView = (WebView) view.findViewById(R.id.share_webview);
        m_pageWebView.getSettings().setJavaScriptEnabled(true);
        m_progress = (ProgressBar) view.findViewById(R.id.progress);
        m_text = (TextView) view.findViewById(R.id.text);
        m_allowCellular = (Button) view.findViewById(R.id.button_allow_cellular);
        m_allowCellular.setOnClickListener(new CellularAllowClickListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static field points at the page that resumed last.
        m_webView = m_pageWebView;
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi lifts the cellular restriction, and missing Wi-Fi info (null) counts as not
        // connected.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!MeetingControl.getInstance().getConference().getIsCellularDataAllowed()
                && (wifi == null || !wifi.isConnected())) {
            m_text.setText(getString(R.string.cellularShareDisabledAlert));
            m_text.setVisibility(View.VISIBLE);
            m_allowCellular.setVisibility(View.VISIBLE);
            m_progress.setVisibility(View.GONE);
            // Nothing is loaded here: the page shows the notice and the allow button in place of
            // the spinner.
            return;
        }
        m_allowCellular.setVisibility(View.GONE);

        String color = null;
        ValidationManagerResponse validation = MeetingControl.getInstance().getActiveValidation();
        // A background color that fails the hex check leaves color null.
        if (validation != null && validation.getBackgroundColor() != null
                && BrandManager.getInstance().stringIsHexCode(validation.getBackgroundColor()))
            color = validation.getBackgroundColor();
        m_pageWebView.setWebViewClient(new PageLoadClient(this, color));
        // Set just before loading so a pending timeout check sees the load as still running.
        timeout = true;
        Logger.defaultLogger.log(INFO_TAGS, "loading share of {0}", getPID());
        m_pageWebView.loadUrl(getUrl());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null removes every callback and message, so no timeout check or placement runs on a
        // paused page.
        m_handler.removeCallbacksAndMessages(null);
    }

    /**
     * The share could not be shown: the page failed to load, or (timedOut) it did not finish in
     * time.
     */
    public void onShareError(boolean timedOut) {
        m_progress.setVisibility(View.GONE);
        ConferenceParticipant p = MeetingControl.getInstance().getParticipantManager().getParticipant(getPID());
        // The participant may have left, in which case null ids are logged.
        LoggerUtils.logAppshareError("AppshareViewError", p != null ? p.getAthenaSid() : null,
                p != null ? p.getAthenaCid() : null, null, null, null, timedOut ? "timeout" : "load error");
    }

    /**
     * Puts the meeting toolbar at the bottom of the screen, with the share bar above it.
     */
    public static void setToolbarHeight() {
        RelativeLayout toolbar = TabsMeetingControlActivity.getToolBar();
        // The parent's height is the bottom edge: for a 1200 px parent and a 150 px toolbar, the
        // toolbar goes to y = 1050.
        int bottom = ((View) toolbar.getParent()).getHeight();
        toolbar.setY(bottom - toolbar.getHeight());
        setButtonHeight();
    }

    /**
     * Puts the share bar right above the toolbar and the share controls above the bar.
     */
    public static void setButtonHeight() {
        RelativeLayout bar = ScreenSlidePagerFragment.getAppShareBar();
        // The bar is null until the pager has built its view.
        if (bar == null)
            return;
        // Continuing the example, a 100 px bar lands at 1050 - 100 = 950 and 80 px controls at
        // 870.
        float barY = TabsMeetingControlActivity.getToolBar().getY() - bar.getHeight();
        bar.setY(barY);
        RelativeLayout controls = ScreenSlidePagerFragment.getAppShareControls();
        controls.setY(barY - controls.getHeight());
    }
}
