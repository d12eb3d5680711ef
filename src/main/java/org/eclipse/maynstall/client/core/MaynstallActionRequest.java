package org.eclipse.maynstall.client.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a request to execute a server-side action.
 */
public class MaynstallActionRequest implements IMaynstallRequest {

	private String m_actionName;

	private Document m_document;

	private boolean m_executed = false;

	/**
	 * Per-request overrides, applied last when the session is written into the XML.
	 */
	private final Map<String, String> m_localSession = new HashMap<String, String>();

	/**
	 * Root element of the request.
	 */
	private Element m_maynstallElement;

	private Element m_requestElement;

	private Element m_sessionElement;

	/**
	 * Both the system property and setDefaultPath replace this base; the action name is appended
	 * with no separator added.
	 */
	private String m_defaultPath = "/maynstall/action/";

	private String m_debugDescription;

	/**
	 * Constructs the new request.
	 */
	public MaynstallActionRequest() {
		try {
			m_document = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();
			// The root element name can be changed with the "maynstall.rootelement" system
			// property.
			m_maynstallElement = m_document.createElement(System.getProperty(
					"maynstall.rootelement", "maynstall"));
			m_document.appendChild(m_maynstallElement);

			m_sessionElement = m_document.createElement("session");
			m_maynstallElement.appendChild(m_sessionElement);

			m_requestElement = m_document.createElement("request");
			m_maynstallElement.appendChild(m_requestElement);

			// "maynstall.basepath" overrides the default path, but only when the request is built.
			m_defaultPath = System.getProperty("maynstall.basepath",
					m_defaultPath);
		} catch (Throwable t) {
			// Parser setup failures turn into an unchecked exception, so the constructor declares
			// no checked exceptions.
			throw new RuntimeException(
					"Could not construct MaynstallActionRequest data elements",
					t);
		}
	}

	/**
	 * Adds a session attribute for this request.
	 * <p>
	 * These values will override any session value in the
	 * MaynstallActionServices when this request is sent.
	 * 
	 * @param key
	 *            the attribute key
	 * @param value
	 *            the value to assign
	 */
	public void addToSession(String key, String value) {
		m_localSession.put(key, value);
	}

	/**
	 * Executes the request using the client of the MaynstallActionServices.
	 * 
	 * @return the response
	 * @throws HttpErrorResponse
	 *             an exception caused by the server processing the request
	 * @throws IOException
	 *             low-level execution errors
	 */
	public MaynstallActionResponse execute() throws HttpErrorResponse,
			IOException {
		return (MaynstallActionResponse) MaynstallActionServices.getInstance()
				.getMaynstallClient().execute(this);
	}

