package it.ixnetec.smartfoxserver.exceptions;

/**
 * Checked exception; its message is the only detail it carries.
 */
public class JoinRoomException extends Exception {

	public JoinRoomException(String message) {
		super(message);
	}
}
