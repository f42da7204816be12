/*
 * Stands in for the device's own android.widget.TabHost under Robolectric: Robolectric's default shadow keeps tab
 * specs in a list and never shows their content. This shadow implements nothing, so the framework's TabHost (tab
 * widget, content views and activities started through the LocalActivityManager) runs as on a device.
 */
package standin.tabs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowDeviceTabHost extends ShadowViewGroup {
}
