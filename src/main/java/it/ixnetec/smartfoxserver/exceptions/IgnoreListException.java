package it.ixnetec.smartfoxserver.exceptions;

/**
 * Declared by saveList and loadList, though neither throws it itself.
 */
public class IgnoreListException extends Exception {

	public IgnoreListException(String message) {
		super(message);
	}
}
