/*
 * Runs the client end to end against the in-process ActionServer, which sends each posted document
 * back with request renamed response. Each test's request data therefore scripts the reply,
 * whether plain items, an exception, a status or a large body. Before each test, the shared
 * MaynstallActionServices singleton gets a fresh client for the server port and an empty session,
 * so client and session state set in one test cannot leak into the next. Tests that need other
 * replies use a closed port, a raw socket that sends scripted bytes, or a separate JVM running
 * SendAction.
 */
package org.eclipse.maynstall.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.maynstall.stubs.ActionServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

public class ActionOverHttpTest {

	private static HttpServer server;

	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; the chosen one is read back on the next line.
		server = ActionServer.start(0);
		port = server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void pointClientAtServer() {
		MaynstallActionServices.getInstance().setMaynstallClient(new MaynstallClient("localhost", port, "http"));
		// The session map is shared and the server echoes it back, so clearing it keeps entries
		// from earlier tests out of later replies.
		MaynstallActionServices.getInstance().getSession().clear();
	}

	/**
	 * Creates the element in the parent's own document and returns it, so calls can nest, as the
	 * IP-address test does.
	 */
	private static Element add(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		element.setTextContent(text);
		parent.appendChild(element);
		return element;
	}

	@Test
	public void executeReturnsTheRequestDataEchoed() throws Exception {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("echo");
		add(request.getRequestData(), "item", "one");
		add(request.getRequestData(), "item", "two");
		request.setAttemptRetry(true);

		Element data = request.execute().getResponseData();

		assertEquals(2, data.getElementsByTagName("item").getLength());
		// getTextContent joins the text of all descendants, so the two items give onetwo in
		// document order.
		assertEquals("onetwo", data.getTextContent());
	}

	@Test
	public void sessionGoesOutWithRequestValuesWinningAndComesBackShared() throws Exception {
		Map<String, String> session = MaynstallActionServices.getInstance().getSession();
		session.put("shared", "s");
		session.put("both", "shared");
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("echo");
		request.addToSession("both", "request");
		request.addToSession("local", "l");

		MaynstallActionResponse response = request.execute();

		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("both", "request");
		expected.put("local", "l");
		expected.put("shared", "s");
		// Map equality compares entries only, so a TreeMap can be compared with whatever map the
		// session uses. The request value for both replaces the shared one.
		assertEquals(expected, session);
		Element first = (Element) response.getDocument().getElementsByTagName("value").item(0);
		// The first echoed value element must carry key both.
		assertEquals("both", first.getAttribute("key"));
	}

	@Test
	public void largeBodiesTravelCompressedBothWays() throws Exception {
		final Map<Object, Object> headersSent = new HashMap<Object, Object>();
		// The proxy records every setRequestProperty call, then forwards each call, recorded or
		// not, to the real request by reflection.
		MaynstallActionRequest request = new MaynstallActionRequest() {
			public void toWire(final IHttpConnectionRequest method) throws IOException {
				super.toWire((IHttpConnectionRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class[] { IHttpConnectionRequest.class }, (proxy, called, args) -> {
							if (called.getName().equals("setRequestProperty"))
								headersSent.put(args[0], args[1]);
							return called.invoke(method, args);
						}));
			}
		};
		request.setAction("echo");
		// new char[6000] holds only NUL characters; replacing them gives 6000 x characters, above
		// the 4096 bytes past which the echo server gzips its reply.
		String big = new String(new char[6000]).replace('\0', 'x');
		add(request.getRequestData(), "item", big);
		// A one-element array lets the anonymous client below store the connection it opened so
		// the test can read its response headers.
		final HttpURLConnection[] last = new HttpURLConnection[1];
		MaynstallActionServices.getInstance().setMaynstallClient(new MaynstallClient("localhost", port, "http") {
			protected URLConnection openURLConnection(URL url) throws IOException {
				return last[0] = (HttpURLConnection) super.openURLConnection(url);
			}
		});

		MaynstallActionResponse response = request.execute();

		assertEquals("true", headersSent.get("GZIP-Compressed"));
		// 6000 repeated characters compress far below 1000 bytes, so a smaller Content-Length
		// shows the request body went out gzipped.
		assertTrue(Integer.parseInt((String) headersSent.get("Content-Length")) < 1000);
		assertEquals("true", last[0].getHeaderField("GZIP-Compressed"));
		assertEquals(big, response.getResponseData().getTextContent());
	}

