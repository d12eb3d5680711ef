package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Wraps a server-side exception into an exception which is thrown along the
 * client-side execution path.
 */
public class MaynstallActionException extends IOException {

	/**
	 * Read once at class load; later changes to the property have no effect.
	 */
	private static final boolean DEBUG = "true".equals(System
			.getProperty("maynstall.debug"));

	private static final long serialVersionUID = -5131549747248934936L;

	private final Element m_exception;

	/**
	 * Creates an adapter exception around the specified server exception.
	 * 
	 * @param exception
	 *            the server-side exception
	 */
	public MaynstallActionException(Element exception) {
		m_exception = exception;

		// With debugging on, the combined server and client trace is printed as soon as the
		// exception is built.
		if (DEBUG)
			printStackTrace();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		// The message is the text of the first "message" child of the server's exception element.
		return MaynstallElements.extractText(MaynstallElements.findFirstChild(
				m_exception, "message"));
	}

	/**
	 * Returns the server-side exception class name.
	 * 
	 * @return the server-side exception class name
	 */
	public String getServerSideExceptionClassName() {
		// Returns an empty string when the server omitted the attribute.
		return m_exception.getAttribute("class");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	public void printStackTrace(PrintStream s) {
		// The server-side trace is printed before the local one, so the remote cause reads first.
		String trace = MaynstallElements.extractText(MaynstallElements
				.findFirstChild(m_exception, "trace"));

		s.println("*** Received server-side exception:");
		s.print(trace);
		s.println("--- Wrapped client-side as exception:");

		// Appends the client-side stack after the server trace.
		super.printStackTrace(s);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	public void printStackTrace(PrintWriter s) {
		String trace = MaynstallElements.extractText(MaynstallElements
				.findFirstChild(m_exception, "trace"));

		s.println("*** Server-side exception received:");
		s.print(trace);
		s.println("--- Wrapped client-side as exception:");

		super.printStackTrace(s);
	}
}
