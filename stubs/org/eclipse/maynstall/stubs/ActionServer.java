package org.eclipse.maynstall.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maynstall action server, which is not part of this project. It answers every
 * POST under /maynstall/action/ with the document the client sent, its request element renamed
 * response, so the session, the request data and any message, exception or status element the
 * caller put in come back as the server's reply. Other paths get 404.
 * <p>
 * Run: java stubs/org/eclipse/maynstall/stubs/ActionServer.java [port] (1203 by default)
 */
public class ActionServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/maynstall/action/", ActionServer::echo);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 1203);
		System.out.println("Stand-in action server listening on " + server.getAddress());
	}

	private static void echo(HttpExchange exchange) throws IOException {
		try {
			InputStream in = exchange.getRequestBody();
			if ("true".equals(exchange.getRequestHeaders().getFirst("GZIP-Compressed")))
				in = new GZIPInputStream(in);

			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			Node request = document.getElementsByTagName("request").item(0);
			if (request != null)
				document.renameNode(request, null, "response");

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(body));
			byte[] data = body.toByteArray();

			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			if (data.length > 4096) {
				exchange.getResponseHeaders().set("GZIP-Compressed", "true");
				body.reset();
				try (OutputStream gzip = new GZIPOutputStream(body)) {
					gzip.write(data);
				}
				data = body.toByteArray();
			}
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
		} catch (Exception e) {
			throw new IOException("Could not echo the request", e);
		} finally {
			exchange.close();
		}
	}
}
