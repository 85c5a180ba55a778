package it.ixnetec.smartfoxserver.exceptions;

/**
 * AdminExtension sends its message to the client as the logKO error.
 */
public class LoginException extends Exception {

	public LoginException(String message) {
		super(message);
	}
}
