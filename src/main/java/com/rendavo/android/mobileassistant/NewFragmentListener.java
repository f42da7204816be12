/*
 * Navigation callbacks for switching OptionsMenuFragment screens. They start a fragment plainly,
 * with optional animation, or for a result identified by a position. They finish one plainly or by
 * handing a request code, result code and Bundle back. Most methods take a host fragment alongside
 * the fragment being started or finished.
 */
package com.rendavo.android.mobileassistant;

import android.os.Bundle;

public interface NewFragmentListener {
	
	public void finishFragment(OptionsMenuFragment fragment);
	
	public void startFragmentForResult(OptionsMenuFragment fragment, OptionsMenuFragment fragmentHostActivity, int position, boolean withAnimation);
	
	public void finishFragmentWithResult(OptionsMenuFragment fragmentOfCaller, OptionsMenuFragment fragmentHostActivity, int requestCode, int resultCode,
	        Bundle result);
	
	public void finishTransitionFragmentWithResult(OptionsMenuFragment fragmentOfCaller, OptionsMenuFragment fragmentHostActivity, int requestCode, int resultCode,
	        Bundle result);
	
	public void startFragment(OptionsMenuFragment fragmentOfCaller, OptionsMenuFragment fragmentHostActivity, boolean withAnimation);

	/**
	 * Overload that takes only the host fragment and the animation choice.
	 */
	public void startFragment(OptionsMenuFragment fragmentHostActivity, boolean withAnimation);
	
	public void startTransitionFragmentForResult(OptionsMenuFragment fragment, OptionsMenuFragment fragmentHostActivity, int position);
	
	public void startNewFragment(OptionsMenuFragment fragmentOfCaller, OptionsMenuFragment fragmentHostActivity, boolean withAnimation);


}
