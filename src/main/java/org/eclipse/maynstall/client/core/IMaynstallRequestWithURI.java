package org.eclipse.maynstall.client.core;

/**
 * A request that can give a full URI in place of a path relative to the client's server.
 */
public interface IMaynstallRequestWithURI extends IMaynstallRequest {
	
	/**
	 * Returns the absolute URI of the request, as HTTP 1.1 allows for requests.
	 * 
	 * "Note that the absolute path cannot be empty; if none is present in the original URI, it MUST be given as "/" (the server root). "
	 */
	String getAbsoluteURI(MaynstallClient client);
}
