package it.ixnetec.utils.net.xmlsocket;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class XMLSocketTest {

	// records every event as a string: "connect:true", "data:...", "close", "error:..."
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * JUnit 4 builds a new instance for each test, so neither the socket nor the events carry over
	 * between tests.
	 */
	final XMLSocket socket = new XMLSocket(new IXMLSocketEventHandler() {
		public void onConnect(boolean success) { events.add("connect:" + success); }
		public void onClose() { events.add("close"); }
		public void onData(String data) { events.add("data:" + data); }
		public void onError(Exception e) { events.add("error:" + e.getClass().getSimpleName()); }
	});

	String next() throws InterruptedException {
		// A missing event gives null after 10 seconds, so the assert fails instead of hanging.
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void connectsSendsReceivesAndCloses() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			socket.connect("127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			assertEquals("connect:true", next());

			socket.send("<msg t='sys'>é</msg>");
			InputStream in = peer.getInputStream();
			// Each message goes out as UTF-8 ending with a zero byte; é takes two bytes.
			byte[] sent = "<msg t='sys'>é</msg>\0".getBytes("UTF-8");
			byte[] got = new byte[sent.length];
			// read may return fewer bytes than asked, so it loops until the whole expected length
			// is in.
			for (int n = 0; n < got.length; n += in.read(got, n, got.length - n));
			assertArrayEquals(sent, got);

			OutputStream out = peer.getOutputStream();
			// Two whole messages and a partial one arrive together; the first two must be
			// delivered at once, and the third only after its zero byte.
			out.write("<a/>\0<b/>\0<c".getBytes("UTF-8"));
			out.flush();
			assertEquals("data:<a/>", next());
			assertEquals("data:<b/>", next());
			// The pause lets the partial <c be read on its own before the rest arrives.
			Thread.sleep(200);
			out.write("/>\0".getBytes("UTF-8"));
			out.flush();
			assertEquals("data:<c/>", next());

			peer.close();
			assertEquals("close", next());
			// Closing gives exactly one close event and nothing after it.
			assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	public void sendFromOnConnectGoesOut() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Forty rounds give a timing-dependent failure of a send made inside onConnect a
			// chance to show.
			for (int i = 0; i < 40; i++) {
				// A one-element array lets the handler reach the socket that is built after it.
				final XMLSocket[] s = new XMLSocket[1];
				s[0] = new XMLSocket(new IXMLSocketEventHandler() {
					public void onConnect(boolean success) { s[0].send("<hi/>"); }
					public void onClose() {}
					public void onData(String data) {}
					public void onError(Exception e) { events.add("error:" + e.getClass().getSimpleName()); }
				});
				s[0].connect("127.0.0.1", server.getLocalPort());
				try (Socket peer = server.accept()) {
					peer.setSoTimeout(5000);
					byte[] got = new byte[6];
					for (int n = 0; n < got.length; n += peer.getInputStream().read(got, n, got.length - n));
					assertEquals("<hi/>\0", new String(got, "UTF-8"));
				}
				s[0].close();
			}
			assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	public void refusedConnectionIsReportedAsError() throws Exception {
		// Binding and then closing yields a port with nothing listening, so the connect is
		// refused.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = server.getLocalPort();
		server.close();
		socket.connect("127.0.0.1", port);
		assertEquals("error:ConnectException", next());
		// A refused connect reports only the error, with neither connect:false nor close after it.
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}
}
