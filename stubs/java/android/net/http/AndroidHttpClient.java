// Stand-in for android.net.http.AndroidHttpClient, which the Android SDK no longer ships: the members
// the app calls, over Apache HttpClient's DefaultHttpClient (as the SDK's was) with the given user agent.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

    private final DefaultHttpClient m_client;

    private AndroidHttpClient(String userAgent) {
        m_client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(m_client.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return m_client.execute(request);
    }

    public void close() {
        m_client.getConnectionManager().shutdown();
    }
}
