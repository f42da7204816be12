package http;

/**
 * Status code and body text of one HTTP response.
 */
public class WebResponse {

	private final int m_statusCode;
	private final String m_body;

	public WebResponse(int statusCode, String body) {
		m_statusCode = statusCode;
		m_body = body;
	}

	public int getStatusCode() {
		return m_statusCode;
	}

	public String getBody() {
		return m_body;
	}
}
