package org.eclipse.maynstall.client.core;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Represents a response to a component action request.
 * 
 * <p>
 * Typically, execution of a maynstall action returns a response. However, it is
 * possible for the action to return no data. In this case, a response will be
 * returned, but the global RESPONSE element is empty.
 * 
 * <p>
 * Execution of a maynstall action may raise an exception. If this happens, the
 * response will contain an EXCEPTION element that denotes the exception caught
 * during processing. In this case, any response data, if present, should not be
 * examined by the client.
 */
public class MaynstallActionResponse extends AbstractMaynstallResponse {
	/**
	 * Only exactly "text/xml" is accepted; a charset parameter in the header causes rejection.
	 */
	public static final String[] SUPPORTED_TYPES = new String[] { "text/xml" };

	private Document m_document;

	private Element m_messageElement;

	private Element m_responseElement;

	/**
	 * Constructs an empty response.
	 */
	public MaynstallActionResponse() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallResponse#fromWire(org.eclipse.maynstall.client.core.IHttpConnectionResponse)
	 */
	public void fromWire(IHttpConnectionResponse connection) throws IOException {
		try {
			// The type is checked before the body is read, and cleanup always runs, even when the
			// check fails.
			checkContentType(connection, SUPPORTED_TYPES);
			fromWire(
					connection.getInputStream(),
					"true".equals(connection
							.getHeaderField("GZIP-Compressed")));

		} finally {
			connection.cleanup();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallResponse#fromWire(java.io.InputStream)
	 */
	public void fromWire(final InputStream inputStream) throws IOException {
		// A raw stream is always treated as uncompressed.
		fromWire(inputStream, false);
	}

	public void fromWire(final InputStream inputStream, boolean isCompressed)
			throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the response comes from the network; do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();

			// Buffered by 64 KiB before any gzip decoding.
			FilterInputStream in = new BufferedInputStream(inputStream, 64 * 1024);

			if (isCompressed)
				in = new GZIPInputStream(in);

			// The body is always decoded as UTF-8, whatever the XML declaration says.
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");

			m_document = documentBuilder.parse(new InputSource(reader));
		} catch (Exception e) {
			IOException ioE = new IOException(
					"Error parsing response for [" + getClass().getName() + "]");

			ioE.initCause(e);

			throw ioE;
		}

		// The first element with each tag name anywhere in the document wins, not just direct
		// children of the root.
		m_messageElement = getFirstElementByName("message");
		m_responseElement = getFirstElementByName("response");

		Element sessionElement = getFirstElementByName("session");

		// Server session values go into the shared session map and replace local values with the
		// same keys, before any exception is thrown.
		if (sessionElement != null) {
			Map<String, String> session = MaynstallActionServices
					.getInstance().getSession();
			NodeList valueNodes = sessionElement.getElementsByTagName("value");

			for (int index = 0; index < valueNodes.getLength(); index++) {
				Element valueElement = (Element) valueNodes.item(index);

				session.put(valueElement.getAttribute("key"),
						extractText(valueElement));
			}
		}

		Element exceptionElement = getServerExceptionElement();

		// A server exception takes precedence over a status; the document and session are already
		// stored when either is thrown. An exception inside a status is that status's cause.
		if (exceptionElement != null)
			throw new MaynstallActionException(exceptionElement);

		Element statusElement = getFirstElementByName("status");

		if (statusElement != null)
			throw new RemoteCoreException(statusFromWire(statusElement));
	}

	private IStatus statusFromWire(Element statusElement) {

		String pluginId = statusElement.getAttribute("plugin");
		String message = statusElement.getAttribute("message");
		// Missing or non-numeric code or severity attributes throw NumberFormatException.
		int code = Integer.parseInt(statusElement.getAttribute("code"));
		int severity = Integer.parseInt(statusElement.getAttribute("severity"));
		Throwable cause = null;

		Element exceptionElement = MaynstallElements.findFirstChild(
				statusElement, "exception");

		if (exceptionElement != null) {
			cause = new MaynstallActionException(exceptionElement);

			cause.fillInStackTrace();
		}

		Element childrenElement = MaynstallElements.findFirstChild(
				statusElement, "children");

		// When children are present, the result is a MultiStatus and the severity attribute is
		// ignored.
		if (childrenElement != null) {
			List<IStatus> children = new ArrayList<IStatus>();

			// Recursive, so nested children statuses are rebuilt to any depth.
			for (Element childElement : MaynstallElements.findChildren(
					childrenElement, "status"))
				children.add(statusFromWire(childElement));

			return new MultiStatus(pluginId, code,
					children.toArray(new IStatus[children.size()]), message,
					cause);
		}

		return new Status(severity, pluginId, code, message, cause);
	}

	/**
	 * Returns the XML document, representing the response.
	 * 
	 * @return the response document
	 */
	public Document getDocument() {
		return m_document;
	}

	/**
	 * Returns the 'message' element of the response.
	 * <p>
	 * This is typically a user-friendly confirmation that the action was
	 * terminated successfully.
	 * 
	 * @return the message element or <code>null</code> if not present
	 */
	public Element getMessage() {
		return m_messageElement;
	}

	/**
	 * Returns the value of the 'page' attribute of the response.
	 * <p>
	 * If the response does not contain a 'response' element, this method will
	 * return <code>null</code>.
	 * 
	 * @return the 'page' attribute, or <code>null</code> if not available
	 */
	public String getNextPage() {
		return m_responseElement == null ? null : m_responseElement
				.getAttribute("page");
	}

	/**
	 * Returns the 'response' element.
	 * <p>
	 * Individual actions write any return-values to this element. Great care
	 * should be exercised to validate this element before using any field
	 * therein.
	 * 
	 * @return the response element
	 */
	public Element getResponseData() {
		return m_responseElement;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.maynstall.client.core.IMaynstallResponse#isError()
	 */
	public boolean isError() {
		return false;
	}

	/**
	 * Extracts and returns all text contained in the character data beneath the
	 * specified element. The resulting string is accumulated from all nodes.
	 * 
	 * @param element
	 *            the element whose character data should be collected
	 * @return the resulting aggregated string
	 */
	private String extractText(Element element) {
		StringBuffer buffer = new StringBuffer();

		NodeList childElements = element.getChildNodes();

		for (int index = 0; index < childElements.getLength(); index++) {
			Node item = childElements.item(index);

			// Text and CDATA nodes both count; nested elements are skipped, so only direct
			// character data is joined.
			if (item instanceof CharacterData) {
				buffer.append(((CharacterData) item).getData());
			}
		}

		return buffer.toString();
	}

	private Element getFirstElementByName(String name) {
		NodeList nodes = m_document.getElementsByTagName(name);

		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element)
				return (Element) nodes.item(i);
		}

		return null;
	}

	/**
	 * Returns the first exception element that is not the cause of a status.
	 */
	private Element getServerExceptionElement() {
		NodeList nodes = m_document.getElementsByTagName("exception");

		for (int i = 0; i < nodes.getLength(); i++) {
			if (!"status".equals(nodes.item(i).getParentNode().getNodeName()))
				return (Element) nodes.item(i);
		}

		return null;
	}

}
