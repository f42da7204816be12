/*
 * Delayed check posted by PageLoadClient when a page starts loading. If the fragment's timeout
 * flag is still true when it runs, it blanks the fragment's static WebView, colors it and shows
 * the no-connection message.
 */
package com.rendavo.android.mobileassistant;

import android.view.View;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

class TimeoutRunnable implements Runnable {
    final PageLoadClient client;

    TimeoutRunnable(PageLoadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // onPageFinished sets this flag to false, which turns this run into a no-op.
        // onReceivedError sets it to true, so an error before the deadline also leads here.
        if (client.fragment.timeout) {
            Logger.defaultLogger.log(ScreenSlidePageFragment.INFO_TAGS, "onPageStarted --> timeout reached");

            ScreenSlidePageFragment.m_webView.loadUrl("about:blank");

            if (client.theColor != null) {
                int color = BrandManager.getInstance().getColorFromValue(client.theColor);
                ScreenSlidePageFragment.m_webView.setBackgroundColor(color);
            } else {
                int color = AppClass.getContext().getResources().getColor(R.color.default_background);
                ScreenSlidePageFragment.m_webView.setBackgroundColor(color);
            }

            client.fragment.m_text.setVisibility(View.VISIBLE);
            client.fragment.m_text.setText(client.fragment.getString(R.string.noDataConnection));
            // true here separates this path from onReceivedError, which passes false.
            client.fragment.onShareError(true);

        }
    }
}
