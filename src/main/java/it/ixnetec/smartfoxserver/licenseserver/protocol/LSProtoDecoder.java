package it.ixnetec.smartfoxserver.licenseserver.protocol;

import it.ixnetec.smartfoxserver.licenseserver.security.SessionSecurityManager;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Splits the stream into length-prefixed messages and decrypts each one once the session has the
 * decrypt attribute.
 */
class LSProtoDecoder extends CumulativeProtocolDecoder
{
	
	public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		super.decode(session, in, out);
	}
	
	/**
	 * Returning false rewinds to the start of the frame, so the cumulative decoder keeps the bytes
	 * and calls again when more arrive.
	 */
	protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
        int initialPosition = in.position();
        
        // Is there the packet size?
        if (in.remaining() < 4) {
            in.position(initialPosition);
            return false;
        }

        // The prefix counts only the body. E.g. a prefix of 5 needs 9 bytes in all.
        int msgLen = in.getInt();
        
        // Is there a complete message?
        if (in.remaining() >= msgLen) {
        	// populate message
        	byte[] msg = new byte[msgLen];
        	in.get( msg, 0, msgLen);
        	
        	// if the session is marked for decryption, decrypt the message
	        // this typically occurs after the handshake has happened.
	        if ( session.containsAttribute("decrypt") )
	        {
	        	SessionSecurityManager securityManager = (SessionSecurityManager) session.getAttribute("securityManager");
	        	// The whole framed body is decrypted, so the prefix gives the length of the
	        	// encrypted bytes. securityManager must be set whenever decrypt is.
	        	msg = securityManager.decrypt( msg );
	        }
	        
            out.write(msg);
            // Returning true lets the decoder look for another message in the same buffer.
            return true;
        } else {
            // Incomplete message: wait for more data
            in.position(initialPosition);
            return false;
        }
    }
}
