package it.ixnetec.smartfoxserver.licenseserver;

import static org.junit.Assert.*;

import it.ixnetec.smartfoxserver.licenseserver.protocol.LSProtoFactory;
import it.ixnetec.smartfoxserver.licenseserver.security.LSSecurityException;
import it.ixnetec.smartfoxserver.licenseserver.security.SecretFilter;
import it.ixnetec.smartfoxserver.licenseserver.security.SessionSecurityManager;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence protocol: the DH key exchange and RC4, the handshake text check, and the codec's
 * length-prefixed framing with its encryption marks
 */
public class LicenseProtocolTest {
	static SessionSecurityManager server = new SessionSecurityManager(), client = new SessionSecurityManager();

	/** The key exchange as the licence server and LSCHandler run it */
	@BeforeClass
	public static void exchange() throws Exception {
		server.init();
		byte[] p = server.getDHParams().getP().toByteArray(), g = server.getDHParams().getG().toByteArray(), y = server.getDHPublicKey().toByteArray();
		// The same layout as on the wire: three 4-byte big-endian lengths, each before its bytes,
		// hence 12 extra bytes.
		client.init(ByteBuffer.allocate(12 + p.length + g.length + y.length).putInt(p.length).put(p).putInt(g.length).put(g).putInt(y.length).put(y).array());
		server.doPhase(new BigInteger(client.getDHPublicKey().toByteArray()));
		// The session key is copied over directly rather than sent, so both sides hold it before
		// any encrypt or decrypt.
		client.setSecretKey(server.getSecretKey());
	}

	@Test
	public void bothSidesAgreeOnAnRC4Key() throws Exception {
		byte[] msg = "GetLicense,ABC-123".getBytes();
		byte[] wire = client.encrypt(msg);
		assertFalse(Arrays.equals(msg, wire));
		assertArrayEquals(msg, server.decrypt(wire));
		assertArrayEquals(msg, client.decrypt(server.encrypt(msg)));
	}

	@Test(expected = LSSecurityException.class)
	public void publicKeyOutOfRangeRefused() throws Exception {
		// p itself lies outside the range of valid public keys, so doPhase must refuse it.
		server.doPhase(server.getDHParams().getP());
	}

	@Test
	public void handshakeText() throws Exception {
		assertEquals("trofoxmsortaoatsmartat", SecretFilter.filter("thequickbrownfoxjumpsoverthelazydogandthesmartcat"));
		// 39 letters are refused and 40 accepted, so 40 is the shortest valid length.
		String a39 = new String(new char[39]).replace('\0', 'a');
		assertEquals(a39 + "a", SecretFilter.filter(a39 + "a"));
		// Each of these fails with the same message: too short (39), too long (117), or containing
		// a capital letter, a digit or a space.
		for (String bad : new String[] { a39, a39 + a39 + a39, a39 + "B", a39 + "1", a39 + " " }) {
			try {
				SecretFilter.filter(bad);
				fail(bad);
			} catch (LSSecurityException e) {
				assertEquals("Invalid handshake message.", e.getMessage());
			}
		}
	}

	/** A split frame and two frames in one write, through a codec whose session is marked for RC4 */
	@Test
	public void codecFraming() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, which is released here so the acceptor can bind
		// it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		SocketAcceptor acceptor = new SocketAcceptor();
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LSProtoFactory()));
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), new IoHandlerAdapter() {
			public void sessionCreated(IoSession s) {
				// These are set before any bytes arrive, so the first frame is already decrypted;
				// the marks make the codec use RC4 both ways.
				s.setAttribute("securityManager", server);
				s.setAttribute("encrypt");
				s.setAttribute("decrypt");
			}

			public void messageReceived(IoSession s, Object msg) {
				s.write(("echo:" + new String((byte[]) msg)).getBytes());
			}
		});
		try (Socket s = new Socket("127.0.0.1", port)) {
			// With no Nagle delay, the 3-byte piece below goes out alone.
			s.setTcpNoDelay(true);
			// A missing reply fails the read after 5 seconds instead of hanging.
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] one = frame("Hi,split"), two = frame("Ping,1"), three = frame("Ping,2");
			// These 3 bytes are fewer than the 4-byte length prefix, and the pause lets them
			// arrive alone, so the decoder must wait for the rest.
			out.write(one, 0, 3);
			out.flush();
			Thread.sleep(300);
			out.write(one, 3, one.length - 3);
			assertEquals("echo:Hi,split", read(in));
			// Two frames in one write must still come out as two messages.
			out.write(ByteBuffer.allocate(two.length + three.length).put(two).put(three).array());
			assertEquals("echo:Ping,1", read(in));
			assertEquals("echo:Ping,2", read(in));
		} finally {
			acceptor.unbindAll();
		}
	}

	static byte[] frame(String msg) {
		// A frame is a 4-byte big-endian ciphertext length followed by the ciphertext; for
		// example, 6 ciphertext bytes make a 10-byte frame.
		byte[] b = client.encrypt(msg.getBytes());
		return ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array();
	}

	static String read(DataInputStream in) throws Exception {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(client.decrypt(b));
	}
}
