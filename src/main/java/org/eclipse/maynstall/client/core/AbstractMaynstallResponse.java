package org.eclipse.maynstall.client.core;

import java.io.IOException;

public abstract class AbstractMaynstallResponse implements IMaynstallResponse {
	/**
	 * Checks if the content type of the specified response exactly matches any
	 * of the specified types.
	 * 
	 * @param response
	 *            the response
	 * @param supportedTypes
	 *            the supported types
	 * @throws IOException
	 *             if the content type is not supported
	 */
	public void checkContentType(IHttpConnectionResponse response,
			String[] supportedTypes) throws IOException {

		// A null content type never matches, so a response without a Content-Type header always
		// fails this check.
		String contentType = response.getContentType();

		for (String type : supportedTypes) {
			// Exact, case-sensitive match: "text/xml; charset=UTF-8" is rejected when only
			// "text/xml" is listed.
			if (type.equals(contentType))
				return;

		}

		// Also thrown for an empty supportedTypes array; the message names the concrete response
		// class.
		throw new IOException("Unsupported content type [" + contentType
				+ "] for [" + getClass().getName() + "]");

	}
}
