package org.eclipse.maynstall.client.core;

import java.io.IOException;

/**
 * Defines a request.
 */
public interface IMaynstallRequest {
	/**
	 * Returns the relative URL.
	 * 
	 * @return the URL
	 */
	String getRelativeURL();

	/**
	 * Returns the class to use to wrap the response.
	 * 
	 * @return the response class
	 */
	Class getResponseClass();

	/**
	 * Set whether or not to attempt to retry in case of connection interruptions. 
	 * @param attemptRetry
	 */
	void setAttemptRetry(boolean attemptRetry);

	/**
	 * Writes the receiver in a format which can be sent over the wire to a HTTP Method
	 * 
	 * @param method to write request data onto
	 * @throws IOException
	 */
	void toWire(IHttpConnectionRequest method) throws IOException;
}