	@Test
	public void serverExceptionAndStatusAreThrown() throws Exception {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("echo");
		Element exception = add(request.getRequestData(), "exception", "");
		// The echo returns this element as an exception reply, which the client is expected to
		// throw as MaynstallActionException carrying the class and message.
		exception.setAttribute("class", "com.example.Failure");
		add(exception, "message", "it broke");
		try {
			request.execute();
			fail("no exception thrown");
		} catch (MaynstallActionException e) {
			assertEquals("it broke", e.getMessage());
			assertEquals("com.example.Failure", e.getServerSideExceptionClassName());
		}

		request = new MaynstallActionRequest();
		request.setAction("echo");
		Element status = add(request.getRequestData(), "status", "");
		status.setAttribute("plugin", "org.example");
		status.setAttribute("code", "5");
		// Severity 4 is IStatus.ERROR.
		status.setAttribute("severity", "4");
		status.setAttribute("message", "not allowed");
		try {
			request.execute();
			fail("no status thrown");
		} catch (RemoteCoreException e) {
			assertEquals(4, e.getStatus().getSeverity());
			assertEquals("not allowed", e.getStatus().getMessage());
		}
	}

	@Test
	public void pathOutsideTheActionsGivesHttpError() throws Exception {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("echo");
		// The URL becomes /elsewhere/echo, outside the server's /maynstall/action/ context, so the
		// server answers 404. The message must name the full URL.
		request.setDefaultPath("/elsewhere/");
		try {
			request.execute();
			fail("no error thrown");
		} catch (HttpErrorResponse e) {
			assertEquals(404, e.getResponseCode());
			assertTrue(e.getMessage(), e.getMessage().contains("http://localhost:" + port + "/elsewhere/echo"));
		}
	}

	@Test
	public void binaryResponseHandsTheBodyAsAStream() throws Exception {
		MaynstallActionRequest request = new MaynstallActionRequest() {
			// Asking for a binary response leaves the body unparsed; the client is called directly
			// and its result cast to that type.
			public Class getResponseClass() {
				return MaynstallBinaryResponse.class;
			}
		};
		request.setAction("download");
		add(request.getRequestData(), "item", "payload");

		MaynstallBinaryResponse response = (MaynstallBinaryResponse) MaynstallActionServices.getInstance()
				.getMaynstallClient().execute(request);

		try (InputStream in = response.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The raw echoed XML is checked as a substring because the serializer adds an XML
			// declaration around it.
			assertTrue(body, body.contains("<response><item>payload</item></response>"));
		}
	}

	private static class RequestWithURI extends MaynstallActionRequest implements IMaynstallRequestWithURI {
		/**
		 * Builds the absolute URI from the test server's port plus the request's relative URL,
		 * ignoring the client passed in.
		 */
		public String getAbsoluteURI(MaynstallClient client) {
			return "http://localhost:" + port + getRelativeURL();
		}
	}

	@Test
	public void absoluteURIOverridesTheClientsServer() throws Exception {
		// Nothing listens on port 1, so the echo reply can only arrive if the request's absolute
		// URI replaces the client's server.
		MaynstallActionServices.getInstance().setMaynstallClient(new MaynstallClient(new URL("http://localhost:1")));
		RequestWithURI request = new RequestWithURI();
		request.setAction("echo");
		add(request.getRequestData(), "item", "direct");

		assertEquals("direct", request.execute().getResponseData().getTextContent());
		// A URL with no port and the https scheme is expected to give port 443.
		assertEquals(443, new MaynstallClient(new URL("https://localhost/")).getPort());
	}

