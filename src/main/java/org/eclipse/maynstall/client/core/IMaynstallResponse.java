package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for maynstall responses. Maynstall responses know how to initialize data from the wire
 * They should also tell the user if the response object contains a legitimate response, or if it
 * indicates an error
 * 
 * @see IMaynstallRequest
 */
public interface IMaynstallResponse {
	/**
	 * Creates a HTTP Connection Response
	 * 
	 * @param connection
	 *            to read response from
	 * @throws IOException
	 */
	void fromWire(IHttpConnectionResponse connection) throws IOException;

	/**
	 * True if this response indicates an error. False if it is a valid response.
	 * 
	 * @return true if the response indicates an error
	 */
	boolean isError();
	
	/**
	 * Builds the response from a raw body stream with no HTTP metadata; some implementations
	 * refuse it.
	 */
	void fromWire(InputStream in) throws IOException;
}
