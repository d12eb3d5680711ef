package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface to abstract different implementations for HTTP Responses.
 * 
 * @see IHttpConnectionRequest 
 */
public interface IHttpConnectionResponse {
	String getContentType() throws IOException;

	InputStream getInputStream() throws IOException;

	/**
	 * Returns the named header's value, or the implementation's own result when it is absent.
	 */
	String getHeaderField(String name) throws IOException;

	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	/**
	 * Releases the underlying connection; responses call it once they have read what they need.
	 */
	void cleanup();
}
