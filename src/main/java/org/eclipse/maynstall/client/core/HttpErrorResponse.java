package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Contains information about an error. Typically returned by the server itself.
 */
public class HttpErrorResponse extends Exception implements
		IMaynstallResponse {

	private static final long serialVersionUID = 2161507373502988200L;

	/**
	 * The error message.
	 */
	private String m_message = "";

	/**
	 * The error code.
	 */
	private int m_responseCode = 0;

	/**
	 * Reads only the status line, never the body, and always releases the connection, even when
	 * reading the code fails.
	 */
	public void fromWire(IHttpConnectionResponse response) throws IOException {
		try {
			m_responseCode = response.getResponseCode();
			// For example, code 404 with message "Not Found" gives "[404]: Not Found".
			m_message = "[" + m_responseCode + "]: "
					+ response.getResponseMessage();
		} finally {
			response.cleanup();
		}
	}

	/**
	 * Constructs an error response.
	 * 
	 * @param response
	 *            defines the response
	 * @param requestURL
	 *            defines the requested URL; included in the message
	 * @throws IOException
	 *             errors creating the response
	 */
	public void fromWire(IHttpConnectionResponse response, URL requestURL)
			throws IOException {
		try {
			m_responseCode = response.getResponseCode();
			m_message = "[" + m_responseCode + "] (" + requestURL + "): "
					+ response.getResponseMessage();
		} finally {
			response.cleanup();
		}
	}

	/**
	 * Returns the error message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		// Overrides Throwable's message, so a thrown instance reports the status-line text and not
		// a detail message passed at construction.
		return m_message;
	}

	/**
	 * Returns the error code.
	 * 
	 * @return the code
	 */
	public int getResponseCode() {
		return m_responseCode;
	}

	/**
	 * Returns <code>true</code> for instances of this class.
	 * 
	 * @return <code>true</code> for instances of this class
	 */
	public boolean isError() {
		return true;
	}

	public String toString() {
		return "MaynstallResponseException: " + getMessage();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.maynstall.client.core.IMaynstallResponse#fromWire(java.io.InputStream)
	 */
	public void fromWire(InputStream in) throws IOException {

		// This error type is only built from a connection's status line; raw streams are refused
		// with an Error, not an IOException.
		throw new IllegalAccessError("fromWire(InputStream) can not be used for HttpErrorResponse");
	}
}
