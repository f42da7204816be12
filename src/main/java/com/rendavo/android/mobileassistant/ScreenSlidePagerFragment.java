/*
 * Keeps the pages in the static arrayList, which the FragmentPagerAdapter reads directly, so each
 * change to the list is followed by refresh, which notifies the adapter and rebuilds the page
 * dots. determineAppShareState runs on view creation, on each resume and on each
 * "notification.appshare" local broadcast, and makes the participant pages match who is sharing.
 * addShareFragment, pauseMyShare and stopMySession act on the user's own ScreenSharePageFragment,
 * which is found by its type in the list rather than by index. m_shareIndex is recomputed after
 * each change to the list.
 */
package com.rendavo.android.mobileassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;

/**
 * Content of the meeting screen's "participants" tab: a pager whose first page is the participant
 * grid, followed by one page per participant who is sharing and, while the user shares, the
 * user's own share page. The pages and the share bar views are static so the meeting screen, the
 * overlay service and the share service can reach them.
 */
public class ScreenSlidePagerFragment extends OptionsMenuFragment {

    private static final String className = ScreenSlidePagerFragment.class.getSimpleName();
    final String[] DEBUG_TAGS = { className, "mm.appshare.debug", "mm.debug" };

    /**
     * Index 0 holds the participant grid, and none of the removals below touch it.
     */
    public static ArrayList<Fragment> arrayList = new ArrayList<Fragment>();
    public static ViewPager mPager;
    public static int m_currentItem;
    /**
     * Pager index of the user's own share page; 0 (the participant grid) while not sharing.
     */
    public static int m_shareIndex;
    public static Resources res;
    public static RelativeLayout controls;
    public static View mPauseOverlay;
    public static TextView sharesButtonBlank;
    private static RelativeLayout m_shareBar;
    private static LinearLayout m_dots;

    final Handler m_handler = new Handler();

