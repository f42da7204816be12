/*
 * Stands in for the device's own android.widget.TabHost under Robolectric: Robolectric's default shadows keep tab
 * specs in a list and never show their content. These shadows implement nothing, so the framework's TabHost and
 * TabSpec (tab widget, indicators, content views and activities started through the LocalActivityManager) run as
 * on a device.
 */
package standin.tabs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowDeviceTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowDeviceTabSpec {
	}
}
