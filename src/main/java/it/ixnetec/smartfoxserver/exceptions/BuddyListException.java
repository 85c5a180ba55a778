package it.ixnetec.smartfoxserver.exceptions;

/**
 * Thrown by BuddyListManager for a full list or a refused add request.
 */
public class BuddyListException extends Exception {

	public BuddyListException(String message) {
		super(message);
	}
}