    /**
     * Any local broadcast on "notification.appshare" triggers a full re-check, and the intent's
     * extras are not read.
     */
    private final BroadcastReceiver m_appShareListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            determineAppShareState();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_slide_pager, container, false);
        res = getResources();
        m_shareBar = (RelativeLayout) view.findViewById(R.id.app_share_bar);
        controls = (RelativeLayout) view.findViewById(R.id.app_share_controls);
        mPauseOverlay = view.findViewById(R.id.pause_overlay);
        sharesButtonBlank = (TextView) view.findViewById(R.id.shares_button_blank);
        m_dots = (LinearLayout) view.findViewById(R.id.dots);

        view.findViewById(R.id.button_pause_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pauseMyShare();
            }
        });
        view.findViewById(R.id.button_stop_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopMySession();
            }
        });
        mPauseOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pauseMyShare();
            }
        });

        // the tab is rebuilt on every room change, so the pages start again from the grid
        arrayList.clear();
        arrayList.add(new MeetingControlParticipantsFragment());
        m_shareIndex = 0;
        m_currentItem = 0;

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return arrayList.get(position);
            }

            @Override
            public int getCount() {
                return arrayList.size();
            }

            @Override
            public long getItemId(int position) {
                // pages keep their fragment when others are inserted or removed before them
                return System.identityHashCode(arrayList.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                // pages are inserted and removed anywhere, so every page is placed again
                return PagerAdapter.POSITION_NONE;
            }
        });
        mPager.addOnPageChangeListener(new ScreenSlidePageChangeListener(this));

        controls.setVisibility(View.GONE);
        mPauseOverlay.setVisibility(View.GONE);
        // Run once the pager exists, because determineAppShareState does nothing while mPager is
        // null.
        determineAppShareState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between resume and pause, so broadcasts sent while paused are missed,
        // which is why onResume re-checks at once.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(m_appShareListener,
                new IntentFilter("notification.appshare"));
        determineAppShareState();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(m_appShareListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared before stopMySession so its refresh returns early instead of touching the
        // destroyed pager.
        mPager = null;
        stopMySession();
    }

    public static RelativeLayout getAppShareBar() {
        return m_shareBar;
    }

    public static RelativeLayout getAppShareControls() {
        return controls;
    }

    /**
     * Adds the user's own share page (replacing an earlier one) and shows it.
     */
    public static void addShareFragment(ScreenSharePageFragment.share_types type) {
        // Removes any earlier share page first and ends its session, so at most one own page is
        // listed.
        stopMySession();
        ScreenSharePageFragment share = new ScreenSharePageFragment();
        share.getArguments().putString(ScreenSharePageFragment.SHARE_TYPE_ARG, type.name());
        arrayList.add(share);
        // The new page is last: with the grid and two participant pages it lands at index 3.
        m_shareIndex = arrayList.size() - 1;
        refresh();
        mPager.setCurrentItem(m_shareIndex);
        TabsMeetingControlActivity.setUIShareState(true);
    }

    /**
     * Pauses the user's share, or resumes it when it is paused.
     */
    public static void pauseMyShare() {
        ScreenSharePageFragment share = getMyShare();
        if (share == null)
            return;
        // Toggles: a playing share (status true) is paused and a paused one plays again. The
        // overlay then reads the new state and is visible only while paused.
        share.setPaused(share.getShareStatusState());
        mPauseOverlay.setVisibility(share.getShareStatusState() ? View.GONE : View.VISIBLE);
    }

    /**
     * Pauses the user's share because another page was brought into view.
     */
    public static void pauseMyShareOtherTab() {
        // Only pauses, and nothing in this method resumes the share.
        ScreenSharePageFragment share = getMyShare();
        if (share != null)
            share.setPaused(true);
    }

    public static void goToMyShare() {
        if (hasShareFragment())
            mPager.setCurrentItem(m_shareIndex);
    }

    /**
     * Ends the user's share session and removes its page.
     */
    public static void stopMySession() {
        // Returns at once without an own share page, so addShareFragment and onDestroyView can
        // call it unconditionally.
        ScreenSharePageFragment share = getMyShare();
        if (share == null)
            return;
        // The share is stopped before its page is removed, so capture and binding end even though
        // the page is gone.
        share.stopShare();
        arrayList.remove(share);
        m_shareIndex = 0;
        refresh();
        hidePauseOverlay();
        TabsMeetingControlActivity.setUIShareState(false);
    }

    public static void hidePauseOverlay() {
        if (mPauseOverlay != null)
            mPauseOverlay.setVisibility(View.GONE);
    }

    public static boolean isMyShareActive() {
        ScreenSharePageFragment share = getMyShare();
        return share != null && share.getShareStatusState();
    }

    public static boolean isMyShareShowing() {
        // False while the pager is gone, whatever the list holds.
        return hasShareFragment() && mPager != null && mPager.getCurrentItem() == m_shareIndex;
    }

    public static boolean hasShareFragment() {
        return getMyShare() != null;
    }

    private static ScreenSharePageFragment getMyShare() {
        // The first ScreenSharePageFragment found is taken, and addShareFragment keeps the list
        // from holding more than one.
        for (Fragment page : arrayList) {
            if (page instanceof ScreenSharePageFragment)
                return (ScreenSharePageFragment) page;
        }
        return null;
    }

    /**
     * Keeps one page for each other participant whose share is active, in the order they started.
     */
    public static void determineAppShareState() {
        if (mPager == null)
            return;
        ArrayList<String> sharing = new ArrayList<String>();
        ConferenceParticipant local = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
        for (ConferenceParticipant p : MeetingControl.getInstance().getParticipantManager().getFullParticipantList()) {
            // A participant counts as sharing when its status is "active", it has a share URI and
            // it is not the local user. With no local participant known, every such participant
            // counts.
            if ("active".equals(p.getAppshareStatus()) && p.getAppshareURI() != null
                    && (local == null || !p.getPID().equals(local.getPID())))
                sharing.add(p.getPID());
        }
        boolean changed = false;
        // Walks backwards so a removal does not shift entries still to visit, and stops before
        // index 0 so the grid stays.
        for (int i = arrayList.size() - 1; i > 0; i--) {
            Fragment page = arrayList.get(i);
            // sharing.remove both tests and consumes: a page whose participant still shares is
            // kept and its id is taken off the list, so only new sharers remain for the loop
            // below. Pages of other types, such as the own share page, are never removed here.
            if (page instanceof ScreenSlidePageFragment && !sharing.remove(((ScreenSlidePageFragment) page).getPID())) {
                arrayList.remove(i);
                changed = true;
            }
        }
        // New sharers are appended after all existing pages, the own share page included.
        for (String pid : sharing) {
            ConferenceParticipant p = MeetingControl.getInstance().getParticipantManager().getParticipant(pid);
            arrayList.add(ScreenSlidePageFragment.newInstance(pid, p.getAppshareURI()));
            changed = true;
        }
        Fragment share = getMyShare();
        // If participant A stops sharing, grid, A, own share becomes grid, own share, and the
        // index drops from 2 to 1.
        m_shareIndex = share != null ? arrayList.indexOf(share) : 0;
        // refresh runs only when the list changed, so a broadcast that changes nothing does not
        // reset the adapter and dots.
        if (changed)
            refresh();
        // The share bar shows only when there is more than the grid page.
        m_shareBar.setVisibility(arrayList.size() > 1 ? View.VISIBLE : View.GONE);
        Logger.defaultLogger.log("mm.appshare.debug", "app share pages --> {0}", arrayList.size());
    }

    private static void refresh() {
        if (mPager == null)
            return;
        // Because getItemPosition returns POSITION_NONE, this makes the pager place every page
        // again.
        mPager.getAdapter().notifyDataSetChanged();
        m_dots.removeAllViews();
        for (int i = 0; i < arrayList.size(); i++) {
            TextView dot = new TextView(m_dots.getContext());
            dot.setText("\u25CF");
            m_dots.addView(dot);
        }
        m_shareBar.setVisibility(arrayList.size() > 1 ? View.VISIBLE : View.GONE);
        selectDot(mPager.getCurrentItem());
    }

    public static void selectDot(int position) {
        if (m_dots == null)
            return;
        for (int i = 0; i < m_dots.getChildCount(); i++) {
            // The dot at position gets full opacity and each other dot 0.4, so a position past the
            // last dot leaves all of them dimmed.
            m_dots.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
    }

    /**
     * The share service reports whether sending is held back; the user's share waits meanwhile.
     */
    public static void setDataBlocked(boolean blocked) {
        // Without an own share page the report is dropped, and a share page created later starts
        // unblocked.
        ScreenSharePageFragment share = getMyShare();
        if (share != null)
            share.setDataBlocked(blocked);
    }
}
