package it.ixnetec.smartfoxserver.exceptions;

/**
 * Checked exception whose only content is the failure message.
 */
public class CreateRoomException extends Exception {

	public CreateRoomException(String message) {
		super(message);
	}
}
