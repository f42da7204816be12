/*
 * Stand-in for the JNI of com.rendavo.android.mobileassistant.services.AppShareService (library
 * "AthenaHostClient_jni", loaded by its static block): intFromJNI, the library's check value. Shadowing the class
 * is also what lets Robolectric skip its System.loadLibrary; the Service itself keeps Robolectric's ShadowService.
 */
package standin.voip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(className = "com.rendavo.android.mobileassistant.services.AppShareService", isInAndroidSdk = false)
public class ShadowAppShareService extends ShadowService
{
	/** The value the Java twin getInt() gives. */
	static final int CHECK_VALUE = 42;

	@Implementation
	protected int intFromJNI()
	{
		return CHECK_VALUE;
	}
}
