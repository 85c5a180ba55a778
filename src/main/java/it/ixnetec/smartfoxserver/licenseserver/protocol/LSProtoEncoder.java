package it.ixnetec.smartfoxserver.licenseserver.protocol;

import it.ixnetec.smartfoxserver.licenseserver.security.SessionSecurityManager;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Wraps the message before sending it out. 
 *
 */
class LSProtoEncoder extends ProtocolEncoderAdapter
{
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		byte[] messageBytes = (byte[]) message;
		
		// if the session is marked for encryption, encrypt the message
		// this typically occurs after the handshake has happened.
		if ( session.containsAttribute("encrypt") )
		{
			SessionSecurityManager securityManager = (SessionSecurityManager) session.getAttribute("securityManager");
			messageBytes = securityManager.encrypt( messageBytes );
		}
		
		// allocate the bytes to create the message
		ByteBuffer buffer = ByteBuffer.allocate( 4 + messageBytes.length , false);
		// length prefix (4 bytes, int)
		buffer.putInt(messageBytes.length);
		buffer.put(messageBytes);
		buffer.flip();
		
		// send the message
		out.write(buffer);
		out.flush();
	}

}
