/*
 * Stand-in for the device's screen-capture service behind android.media.projection.MediaProjectionManager (the
 * system's projection token, which Robolectric does not have): once the user has agreed in the system's capture
 * screen (RESULT_OK with its result data), getMediaProjection gives a projection that ShadowMediaProjection runs.
 */
package standin.capture;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager
{
	@Implementation
	protected MediaProjection getMediaProjection(int resultCode, Intent resultData)
	{
		if (resultCode != Activity.RESULT_OK || resultData == null)
			return null;
		return Shadow.newInstanceOf(MediaProjection.class);
	}
}
