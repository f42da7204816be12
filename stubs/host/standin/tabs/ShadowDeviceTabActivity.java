/*
 * Stands in for the device's own android.app.TabActivity under Robolectric: Robolectric's default shadow gives a
 * TabActivity a new, detached TabHost instead of the one in its layout. This shadow implements nothing, so the
 * framework's TabActivity (getTabHost from the layout, tab content through the LocalActivityManager) runs as on a
 * device.
 */
package standin.tabs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

@Implements(TabActivity.class)
public class ShadowDeviceTabActivity extends ShadowDeviceActivityGroup {
}
