/*
 * Keeps the shares pager's surrounding UI in step with its pages, which sit in the owner's
 * arrayList and are indexed by the pager's current item. On each scroll state change it looks up
 * the participant behind the current page through MeetingControl's participant manager and puts a
 * shortened display name on the shares button. On selection it records the current item, moves the
 * dot indicator, shows the toolbar, and shows or hides the share controls and pause overlay by
 * page type. Leaving a playing share page for a page beside it calls pauseMyShareOtherTab. When
 * there is an active validation with a conference code, it also logs the page change.
 */
package com.rendavo.android.mobileassistant;

import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

/**
 * Page change listener for the shares pager: keeps the shares button's text,
 * the share controls and the pause overlay in line with the displayed page.
 */
class ScreenSlidePageChangeListener implements ViewPager.OnPageChangeListener {

    final ScreenSlidePagerFragment owner;

    ScreenSlidePageChangeListener(final ScreenSlidePagerFragment owner){
        this.owner = owner;
    }

    @Override
    public void onPageScrollStateChanged(int pageState)
    {
        // Runs on every scroll state change; the share controls and pause overlay are hidden
        // while a swipe is under way, and only onPageSelected shows them again.
        Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageScrollStateChanged --> " + pageState);

        //Get displayed page from arrayList of the pages.
        String stringedObjReference;

        try
        {
            // The cast assumes the current page is a ScreenSlidePageFragment. Any other page type
            // throws ClassCastException, which is caught below, so the shares button keeps its old
            // text.
            ScreenSlidePageFragment fragment =  (ScreenSlidePageFragment) owner.arrayList.get(ScreenSlidePagerFragment.mPager.getCurrentItem());
            ScreenSlidePageFragment.setButtonHeight();
            stringedObjReference = fragment.getPID();
            String name;

            // A null participant for this PID, or a null display name, throws here. That skips
            // both the button update and the mid-swipe hiding of the controls below.
            name = (MeetingControl.getInstance().getParticipantManager().getParticipant(stringedObjReference))
                            .getDisplayName().toString();

            String url = fragment.getUrl();

            Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageScrollStateChanged name is --> " + name);
            Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageScrollStateChanged URL is --> " + url);
            Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageScrollStateChanged mPager current item --> " + owner.arrayList.indexOf(fragment));

            // Longer names keep their first 12 characters and gain "...". A 20-character name
            // becomes 12 plus 3 characters, 15 in all, while names of 13 to 15 characters stay
            // whole.
            if (name.length() > 15)
            {
                name = name.substring(0, 12) + "...";
            }

            // Html.fromHtml parses the name as markup, so tags or entities inside a display name
            // are rendered rather than shown literally.
            owner.sharesButtonBlank.setText(Html.fromHtml(name));


            if (pageState != ViewPager.SCROLL_STATE_IDLE)
            {
                owner.controls.setVisibility(View.GONE);
                owner.mPauseOverlay.setVisibility(View.GONE);
            }

        }
        catch (Exception e)
        {
            // Failures are only logged and never reach the pager, so a bad page leaves the
            // previous button text and visibility in place.
            Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageScrollStateChanged exception --> " + e.getMessage());
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageSelected--> " + position);
        Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageSelected app shares size--> " + ScreenSlidePagerFragment.arrayList.size());
        Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageSelected app shares position mPager--> " + ScreenSlidePagerFragment.arrayList.get(ScreenSlidePagerFragment.mPager.getCurrentItem()));
        Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageSelected app shares position --> " + ScreenSlidePagerFragment.arrayList.get(position));

        // m_currentItem takes the pager's own current item, not the position argument, while the
        // dot indicator is driven by position.
        ScreenSlidePagerFragment.m_currentItem = ScreenSlidePagerFragment.mPager.getCurrentItem();
        ScreenSlidePagerFragment.selectDot(position);

        Configuration config = AppClass.getInstance().getResources().getConfiguration();
        final RelativeLayout toolbar = TabsMeetingControlActivity.getToolBar();
        final ActionBar actionBar = TabsMeetingControlActivity.getActionBars();

        // Both orientations show the toolbar; only portrait calls actionBar.show(), and each posts
        // its own rotate runnable.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            actionBar.show();
            toolbar.setVisibility(RelativeLayout.VISIBLE);
            owner.m_handler.post(TabsMeetingControlActivity.m_rotate);
        }
        else
        {
            toolbar.setVisibility(RelativeLayout.VISIBLE);
            owner.m_handler.post(TabsMeetingControlActivity.m_rotate2);
        }

        // This is an exact class comparison, so a subclass of ScreenSharePageFragment would take
        // the non-share branch.
        if(ScreenSlidePagerFragment.arrayList.get(ScreenSlidePagerFragment.mPager.getCurrentItem()).getClass().equals(ScreenSharePageFragment.class)){
            //share page: show controls, and the paused overlay only while the share is not playing
            ScreenSlidePagerFragment.controls.setVisibility(View.VISIBLE);
            if(((ScreenSharePageFragment) ScreenSlidePagerFragment.arrayList.get(ScreenSlidePagerFragment.mPager.getCurrentItem())).getShareStatusState()){
                ScreenSlidePagerFragment.mPauseOverlay.setVisibility(View.GONE);
            }else {
                ScreenSlidePagerFragment.mPauseOverlay.setVisibility(View.VISIBLE);
            }

        }else{
            ScreenSlidePagerFragment.controls.setVisibility(View.GONE);
            ScreenSlidePagerFragment.mPauseOverlay.setVisibility(View.GONE);
            //PAUSE MYSHARE HERE IF USER IS ON A DIFFERENT TAB
            String toast;
            // Pausing needs more than one page, a share index above zero, and a new position
            // directly beside that index. With m_shareIndex 2, selecting page 1 or 3 qualifies and
            // page 0 or 4 does not; a share at index 0 is never paused here.
            if(ScreenSlidePagerFragment.arrayList.size() > 1 && ScreenSlidePagerFragment.m_shareIndex > 0 && (ScreenSlidePagerFragment.m_shareIndex + 1 == position || ScreenSlidePagerFragment.m_shareIndex - 1 == position)){
                if(ScreenSlidePagerFragment.arrayList.get(ScreenSlidePagerFragment.m_shareIndex).getClass().equals(ScreenSharePageFragment.class)){
                    // The share is paused and the toast shown only when getShareStatusState is
                    // true, the same state that hides the pause overlay above.
                    if(((ScreenSharePageFragment) ScreenSlidePagerFragment.arrayList.get(ScreenSlidePagerFragment.m_shareIndex)).getShareStatusState()) {
                        ScreenSlidePagerFragment.pauseMyShareOtherTab();

                        toast = ScreenSlidePagerFragment.res.getString(R.string.your_share_paused);
                        Toast.makeText(AppClass.getContext(), toast, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // Without an active validation or a conference code, neither the button text nor the usage
        // log is touched here.
        final ValidationManagerResponse validationManagerResponse = MeetingControl.getInstance().getActiveValidation();
        if ( validationManagerResponse != null) {

            final String confCode = validationManagerResponse.getConfCode();

            // update the sharesButtonBlank text to reflect the current name of the shared fragment
            if (confCode != null) {

                try {
                    ScreenSlidePageFragment fragment =  (ScreenSlidePageFragment) ScreenSlidePagerFragment.arrayList.get(ScreenSlidePagerFragment.mPager.getCurrentItem());
                    String stringedObjReference = fragment.getPID();
                    final ConferenceParticipant conferenceParticipant = MeetingControl.getInstance().getParticipantManager().getParticipant(stringedObjReference);

                    String name = conferenceParticipant
                            .getDisplayName().toString();
                    final String athenaSid = conferenceParticipant.getAthenaSid();

                    if (name.length() > 15) {
                        name = name.substring(0, 12) + "...";
                    }

                    ScreenSlidePagerFragment.sharesButtonBlank.setText(Html.fromHtml(name));

                    // Participants with a null athenaSid are not logged. "Main Room" is written
                    // only from the catch block, for example when the page cast or participant
                    // lookup fails.
                    if (athenaSid != null){
                        LoggerUtils.logAppshareUsage(confCode, "MeetingPageChange", athenaSid);
                    }
                } catch (Exception e) {
                    Logger.defaultLogger.log(owner.DEBUG_TAGS, "onPageSelected exception --> " + e.getMessage());
                    LoggerUtils.logAppshareUsage(confCode, "MeetingPageChange", "Main Room");
                }
            }
        }
    }
}