	/**
	 * Returns the action name set on the request.
	 * 
	 * @return the action
	 */
	public String getAction() {
		return m_actionName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallRequest#getRelativeURL()
	 */
	public String getRelativeURL() {
		// No separator is added, so the path should end in "/"; an unset action gives "null" as
		// the last segment.
		return m_defaultPath + m_actionName;
	}

	/**
	 * Modifies the default path used to execute actions.
	 * <p>
	 * Subclasses can override the default path of "/maynstall/action/" by
	 * setting another path. Please note that the action name will be appended
	 * to the new path.
	 * 
	 * @param defaultPath
	 *            sets a new default path
	 */
	public void setDefaultPath(String defaultPath) {
		m_defaultPath = defaultPath;
	}

	/**
	 * Returns the request data.
	 * 
	 * @return the element holding all request data
	 */
	public Element getRequestData() {
		return m_requestElement;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallRequest#getResponseClass()
	 */
	public Class getResponseClass() {
		return MaynstallActionResponse.class;
	}

	/**
	 * Sets the action to invoke on the server.
	 * 
	 * @param actionName
	 *            the action name
	 */
	public void setAction(String actionName) {
		m_actionName = actionName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallRequest#setAttemptRetry(boolean)
	 */
	public void setAttemptRetry(boolean attemptRetry) {
		// The client disables retry before each resend; that clears the flag toWire checks, so the
		// body can be written again. Enabling retry leaves the flag as it is.
		if (!attemptRetry)
			m_executed = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallRequest#toWire(org.eclipse.maynstall.client.core.IHttpConnectionRequest)
	 */
	public void toWire(IHttpConnectionRequest method) throws IOException {
		// The request body can be written only once; wasExecuted and setExecuted read and set the
		// same flag.
		if (m_executed)
			throw new IllegalStateException("toWire can only be called once");

		m_executed = true;

		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		OutputStreamWriter out = new OutputStreamWriter(bin, "UTF-8");

		Source source = new DOMSource(m_document);
		Result result = new StreamResult(out);

		// Session values are read from the services singleton now, at send time, not when the
		// request was built.
		mapSessionToXML();

		try {
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.transform(source, result);
		} catch (Exception e) {
			IOException ioE = new IOException(
					"Error transforming XML for request to [" + m_actionName
							+ "]");

			ioE.initCause(e);

			throw ioE;
		}

		// Closing the writer flushes its buffered characters into the byte buffer, and toByteArray
		// must come after this.
		out.close();

		byte[] data = bin.toByteArray();

		method.setRequestProperty("Content-Type", "text/xml");

		// Bodies over 4096 bytes are compressed; the GZIP-Compressed header tells the server to
		// inflate them.
		if (data.length > 4 * 1024) {
			method.setRequestProperty("GZIP-Compressed", "true");

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			GZIPOutputStream gZipOut = new GZIPOutputStream(bOut);

			gZipOut.write(data);
			// close() writes the gzip trailer, which must happen before the bytes are read out.
			gZipOut.close();

			data = bOut.toByteArray();
		}

		if (method.acceptsByteArray()) {
			method.setData(data);
		} else {
			// The length is that of the bytes actually sent, compressed or not, and it also fixes
			// streaming mode on the connection.
			method.setRequestProperty("Content-Length",
					String.valueOf(data.length));

			OutputStream outputStream = method.getOutputStream();

			outputStream.write(data);
			// The stream is flushed but left open; the connection owner closes it.
			outputStream.flush();
		}
	}

	private void clearTags(Node element) {
		while (element.getFirstChild() != null)
			element.removeChild(element.getFirstChild());
	}

	/**
	 * Takes care of mapping all session values to the XML request structure.
	 * Values will be mapped in a sorted way, putting environment values first,
	 * then overriding them with session values and finally overriding these
	 * with the session values added to this request
	 * 
	 * @see MaynstallActionServices
	 */
	public void mapSessionToXML() {
		// Earlier values are removed, so calling this again rebuilds the session element and adds
		// no duplicates.
		clearTags(m_sessionElement);

		// Keys come out in sorted order; each later putAll overrides earlier entries with the same
		// key.
		Map<String, String> sortedSession = new TreeMap<String, String>();

		sortedSession.putAll(MaynstallActionServices.getInstance()
				.getEnvironment());
		sortedSession.putAll(MaynstallActionServices.getInstance().getSession());
		sortedSession.putAll(m_localSession);

		Element parameterElement = null;

		for (String key : sortedSession.keySet()) {
			parameterElement = m_document.createElement("value");
			parameterElement.setAttribute("key", key);
			// A CDATA section keeps markup characters in values as they are; a null value is
			// written as empty data.
			parameterElement.appendChild(m_document
					.createCDATASection(sortedSession.get(key)));
			m_sessionElement.appendChild(parameterElement);
		}
	}

	/**
	 * Sets a debugging description to be used by {@link #toString()}.
	 * <p>
	 * The description is formatted with {@link MessageFormat}.
	 * 
	 * @param textPattern
	 *            a generic description pattern
	 * @param arguments
	 *            the arguments to set
	 */
	public void setDebugDescription(String textPattern, Object[] arguments) {
		// The pattern follows MessageFormat rules, so single quotes and braces need escaping.
		m_debugDescription = MessageFormat.format(textPattern, arguments);
	}

	public String toString() {
		return m_actionName
				+ " ("
				+ (m_debugDescription != null ? m_debugDescription
						: "details n/a") + ")";
	}

	/**
	 * Returns <code>true</code> if the receiver has been executed.
	 * 
	 * @return <code>true</code> if the receiver has been executed
	 */
	public boolean wasExecuted() {
		return m_executed;
	}

	/**
	 * Forces the receiver to be treated as executed.
	 * 
	 * @param executed
	 *            set <code>true</code> to treat the receiver as already
	 *            executed
	 */
	public void setExecuted(boolean executed) {
		m_executed = executed;
	}

	/**
	 * Returns the underlying representation of the action.
	 * 
	 * @return the XML document containing the action data
	 */
	public Document getDocument() {
		return m_document;
	}
}
