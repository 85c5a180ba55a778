package it.ixnetec.smartfoxserver.httpbox.protocol;

/**
 * Simple String protocol codec.
 */
public class StringProtocolCodec implements IProtocolCodec
{
	/**
	 * Session ID length in characters.
	 */
	public static final int SESSION_ID_LEN = 32;
	
	/**
	 * Key used to read the raw request
	 */
	public static final String REQUEST_KEY = "sfsHttp";
	
	/**
	 * Request key used to store the decoded message
	 */
	public static final String REQUEST_DECODED_MESSAGE = "__request_decoded_message__";
	
	public static final String POLL_REQUEST = "poll";
	public static final String CONNECTION_HANDSHAKE = "connect";
	public static final String DISCONNECT_REQUEST = "disconnect";
	
	public static final String HANDSHAKE_TOKEN = "#";

	public IMessage decode( String data )
	{
		IMessage message = null;

		// Only data longer than the id is split; "<32-char id>poll" gives id "<32-char id>" and
		// message "poll". Data of 32 characters or fewer is not split.
		if( data.length() > SESSION_ID_LEN )
		{
		   message = new SimpleStringMessage( data.substring( 0, SESSION_ID_LEN ), data.substring( SESSION_ID_LEN ) );
		}
		else
		{
			message = new SimpleStringMessage( data );
		}

		return message;
	}

    /**
     * Encode a message as the session id followed by the message data
     */
	public String encode( IMessage msg )
	{
            // Inverse of decode() when the id is 32 characters.
            return msg.getSessionID() + msg.getMessage();
	}
}
