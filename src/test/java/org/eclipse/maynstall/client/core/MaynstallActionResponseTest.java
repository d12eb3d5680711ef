/*
 * Feeds hand-written reply documents to MaynstallActionResponse.fromWire and checks how exception
 * and status replies become thrown exceptions. Exception replies must give a
 * MaynstallActionException whose message, server class and printed server trace match the reply.
 * Status replies must give a RemoteCoreException whose IStatus tree mirrors the nested status
 * elements.
 */
package org.eclipse.maynstall.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.junit.Test;

public class MaynstallActionResponseTest {

	/**
	 * Wraps the fragment in the maynstall and response elements and parses it as UTF-8. The result
	 * is discarded because every test expects fromWire to throw.
	 */
	private static void parse(String body) throws Exception {
		new MaynstallActionResponse().fromWire(new ByteArrayInputStream(
				("<maynstall><response>" + body + "</response></maynstall>").getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void exceptionReplyThrowsWithServerMessageClassAndTraceFirst() throws Exception {
		try {
			parse("<exception class='com.example.ServerError'><message>disk full</message>"
					+ "<trace><![CDATA[at Server.run(Server.java:1)\n]]></trace></exception>");
			fail("no exception thrown");
		} catch (MaynstallActionException e) {
			assertEquals("disk full", e.getMessage());
			assertEquals("com.example.ServerError", e.getServerSideExceptionClassName());

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Both printStackTrace overloads are checked, the PrintStream one here and the
			// PrintWriter one below.
			e.printStackTrace(new PrintStream(stream, true, "UTF-8"));
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer, true));
			for (String printed : new String[] { stream.toString("UTF-8"), writer.toString() }) {
				int server = printed.indexOf("at Server.run(Server.java:1)");
				int client = printed.indexOf("at " + MaynstallActionResponse.class.getName());
				// In each printout, the server's trace line must appear before the --- Wrapped
				// marker and before any client frame from MaynstallActionResponse.
				assertTrue(printed, server >= 0 && server < printed.indexOf("--- Wrapped") && server < client);
			}
		}
	}

	@Test
	public void exceptionReplyWithoutMessageGivesEmptyMessage() throws Exception {
		try {
			parse("<exception class='com.example.ServerError'/>");
			fail("no exception thrown");
		} catch (MaynstallActionException e) {
			// An exception element with no message child must give an empty message, not null.
			assertEquals("", e.getMessage());
		}
	}

	@Test
	public void statusReplyRebuildsNestedChildren() throws Exception {
		try {
			// The top status has severity 0 (OK), one exception child and two children; the second
			// child nests a status with severity 4.
			parse("<status plugin='p' code='7' severity='0' message='top'>"
					+ "<exception class='com.example.Cause'><message>root cause</message></exception><children>"
					+ "<status plugin='p' code='1' severity='2' message='warn'/>"
					+ "<status plugin='p' code='2' severity='0' message='mid'><children>"
					+ "<status plugin='q' code='3' severity='4' message='bad'/>"
					+ "</children></status></children></status>");
			fail("no exception thrown");
		} catch (RemoteCoreException e) {
			MultiStatus top = (MultiStatus) e.getStatus();
			assertEquals("top", top.getMessage());
			// The nested exception element becomes the top status's exception, keeping its
			// message.
			assertEquals("root cause", top.getException().getMessage());
			// A MultiStatus takes the highest severity of what is added to it. The grandchild's 4
			// raises mid from 0 to 4, which then raises top from 0 to 4, IStatus.ERROR.
			assertEquals(IStatus.ERROR, top.getSeverity());
			IStatus[] children = top.getChildren();
			assertEquals(2, children.length);
			assertEquals("warn", children[0].getMessage());
			// Severity 2 is IStatus.WARNING.
			assertEquals(IStatus.WARNING, children[0].getSeverity());
			IStatus[] grandChildren = ((MultiStatus) children[1]).getChildren();
			assertEquals(1, grandChildren.length);
			assertEquals("bad", grandChildren[0].getMessage());
		}
	}

	@Test
	public void statusReplyWithoutChildrenGivesPlainStatus() throws Exception {
		try {
			parse("<status plugin='org.example' code='42' severity='2' message='careful'/>");
			fail("no exception thrown");
		} catch (RemoteCoreException e) {
			IStatus status = e.getStatus();
			// Without a children element the reply must give a plain status, not a MultiStatus.
			assertTrue(!status.isMultiStatus());
			assertEquals(IStatus.WARNING, status.getSeverity());
			assertEquals(42, status.getCode());
			assertEquals("org.example", status.getPlugin());
			// The exception's own message must equal the status message.
			assertEquals("careful", e.getMessage());
		}
	}
}
