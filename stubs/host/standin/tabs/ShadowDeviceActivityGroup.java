/*
 * Stands in for the device's own android.app.ActivityGroup under Robolectric: Robolectric's default shadow keeps the
 * group's current activity in a field of its own. This shadow implements nothing, so the framework's ActivityGroup
 * (its embedded activities kept by the LocalActivityManager) runs as on a device.
 */
package standin.tabs;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class ShadowDeviceActivityGroup extends ShadowActivity {
}
