package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface to abstract different implementations for HTTP Requests. This interface is implemented
 * by {@link HttpURLConnectionRequest}, which wraps the JRE's HttpURLConnection class for vanilla
 * http requests.
 * 
 * @see HttpURLConnectionRequest 
 *
 */
public interface IHttpConnectionRequest {
	/**
	 * Implementations may ignore null or empty values.
	 */
	void setRequestProperty(String header, String value);

	OutputStream getOutputStream() throws IOException;

	/**
	 * When true, the caller hands the whole body to setData; when false, it writes it to
	 * getOutputStream.
	 */
	boolean acceptsByteArray();

	/**
	 * Only valid when acceptsByteArray() returns true.
	 */
	void setData(byte[] data);

	void setReadTimeout(int timeout);
}
