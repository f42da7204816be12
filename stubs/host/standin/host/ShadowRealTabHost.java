/*
 * Host piece, not app code: lets android.widget.TabHost and its TabSpec run their own framework code under
 * Robolectric. Robolectric's built-in ShadowTabHost keeps a tab list of its own (clearAllTabs does not reach it) and
 * adds the tab indicators to the host itself, so FragmentTabHost's tab switching (the meeting screen's waiting-room
 * and participant-waiting tabs) would never reach the fragments.
 */
package standin.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec
	{
	}
}
