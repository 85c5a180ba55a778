package it.ixnetec.smartfoxserver.httpbox.errors;

/**
 * Error codes used by the BlueBox.
 */
public class ErrorCodes
{
	/**
	 * These codes are plain strings. EMPTY_POLL is "ok" rather than an ERR# value.
	 */
	public static final String TIME_OUT = "ERR#02"; 
	public static final String INVALID_SESSION = "ERR#01";
	public static final String EMPTY_POLL = "ok";
}
