package it.ixnetec.smartfoxserver.httpbox.protocol;

/**
 * Interface for message container. A message contains the following properties:
 * + the unique sessionID
 * + the actual message
 * + validity check
 */
public interface IMessage
{
	/**
	 * isValid is false when the payload carried no session. The filter then only checks for
	 * "connect".
	 */
	public void setSessionID( String sessionID );
	public void setMessage( String message );
	
	public String getSessionID();
	public String getMessage();
	
	public boolean isValid();
}