	private static Process startExample(File properties, String... arguments) throws IOException {
		// Launches SendAction as a source file in a new JVM with the test classpath, passing the
		// properties file through the maynstall.properties system property.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dmaynstall.properties=" + properties,
				"example/SendAction.java"));
		command.addAll(Arrays.asList(arguments));
		// Merging stderr into stdout puts any stack trace in the output that the assertions
		// inspect.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@Test
	public void propertiesFileNamesTheServerAndFillsTheSession() throws Exception {
		File properties = File.createTempFile("maynstall", ".properties");
		properties.deleteOnExit();
		// The site line has spaces around its key and value; the test expects it printed as
		// site=test among the session entries.
		Files.write(properties.toPath(), ("server.name=localhost\nserver.port=" + port + "\nsite = test \n").getBytes());
		Process example = startExample(properties, "echo", "one");
		String output = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// The exit code must be 0; the output doubles as the failure message.
		assertEquals(output, 0, example.waitFor());
		assertTrue(output, output.contains("data: item = one"));
		assertTrue(output, output.contains("server.port=" + port) && output.contains("site=test"));

		// Without server.name and server.port the file falls back to the defaults, localhost:1203.
		Files.write(properties.toPath(), "site=test\n".getBytes());
		example = startExample(properties, "echo");
		output = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		example.waitFor();
		// Only the absence of these two errors is checked, not whether the call succeeds.
		assertTrue(output, !output.contains("ExceptionInInitializerError") && !output.contains("NullPointerException"));
	}

	@Test
	public void refusedConnectionIsRetriedThenThrown() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		// Binding port 0 and closing it yields a port on which nothing now listens, so connecting
		// there is refused.
		closed.close();
		final AtomicInteger attempts = new AtomicInteger();
		MaynstallClient client = new MaynstallClient("localhost", closed.getLocalPort(), "http") {
			protected URLConnection openURLConnection(URL url) throws IOException {
				attempts.incrementAndGet();
				return super.openURLConnection(url);
			}
		};
		client.setAttemptsOnConnectError(2);
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("echo");
		try {
			client.execute(request);
			fail("no connect error");
		} catch (ConnectException e) {
			// Two attempts are allowed, so openURLConnection must run exactly twice before the
			// ConnectException reaches the caller.
			assertEquals(2, attempts.get());
		}
	}

	/**
	 * Serves one connection a reply, after reading the request, for each reply given.
	 */
	private static int serveRaw(final String... replies) throws IOException {
		// The socket is bound before the thread starts, so the returned port already accepts
		// connections.
		final ServerSocket socket = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket listening = socket) {
				// A 10-second accept timeout lets the thread end through the caught IOException if
				// the client never connects.
				listening.setSoTimeout(10000);
				for (String reply : replies) {
					try (Socket connection = listening.accept()) {
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream head = new ByteArrayOutputStream();
						// Reads one byte at a time until the blank line that ends the headers, or
						// until end of stream.
						for (int b; !head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) != -1;)
							head.write(b);
						// The request must carry a header spelled exactly Content-Length: with a
						// decimal value. The regex then keeps only those digits.
						String length = head.toString("ISO-8859-1").replaceAll("(?s).*Content-Length: (\\d+).*", "$1");
						// The body is drained before replying so the client has finished sending
						// when the scripted reply arrives.
						in.readNBytes(Integer.parseInt(length));
						OutputStream out = connection.getOutputStream();
						// ISO-8859-1 maps each char to one byte, so the reply goes out exactly as
						// written.
						out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
					}
				}
			} catch (IOException e) {
				// the test fails on its own side
			}
		}).start();
		return socket.getLocalPort();
	}

	@Test
	public void invalidStatusLineIsRetriedOnce() throws Exception {
		String garbage = "garbage\r\n\r\n";
		String body = "<maynstall><response><item>fine</item></response></maynstall>";
		// body is ASCII, so its length in chars equals its length in bytes for Content-Length.
		String valid = "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length()
				+ "\r\nConnection: close\r\n\r\n" + body;
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("echo");

		MaynstallActionResponse response = (MaynstallActionResponse) new MaynstallClient("localhost",
				serveRaw(garbage, valid), "http").execute(request);
		assertEquals("fine", response.getResponseData().getTextContent());

		request = new MaynstallActionRequest();
		request.setAction("echo");
		try {
			// With garbage on both connections, a single retry is not enough and
			// InvalidStatusLineException must reach the caller.
			new MaynstallClient("localhost", serveRaw(garbage, garbage), "http").execute(request);
			fail("no invalid status line");
		} catch (InvalidStatusLineException e) {
			// expected
		}
	}

	@Test
	public void changedClientAddressIsRetriedOnceWhenTheListenerHandlesIt() throws Exception {
		// Runs once with a listener that reports the change handled and once with one that does
		// not.
		for (final boolean handled : new boolean[] { true, false }) {
			final MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("echo");
			add(add(request.getRequestData(), "exception", ""), "message",
					"IP address of client changed; can't reuse existing credentials.  Reauthenticate.");
			final AtomicInteger calls = new AtomicInteger();
			MaynstallClient client = MaynstallActionServices.getInstance().getMaynstallClient();
			client.setIPAddressChangedListener(() -> {
				calls.incrementAndGet();
				// Removing the exception element means a retry sends, and gets back, a request
				// without the error.
				request.getRequestData().removeChild(request.getRequestData().getFirstChild());
				return handled;
			});
			try {
				request.execute();
				assertTrue(handled);
			} catch (MaynstallActionException e) {
				assertTrue(!handled);
			}
			// In both cases the listener runs exactly once; a retry happens only when it returns
			// true.
			assertEquals(1, calls.get());
		}
	}
}
