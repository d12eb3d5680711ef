/*
 * Adapts a JDK HttpURLConnection to the request interface. Headers, the body stream and the read
 * timeout go straight to the connection, and byte arrays are refused, so the body must be
 * streamed.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpURLConnectionRequest implements IHttpConnectionRequest {

	private HttpURLConnection connection;

	public HttpURLConnectionRequest(HttpURLConnection connection) {
		this.connection = connection;
	}

	public OutputStream getOutputStream() throws IOException {

		return connection.getOutputStream();
	}

	public void setRequestProperty(String header, String value) {

		// Null or empty values are dropped, so no header is set for them.
		if (value == null || value.length() == 0)
			return;

		connection.setRequestProperty(header, value);

		// A Content-Length header also switches the connection to fixed-length streaming; a
		// non-numeric value throws NumberFormatException after the header is already set.
		if ("Content-Length".equals(header)) {
			connection.setFixedLengthStreamingMode(Integer.parseInt(value));
		}
	}

	public boolean acceptsByteArray() {

		return false;
	}

	public void setData(byte[] data) {

		throw new IllegalStateException("does not accept byte arrays");
	}

	public void setReadTimeout(int timeout) {

		connection.setReadTimeout(timeout);
	}

}
