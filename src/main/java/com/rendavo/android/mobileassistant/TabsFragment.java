/*
 * Base for fragments shown in a tab stack: it keeps the StackTabListener given to setTabListener
 * and forwards push and pop to it, so the listener must be set before startTabFragment or
 * finishTabFragment is called.
 */
package com.rendavo.android.mobileassistant;

import android.support.v4.app.FragmentActivity;

public class TabsFragment extends OptionsMenuFragment {
	
	private TabsActivity.StackTabListener<?> m_tabListener = null;
	
	public TabsFragment ()
	{
		super();
	}
	
	public void setTabListener(TabsActivity.StackTabListener<?> l)
	{
		m_tabListener = l;
	}
	
	public TabsActivity.StackTabListener<?> getTabListener()
	{
		return m_tabListener;
	}
	
	public TabsActivity getTabsActivity()
	{
		FragmentActivity ac = getActivity();

		if (ac instanceof TabsActivity)
			return (TabsActivity)ac;
		return null;
	}
	
	public void startTabFragment(TabsFragment fragment)
	{
		getTabListener().pushFragment(fragment);
	}
	
	public void finishTabFragment()
	{
		getTabListener().popFragmentStack();
	}
}
