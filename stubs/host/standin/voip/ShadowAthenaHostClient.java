/*
 * Stand-in for the native factory com.rendavo.AthenaHostClient.AthenaHostClient.create (library
 * "AthenaHostClient_jni", JNI): gives the Java host client StandInAthenaHostClient.
 */
package standin.voip;

import com.rendavo.AthenaHostClient.AthenaHostClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AthenaHostClient.class, isInAndroidSdk = false)
public class ShadowAthenaHostClient
{
	/** AppShareService passes (cache dir, log file path, send-tiles timeout, false, true). */
	@Implementation
	protected static AthenaHostClient create(String tmpFolder, String featuretoken, int pipeID, boolean destroyServer,
			boolean dGVersion)
	{
		return new StandInAthenaHostClient(tmpFolder, featuretoken, pipeID);
	}
}
