/*
 * Holds a session id, a message text and a validity flag. The two-argument constructor marks the
 * message valid; the one-argument one leaves the id null and marks it invalid. StringProtocolCodec
 * uses the one-argument form for input of 32 characters or fewer, which SessionIDFilter then
 * checks for a connect request.
 */
package it.ixnetec.smartfoxserver.httpbox.protocol;

/**
 * A Simple String based message.
 */
public class SimpleStringMessage implements IMessage
{
    private String sessionID;
    private String message;
    private boolean valid;

    public SimpleStringMessage( String sessionID, String message )
    {
        init( sessionID, message, true );
    }

    public SimpleStringMessage( String message )
    {
        init( null, message, false );
    }

    private void init( String sessionID, String message, boolean valid )
    {
        this.sessionID = sessionID;
        this.message = message;
        this.valid = valid;
    }

    public String getMessage()
    {
        return this.message;
    }

    public String getSessionID()
    {
        return this.sessionID;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    public void setSessionID( String sessionID )
    {
        this.sessionID = sessionID;
    }

    public boolean isValid()
    {
        return this.valid;
    }

    /**
     * Debug representation of the message.
     */
    @Override
    public String toString()
    {
		StringBuilder sb = new StringBuilder();
		// An invalid connect request prints as "{ valid: false, id:null, connect }".
		sb.append("{ valid: ").append(valid).append(", id:").append(sessionID).append(", ").append(message).append(" }" );
		
		return sb.toString();
    }
}
