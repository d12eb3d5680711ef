package org.eclipse.maynstall.client.core;

/**
 * Listener used to inform maynstall of a change in the ip address during a request.
 */
public interface IMaynstallIPChangeListener {
	/**
	 * Hook to handle interruption in authentication.
	 * @return true if authentication progress should continue, false if it should stop.
	 */
	boolean authenticationFailedDueToIPChange();
}
