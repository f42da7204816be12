/*
 * Stands in for the device's own android.widget.TabHost.TabSpec under Robolectric: Robolectric's default shadow
 * keeps a spec's tag and indicator to itself. This shadow implements nothing, so the framework's TabSpec (its
 * indicator and content strategies, used by the device's TabHost) runs as on a device.
 */
package standin.tabs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowDeviceTabSpec {
}
