/*
 * WebView client for a fragment's shared page: it shows a progress bar while a page loads, injects
 * a viewport script and an optional background color once it finishes, and shows a no-connection
 * message on load errors. onPageStarted arms a TimeoutRunnable for 8 seconds. onPageFinished and
 * onReceivedError both write the fragment's shared timeout flag, and the runnable only acts if
 * that flag is still true when it fires. All UI state it touches (progress, text, handler) belongs
 * to the fragment.
 */
package com.rendavo.android.mobileassistant;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

class PageLoadClient extends WebViewClient {
    final ScreenSlidePageFragment fragment;
    /**
     * Color string for the page background. Null means no color script is sent, and the app's
     * default background color is used on error.
     */
    final String theColor;

    PageLoadClient(ScreenSlidePageFragment fragment, String theColor) {
        this.fragment = fragment;
        this.theColor = theColor;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        Logger.defaultLogger.log(ScreenSlidePageFragment.INFO_TAGS, "onPageStarted");

        fragment.m_progress.setVisibility(View.VISIBLE);//show progress bar until shared page loads
        fragment.m_text.setVisibility(View.GONE);

        // Delay is in milliseconds. A fresh runnable is posted on every page start, and each one
        // checks fragment.timeout at run time rather than being cancelled.
        fragment.m_handler.postDelayed(new TimeoutRunnable(this), 8000);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.defaultLogger.log(ScreenSlidePageFragment.INFO_TAGS, "onPageFinished");

        fragment.m_progress.setVisibility(View.GONE);

        //javascript to force viewport to fit entire screen on the device
        view.loadUrl("javascript:(function() { " +
                "var meta = document.createElement('meta');" +
                "meta.setAttribute('name', 'viewport');" +
                "meta.setAttribute('content', 'width=device-width, height=device-height, user-scalable=yes');" +
                "document.getElementsByTagName('head')[0].appendChild(meta);" +
                "})();");

        if (theColor != null) {
            //send javascript to set the webview background color to the requested color
            String escapedColor = theColor.replace("\\", "\\\\").replace("'", "\\'");
            view.loadUrl("javascript:(function() {" +
                    " dojo.query('body').style({" +
                    " backgroundColor:'" + escapedColor + "'});" +
                    "})();");
        }

        //delay post resume so that page has time to finish loading
        fragment.m_handler.postDelayed(fragment.m_postResumeRunnable, 2500);

        //for debugging - print screen size and content size
        Logger.defaultLogger.log(ScreenSlidePageFragment.DEBUG_TAGS, "onPageFinished ---> content height " + view.getContentHeight());
        Logger.defaultLogger.log(ScreenSlidePageFragment.DEBUG_TAGS, "onPageFinished ---> content width " + view.getMeasuredWidth());

        int screenWidth = AppClass.getInstance().getResources().getDisplayMetrics().widthPixels;

        Logger.defaultLogger.log(ScreenSlidePageFragment.DEBUG_TAGS, "onPageFinished ---> screen width " + screenWidth);

        // Clearing the flag turns any pending TimeoutRunnable from onPageStarted into a no-op.
        fragment.timeout = false;
    }  //end onPageFinished

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.defaultLogger.log(ScreenSlidePageFragment.INFO_TAGS, "onReceivedError ---> " + errorCode + " " + description);

        // The failed page is replaced with a blank one before the background is colored, so the
        // chosen color shows behind the error text.
        view.loadUrl("about:blank");
        if (theColor != null)
            view.setBackgroundColor(BrandManager.getInstance().getColorFromValue(theColor));
        else
            view.setBackgroundColor(AppClass.getContext().getResources().getColor(R.color.default_background));

        fragment.m_text.setVisibility(View.VISIBLE);
        fragment.m_progress.setVisibility(View.GONE);
        fragment.m_text.setText(fragment.getString(R.string.noDataConnection));
        // Marks the page as failed; a pending TimeoutRunnable will then also act when it fires.
        fragment.timeout = true;
        // Passes false here, while the timeout path passes true, so the fragment can tell an error
        // from a timeout.
        fragment.onShareError(false);
    }
}
