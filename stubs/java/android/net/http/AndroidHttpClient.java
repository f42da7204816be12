// Stand-in for android.net.http.AndroidHttpClient, which the Android SDK no longer ships: the members
// the app calls, over Apache HttpClient 4.5 with the given user agent.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class AndroidHttpClient {

    private final CloseableHttpClient m_client;

    private AndroidHttpClient(String userAgent) {
        m_client = HttpClientBuilder.create().setUserAgent(userAgent).build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return m_client.execute(request);
    }

    public void close() {
        try {
            m_client.close();
        } catch (IOException e) {
            // the connections are dropped either way
        }
    }
}
