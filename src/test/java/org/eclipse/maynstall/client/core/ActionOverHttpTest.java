package org.eclipse.maynstall.client.core;

import static org.junit.Assert.assertEquals;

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
		MaynstallActionServices.getInstance().getSession().clear();
	}

	private static Element add(MaynstallActionRequest request, String name, String text) {
		Element element = request.getDocument().createElement(name);
		element.setTextContent(text);
		request.getRequestData().appendChild(element);
		return element;
	}

	@Test
	public void executeReturnsTheRequestDataEchoed() throws Exception {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("echo");
		add(request, "item", "one");
		add(request, "item", "two");

		Element data = request.execute().getResponseData();

		assertEquals(2, data.getElementsByTagName("item").getLength());
		assertEquals("onetwo", data.getTextContent());
	}
}
