/*
 * Exposes one JRE HttpURLConnection through IHttpConnectionResponse by forwarding each call to it.
 * cleanup disconnects the connection, so read the body first.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Wraps a JRE HttpURLConnection; the counterpart of {@link HttpURLConnectionRequest}.
 */
public class HttpURLConnectionResponse implements IHttpConnectionResponse {

	private HttpURLConnection connection;

	public HttpURLConnectionResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	public String getContentType() {

		return connection.getContentType();
	}

	/**
	 * For a status of 400 or higher, HttpURLConnection throws an IOException here instead of
	 * returning the error body.
	 */
	public InputStream getInputStream() throws IOException {

		return connection.getInputStream();
	}

	public String getHeaderField(String name) {

		return connection.getHeaderField(name);
	}

	public int getResponseCode() throws IOException {

		return connection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {

		return connection.getResponseMessage();
	}

	public void cleanup() {

		connection.disconnect();
	}

}
