package it.ixnetec.smartfoxserver.exceptions;

/**
 * Checked, so callers must catch or declare it; it carries a message.
 */
public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}
