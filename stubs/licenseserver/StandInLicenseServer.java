/*
 * Stand-in licence server: it stands in for the licence server that the server asks when its
 * config.xml has a <LicenseServer> block, and it always refuses. It listens on 127.0.0.1 at the
 * port given on its command line and runs the key exchange with 001's own licenseserver classes
 * (SessionSecurityManager, LSProtoFactory's codec, the Protocol commands): it sends the DH
 * parameters and its public key, reads the client's public key, sends the wrapped session key,
 * answers the handshake text, and answers every licence request with a refusal, never LICENSE_OK.
 *
 *   java -cp "Server/lib/*" licenseserver.StandInLicenseServer 60006
 */
package licenseserver;

import it.ixnetec.smartfoxserver.licenseserver.protocol.LSProtoFactory;
import it.ixnetec.smartfoxserver.licenseserver.protocol.Protocol;
import it.ixnetec.smartfoxserver.licenseserver.security.SecretFilter;
import it.ixnetec.smartfoxserver.licenseserver.security.SessionSecurityManager;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

public class StandInLicenseServer extends IoHandlerAdapter {
	private static final String REFUSAL = "LICENSE_REFUSED";

	public static void main(String[] args) throws Exception {
		SocketAcceptor acceptor = new SocketAcceptor();
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LSProtoFactory()));
		acceptor.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), new StandInLicenseServer());
		System.out.println("Stand-in licence server on 127.0.0.1:" + args[0] + ", refusing every licence");
	}

	/**
	 * Sends the DH parameters and this side's public key: [pLen][p][gLen][g][yLen][y]
	 */
	public void sessionOpened(IoSession session) throws Exception {
		SessionSecurityManager ssm = new SessionSecurityManager();
		ssm.init();
		session.setAttribute("securityManager", ssm);

		byte[] p = ssm.getDHParams().getP().toByteArray();
		byte[] g = ssm.getDHParams().getG().toByteArray();
		byte[] y = ssm.getDHPublicKey().toByteArray();
		ByteBuffer bb = ByteBuffer.allocate(12 + p.length + g.length + y.length);
		bb.putInt(p.length).put(p).putInt(g.length).put(g).putInt(y.length).put(y);
		session.write(bb.array());
	}

	public void messageReceived(IoSession session, Object message) throws Exception {
		byte[] data = (byte[]) message;

		if (!session.containsAttribute("keySent")) {
			// The client's public key: both sides now share a secret, which wraps the session key
			SessionSecurityManager ssm = (SessionSecurityManager) session.getAttribute("securityManager");
			ssm.doPhase(new BigInteger(data));
			session.setAttribute("keySent");
			session.write(ssm.getSecretKey());
			return;
		}

		// LSCHandler's session never carries the codec's "encrypt" and "decrypt" marks, so the
		// talk goes on in the clear, as LSCHandler writes and reads it
		String[] msg = new String(data).split(Protocol.DELIMITER, 2);

		if (msg[0].equals(Protocol.CMD_HANDSHAKE)) {
			session.write((Protocol.CMD_HANDSHAKE + Protocol.DELIMITER + SecretFilter.filter(msg[1])).getBytes());
		} else {
			System.out.println("Refused: " + new String(data));
			session.write((REFUSAL + Protocol.DELIMITER + "the stand-in licence server grants no licence").getBytes());
		}
	}
}
