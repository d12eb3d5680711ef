/*
 * Exposes a response body as a raw stream for the caller to read and close. A non-OK status cleans
 * up and fails; otherwise closing the stream also cleans up the response.
 */
package org.eclipse.maynstall.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class MaynstallBinaryResponse implements IMaynstallResponse {
	private InputStream m_in;

	public MaynstallBinaryResponse() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallResponse#fromWire(org.eclipse.maynstall.client.core.IHttpConnectionResponse)
	 */
	public void fromWire(final IHttpConnectionResponse response)
			throws IOException {
		// Only HTTP 200 is accepted; any other code, including other 2xx codes, throws an
		// IOException.
		if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
			response.cleanup();

			throw new IOException("Error from HTTP server ["
					+ response.getResponseCode() + " - "
					+ response.getResponseMessage() + "]");
		}

		// Cleanup runs only when close is called, and after the underlying stream has closed.
		m_in = new FilterInputStream(response.getInputStream()) {
			public void close() throws IOException {
				super.close();

				response.cleanup();
			}
		};
	}

	/**
	 * Returns the input stream to read the binary data from.
	 * 
	 * @return the input stream
	 */
	public InputStream getInputStream() {
		return m_in;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallResponse#isError()
	 */
	public boolean isError() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.maynstall.client.core.IMaynstallResponse#fromWire(java.io.InputStream)
	 */
	public void fromWire(InputStream in) {
		// The stream is stored as given, with no status check and no cleanup hook.
		this.m_in = in;		
	}
}
